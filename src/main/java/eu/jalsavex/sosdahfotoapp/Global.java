/*
 * Keeps the values the screens share in the private preferences file CaseListParams, builds
 * message dialogs, formats stored dates, and manages the photo folder and the upload of pending
 * PhotoRecord rows. Each setter writes one key with apply, and getCaseListParams reads all nine
 * back, with 0 or "" for absent keys. uploadPhotos reads the pending records, loads their files on
 * a new thread and posts each one. An Upload object counts the answers, marks the succeeded
 * records uploaded and reports once all are in. onCaseListSaved later drops the uploaded records
 * together with their files.
 */
package eu.jalsavex.sosdahfotoapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import eu.jalsavex.sosdahfotoapp.models.CaseListParams;
import eu.jalsavex.sosdahfotoapp.models.CountChangedListener;
import eu.jalsavex.sosdahfotoapp.models.PhotoItem;
import eu.jalsavex.sosdahfotoapp.models.PhotoRecord;
import eu.jalsavex.sosdahfotoapp.models.ResultCallback;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The stored values, the photo folder, dialogs and the photo upload that the screens share.
 */
public class Global {

    /**
     * Every read and write goes through this one private file, so a key written by a setter is
     * read back by getCaseListParams under the same name.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("CaseListParams", Context.MODE_PRIVATE);
    }

    /**
     * Builds a fresh CaseListParams on each call; a key never set comes back as 0 or "", e.g.
     * departmentId is 0 until setDepartmentId has run.
     */
    public CaseListParams getCaseListParams(Context context) {
        SharedPreferences preferences = preferences(context);
        CaseListParams params = new CaseListParams();
        params.departmentId = preferences.getInt("departmentId", 0);
        params.departmentPin = preferences.getString("departmentPin", "");
        params.unitName = preferences.getString("unitName", "");
        params.deviceUuid = preferences.getString("deviceUuid", "");
        params.appName = preferences.getString("appName", "");
        params.versionName = preferences.getString("versionName", "");
        params.unitId = preferences.getInt("unitId", 0);
        params.truckNumber = preferences.getString("truckNumber", "");
        params.truckPassword = preferences.getString("truckPassword", "");
        return params;
    }

    /**
     * apply changes the in-memory preferences at once and writes to disk in the background, so a
     * getCaseListParams call that follows already sees the new value.
     */
    public void setDepartmentId(Context context, int departmentId) {
        preferences(context).edit().putInt("departmentId", departmentId).apply();
    }

    public void setDepartmentPin(Context context, String departmentPin) {
        preferences(context).edit().putString("departmentPin", departmentPin).apply();
    }

    public void setUnitName(Context context, String unitName) {
        preferences(context).edit().putString("unitName", unitName).apply();
    }

    public void setDeviceUuid(Context context, String deviceUuid) {
        preferences(context).edit().putString("deviceUuid", deviceUuid).apply();
    }

    public void setAppName(Context context, String appName) {
        preferences(context).edit().putString("appName", appName).apply();
    }

    public void setVersionName(Context context, String versionName) {
        preferences(context).edit().putString("versionName", versionName).apply();
    }

    public void setUnitId(Context context, int unitId) {
        preferences(context).edit().putInt("unitId", unitId).apply();
    }

    public void setTruckNumber(Context context, String truckNumber) {
        preferences(context).edit().putString("truckNumber", truckNumber).apply();
    }

    public void setTruckPassword(Context context, String truckPassword) {
        preferences(context).edit().putString("truckPassword", truckPassword).apply();
    }

