/*
 * Loads the case whose caseKey equals the intent extra and fills the detail views from it. On the
 * take-photo button it sends the camera an intent to write into a new file in the photo folder.
 * The file is kept in the photoFile field between takePhoto and onActivityResult. A cancelled shot
 * deletes it; a finished one is stored as a PhotoRecord carrying the note, the case's order number
 * as sequence and, when permitted, the last GPS fix.
 */
package eu.jalsavex.sosdahfotoapp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import eu.jalsavex.sosdahfotoapp.Global;
import eu.jalsavex.sosdahfotoapp.R;
import eu.jalsavex.sosdahfotoapp.models.CaseItem;
import eu.jalsavex.sosdahfotoapp.models.PhotoRecord;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;

/**
 * Shows the case named by the extra realmCaseListDataCaseID and takes photos for it through the
 * camera; each photo taken is kept as a pending PhotoRecord.
 */
public class CaseDetailsActivity extends AppCompatActivity {

    /**
     * onActivityResult checks this request code, so only the camera's answer is handled.
     */
    static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Stays a new, empty CaseItem when no stored case matches, so the view setters in onCreate
     * still have an object to read.
     */
    CaseItem caseItem = new CaseItem();
    EditText noteEditText;
    File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_case_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        String caseKey = getIntent().getStringExtra("realmCaseListDataCaseID");
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<CaseItem> found = realm.where(CaseItem.class).equalTo("caseKey", caseKey).findAll();
            if (!found.isEmpty()) {
                caseItem = found.get(0);
            }
        }

        ((TextView) findViewById(R.id.caseNumberTextView)).setText(caseItem.getCaseNumber());
        ((TextView) findViewById(R.id.caseOrderNumberTextView)).setText(caseItem.getCaseOrderNumber());
        ((TextView) findViewById(R.id.latestDateTimeTextView)).setText(new Global().formatDateTime(caseItem.getLatestDateTime()));
        ((TextView) findViewById(R.id.regNoTextView)).setText(caseItem.getRegNo());
        ((TextView) findViewById(R.id.brandTextView)).setText(caseItem.getBrand());
        ((TextView) findViewById(R.id.modelTextView)).setText(caseItem.getModel());
        ((TextView) findViewById(R.id.seriesTextView)).setText(caseItem.getSeries());
        ((TextView) findViewById(R.id.colourTextView)).setText(caseItem.getColour());

        noteEditText = findViewById(R.id.noteEditText);
        findViewById(R.id.takePhotoButton).setOnClickListener(v -> takePhoto());
    }

    private void takePhoto() {
        try {
            File folder = Global.getPhotoFolder(this);
            folder.mkdirs();
            // createTempFile puts a unique part between prefix and suffix, e.g. "IMG_c3_" plus
            // that part plus ".jpg", so two photos of one case never share a name; that name later
            // picks the record to mark as uploaded.
            photoFile = File.createTempFile("IMG_" + caseItem.getCaseKey() + "_", ".jpg", folder);
        } catch (IOException e) {
            e.printStackTrace();
            // Without a file the camera is not started.
            return;
        }

        // The authority must match the provider declared for the app, the package name plus
        // ".fileprovider". The camera gets a content URI rather than a path, and the grant flag
        // lets it write to that URI.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Answers to other requests, and any answer that arrives while photoFile is null, are
        // ignored.
        if (requestCode != REQUEST_TAKE_PHOTO || photoFile == null) { return; }

        if (resultCode != RESULT_OK) {
            // Cancelled: nothing is kept.
            photoFile.delete();
            return;
        }

        PhotoRecord record = new PhotoRecord();
        try {
            // The order number text becomes the sequence, e.g. " 11 " gives 11; a text that is not
            // a whole number leaves sequence at its default.
            record.setSequence(Integer.parseInt(caseItem.getCaseOrderNumber().trim()));
        } catch (NumberFormatException ignored) {}
        record.setFilePath(photoFile.getAbsolutePath());
        record.setFileName(photoFile.getName());
        record.setNote(noteEditText.getText().toString().trim());

        // Coordinates are added only with fine-location permission and a last known GPS fix;
        // otherwise the record keeps its default latitude and longitude.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                record.setLatitude(location.getLatitude());
                record.setLongitude(location.getLongitude());
            }
        }

        try (Realm realm = Realm.getDefaultInstance()) {
            // insert stores the unmanaged record in one transaction; uploaded is not set here, so
            // uploadPhotos sees the record as pending.
            realm.executeTransaction((Realm realm1) -> realm1.insert(record));
        }
        // Clearing the note keeps it from being carried into the next photo.
        noteEditText.setText("");
    }
}
