/*
 * Stand-in for the in-app update library (see i.java): the update checker. It reads a version file,
 * {"version": "1.2.3", "url": "<download address>"}, and when that version is newer than the app's
 * versionName it offers the update in a dialog whose update button opens the download address.
 * Otherwise, and on any error, nothing shows.
 */
package b.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class e {

    private final Context context;
    private i language = i.DA;
    /** How a newer major, minor, patch and build part is met; null: not offered. */
    private final f[] parts = new f[4];

    private e(Context context) {
        this.context = context;
    }

    public static e g(Context context) {
        return new e(context);
    }

    public void k(i language) {
        this.language = language;
    }

    public void l(f major) {
        parts[0] = major;
    }

    public void m(f minor) {
        parts[1] = minor;
    }

    public void n(f patch) {
        parts[2] = patch;
    }

    public void o(f build) {
        parts[3] = build;
    }

    public void b(Activity activity, j when, String versionFileUrl) {
        new Thread(() -> {
            try {
                JSONObject versionFile;
                try (InputStream stream = new URL(versionFileUrl).openStream()) {
                    versionFile = new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                }
                String newest = versionFile.getString("version");
                String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                int part = newerPart(newest, current);
                if (part >= 0 && parts[part] != null) {
                    String url = versionFile.getString("url");
                    activity.runOnUiThread(() -> offer(activity, newest, url));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /** The first part (0 major to 3 build) in which newest is ahead of current, or -1. */
    static int newerPart(String newest, String current) {
        String[] a = newest.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int part = 0; part < 4; part++) {
            int x = part < a.length ? Integer.parseInt(a[part]) : 0;
            int y = part < b.length ? Integer.parseInt(b[part]) : 0;
            if (x != y) {
                return x > y ? part : -1;
            }
        }
        return -1;
    }

    private void offer(Activity activity, String version, String url) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(language.title)
                .setMessage(String.format(language.message, version))
                .setPositiveButton(language.update, (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .setNegativeButton(language.later, null)
                .show();
    }
}