    /**
     * With no active network getActiveNetworkInfo gives null and the answer is false; an active
     * network that is not connected is also false.
     */
    public boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Builds, without showing, a message dialog whose one OK button calls okListener (null just
     * closes it).
     */
    public static AlertDialog createMessageDialog(Context context, String message, DialogInterface.OnClickListener okListener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, okListener)
                .create();
    }

    /**
     * Shows a stored yyyy-MM-dd'T'HH:mm:ss as dd-MM-yyyy HH:mm; other text is shown unchanged.
     */
    public String formatDateTime(String dateTime) {
        // Parsing reads the stored pattern from the start of the text, e.g. "2026-12-03T14:05:00"
        // becomes "03-12-2026 14:05"; text such as "" fails to parse and is returned as given.
        // Locale.US keeps the digits fixed whatever the device language.
        try {
            return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(dateTime));
        } catch (ParseException e) {
            return dateTime;
        }
    }

    /**
     * The folder that GenericFileProvider's paths file names; photos are taken into it.
     */
    public static File getPhotoFolder(Context context) {
        return new File(context.getFilesDir(), "photos");
    }

    public void prepare(Context context) {
        // mkdirs also creates missing parents and does nothing when the folder exists; its result
        // is not checked.
        getPhotoFolder(context).mkdirs();
    }

    /**
     * Removes the photo records already uploaded, with their files.
     */
    public void onCaseListSaved(Context context) {
        // Files are deleted inside the same transaction before their rows, because the rows hold
        // the paths; a file that is already gone makes delete return false and its row is still
        // removed.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction((Realm realm1) -> {
                RealmResults<PhotoRecord> uploaded = realm1.where(PhotoRecord.class).equalTo("uploaded", Boolean.TRUE).findAll();
                for (PhotoRecord record : uploaded) {
                    new File(record.filePath).delete();
                }
                uploaded.deleteAllFromRealm();
            });
        }
    }

    /**
     * Posts every pending photo with FotoAppApi.addFileLink, reports the progress in percent and,
     * when each has its result, calls callback with (didSucceed, errorMessage, reportMessage,
     * successMessage), off the main thread.
     */
    public void uploadPhotos(Context context, ResultCallback callback, CountChangedListener progressListener) {
        // The stored values are read once here, on the calling thread, so every photo in this
        // batch is posted with the same credentials even if they change meanwhile.
        CaseListParams params = getCaseListParams(context);
        RealmResults<PhotoRecord> pending;
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only rows with uploaded false are sent; rows marked by an earlier run are skipped.
            pending = realm.where(PhotoRecord.class).equalTo("uploaded", Boolean.FALSE).findAll();
        }

        new Thread(() -> {
            // files and readErrors are indexed like pending: slot i holds either the bytes or the
            // read error of record i, never both.
            byte[][] files = new byte[pending.size()][];
            String[] readErrors = new String[pending.size()];
            // totalBytes sums only the files that could be read; it is the base of the percentage
            // in Upload.onProgress.
            long totalBytes = 0;
            for (int i = 0; i < pending.size(); i++) {
                try {
                    files[i] = Files.readAllBytes(new File(pending.get(i).filePath).toPath());
                    totalBytes += files[i].length;
                } catch (IOException e) {
                    readErrors[i] = e.toString();
                }
            }

            Upload upload = new Upload(context, pending.size(), totalBytes, callback, progressListener);
            // With nothing pending no answer will ever make done reach count, so the result is
            // reported at once: count 0 gives didSucceed true and an empty report. The loop below
            // then runs zero times.
            if (pending.isEmpty()) {
                upload.finish();
            }
            FotoAppApi api = new FotoAppApi();
            for (int i = 0; i < pending.size(); i++) {
                PhotoRecord record = pending.get(i);
                // A file that could not be read is not posted, but it is still passed to onSaved
                // with its read error as one answer, so done can still reach count.
                if (files[i] == null) {
                    PhotoItem failed = new PhotoItem();
                    failed.error = readErrors[i];
                    upload.onSaved(failed, record.fileName);
                    continue;
                }
                // record.fileName is passed both as the photo name and as the file name; onSaved
                // matches the answer back to its record by that name.
                api.addFileLink(params.departmentId, params.departmentPin, params.unitName,
                        params.deviceUuid, params.appName, params.versionName,
                        params.unitId, params.truckNumber, params.truckPassword,
                        record.sequence, record.note, record.latitude, record.longitude,
                        record.fileName, record.fileName, files[i],
                        (item, photoName, fileName, description, sequence) -> upload.onSaved(item, photoName),
                        upload::onProgress);
            }
        }).start();
    }

    /**
     * Collects the results of one uploadPhotos call.
     */
    private static class Upload {
        private final Context context;
        private final int count;
        private final long totalBytes;
        private final ResultCallback callback;
        private final CountChangedListener progressListener;
        /**
         * These counters and both messages change only inside the synchronized onProgress and
         * onSaved, which keeps them consistent whichever thread calls back.
         */
        private long sentBytes = 0;
        private int done = 0;
        private int saved = 0;
        private final StringBuilder successMessage = new StringBuilder();
        private final StringBuilder errorMessage = new StringBuilder();

        Upload(Context context, int count, long totalBytes, ResultCallback callback, CountChangedListener progressListener) {
            this.context = context;
            this.count = count;
            this.totalBytes = totalBytes;
            this.callback = callback;
            this.progressListener = progressListener;
        }

        /**
         * Percent of all readable bytes sent so far, capped at 100; e.g. 500 of 2000 bytes gives
         * 25. With totalBytes 0 the divisor becomes 1, so any sent byte shows 100.
         */
        synchronized void onProgress(int bytes) {
            sentBytes += bytes;
            progressListener.onCountChanged((int) Math.min(100, sentBytes * 100 / Math.max(1, totalBytes)));
        }

        /**
         * A success marks every stored record with that file name as uploaded, in its own
         * transaction, and adds the name to successMessage; a failure adds one line built from
         * R.string.upload_failed. The batch is reported when done reaches count, so each photo
         * must be answered exactly once.
         */
        synchronized void onSaved(PhotoItem item, String fileName) {
            if (item.succeeded) {
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction((Realm realm1) -> {
                        for (PhotoRecord record : realm1.where(PhotoRecord.class).equalTo("fileName", fileName).findAll()) {
                            record.setUploaded(true);
                        }
                    });
                }
                saved++;
                successMessage.append(fileName).append('\n');
            } else {
                // The item's own error text is used when it is not ""; otherwise the server's code
                // and message are joined, e.g. -1 and "Wrong password." give "-1 Wrong password.",
                // and trim drops the space left by an empty message.
                String error = !item.error.equals("") ? item.error : (item.info.code + " " + item.info.message).trim();
                errorMessage.append(context.getString(R.string.upload_failed, fileName, error)).append('\n');
            }

            done++;
            if (done == count) {
                finish();
            }
        }

        /**
         * Called once from uploadPhotos for an empty batch, or once from onSaved when the last
         * answer arrives. trim removes the last newline of each message, and the report fills
         * R.string.upload_report with saved and count, which the tests see as "0 of 1 photos
         * uploaded.".
         */
        void finish() {
            String reportMessage = count == 0 ? "" : context.getString(R.string.upload_report, saved, count);
            // didSucceed is true only when every photo was saved, e.g. 1 saved of 2 gives false.
            callback.onResult(saved == count, errorMessage.toString().trim(), reportMessage, successMessage.toString().trim());
        }
    }
}
