#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their classes
# on the class path, links the app's and the libraries' resources with Debian's aapt into
# target/resources.apk, writes R for the app and for each library package, tells Robolectric where
# the manifest and the apk are, and makes the stand-in server's certificate (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen" "$target/r-txt"
mkdir -p "$unpacked" "$gen" "$target/r-txt" "$target/classes" "$target/test-classes"

fix_values='
  s/<id name=/<item type="id" name=/g;
  s{(<declare-styleable\b.*?</declare-styleable>)}{
    my $block = $1; my %seen;
    $block =~ s{(<attr\b[^>]*>)}{my $tag = $1; $tag =~ s/\s+format="[^"]*"// if $tag =~ /name="android:/; $tag}ge;
    $block =~ s{(\s*<attr\b[^>]*?name="([^"]+)"[^>]*/>)}{$seen{$2}++ ? "" : $1}ge;
    $block}gse'
res_args=(-S src/main/res)
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -qo "$aar" -d "$dir"
  case "$name" in
    monitor-*|espresso-idling-resource-*) classes=$target/test-classes ;;
    *) classes=$target/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=..> nor forward @id/ references outside values, nor a format
    # or a repeated <attr> inside one declare-styleable.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e "$fix_values" {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_args[@]}" -J "$gen" -F "$target/resources.apk" --output-text-symbols "$target/r-txt"

# Each library's R holds the names of its own R.txt with the values of the merged table.
for dir in "$unpacked"/*; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(perl -ne 'print $1 and exit if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
  [ "$pkg" = eu.jalsavex.sosdahfotoapp ] && continue
  out=$gen/${pkg//.//}/R.java
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    NR == FNR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      if ($1 == "int[]") { type = "int[]"; value = "new int[] " substr($0, index($0, "{")) }
      else { type = "int"; value = $4 }
      body[$2] = body[$2] "    public static " type " " $3 " = " value ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' "$dir/R.txt" "$target/r-txt/R.txt" > "$out"
done

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=eu.jalsavex.sosdahfotoapp
EOF

# The stand-in server's self-signed certificate, and a trust store that holds it.
certs=$target/certs
if [ ! -f "$certs/trust.p12" ]; then
  mkdir -p "$certs"
  keytool -genkeypair -keystore "$certs/server.p12" -storetype PKCS12 -storepass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example,dns:updates.example -noprompt
  keytool -exportcert -keystore "$certs/server.p12" -storepass changeit -alias server \
    -file "$certs/server.cer"
  keytool -importcert -keystore "$certs/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias server -file "$certs/server.cer" -noprompt
fi
