/*
 * Drives CaseListActivity against StandInServer's answers. It covers listing and filtering cases,
 * the offline dialog, a refused department, taking a photo in CaseDetailsActivity, and uploading
 * pending photos with success, rejection and retry. open stores the preferences, starts the screen
 * and waits for its fragment to finish loading. Helpers read the shown rows and the stored
 * PhotoRecord rows, play the camera, and store photos directly. One test checks that background
 * answers waiting for a destroyed screen end without an uncaught exception.
 */
package eu.jalsavex.sosdahfotoapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.jalsavex.sosdahfotoapp.AppTestBase;
import eu.jalsavex.sosdahfotoapp.Global;
import eu.jalsavex.sosdahfotoapp.R;
import eu.jalsavex.sosdahfotoapp.models.PhotoRecord;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class CaseListActivityTest extends AppTestBase {

    private ActivityController<CaseListActivity> controller;
    private CaseListActivity activity;

    private void open(String pin, String password) throws InterruptedException {
        storeVerification(pin);
        storeCrew("T1", password);
        controller = Robolectric.buildActivity(CaseListActivity.class).setup();
        activity = controller.get();
        // Returns only once the fragment's first load has ended, so the rows and the sync button
        // reflect the server's answer.
        waitFor(() -> !fragment().loading);
    }

    private CaseListActivityFragment fragment() {
        return (CaseListActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** The case numbers of the rows shown, top to bottom. */
    private List<String> rows() throws InterruptedException {
        // Draining the looper first lets a filter change be laid out before the children are read;
        // only the rows the RecyclerView has laid out are seen.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> true);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.caseNumberTextView)).getText().toString());
        }
        return rows;
    }

    /**
     * Every PhotoRecord, pending or uploaded.
     */
    private static List<PhotoRecord> photos() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(PhotoRecord.class).findAll();
        }
    }

    @Test
    public void listsTheServersCasesNewestFirstAndFiltersThemWordByWord() throws Exception {
        open("1234", "tow1");
        // The server's three cases come back newest first, and the first row's date is shown in
        // the dd-MM-yyyy HH:mm form that formatDateTime produces.
        assertEquals(List.of("2026-0003", "2026-0002", "2026-0001"), rows());
        TextView date = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.latestDateTimeTextView);
        assertEquals("03-12-2026 14:05", date.getText().toString());

        EditText filter = activity.findViewById(R.id.filterEditText);
        // The filter ignores case and extra spaces and needs every word to match. "volvo" keeps
        // two cases, adding "black" keeps one, and "volvo transit" keeps none.
        filter.setText("volvo");
        assertEquals(List.of("2026-0003", "2026-0001"), rows());
        filter.setText("VOLVO  black");
        assertEquals(List.of("2026-0003"), rows());
        filter.setText("volvo transit");
        assertEquals(List.of(), rows());
    }

    @Test
    public void offlineShowsTheInternetDialogAgainAfterResumeAndTheStoredList() throws Exception {
        open("1234", "tow1");
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes isNetworkAvailable false; after resume the three stored
        // cases still show.
        shadowOf(manager).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertEquals(3, rows().size());

        // A refresh while offline shows the internet dialog; it is hidden on pause and shown again
        // on resume.
        fragment().refreshListener.onRefresh();
        Dialog dialog = dialogShowing("Please connect to the internet.");
        assertNotNull(dialog);
        controller.pause();
        assertFalse(dialog.isShowing());
        controller.resume();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void refusedDepartmentOpensVerification() throws Exception {
        // PIN "0000" is refused, and the screen opens VerifyActivity with the server's code and
        // message in errorText.
        open("0000", "tow1");
        Intent intent = nextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Error: -6 Unknown department or wrong PIN.", intent.getStringExtra("errorText"));
    }

    @Test
    public void aPhotoTakenForACaseBecomesAPendingRecord() throws Exception {
        open("1234", "tow1");
        View syncButton = activity.findViewById(R.id.syncImageButton);
        // With no pending photo the sync button is hidden.
        assertEquals(View.GONE, syncButton.getVisibility());
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Clicking the first row, case 2026-0003, opens the details screen with its key c3.
        Intent intent = nextStartedActivity();
        assertEquals("c3", intent.getStringExtra("realmCaseListDataCaseID"));

        CaseDetailsActivity details = Robolectric.buildActivity(CaseDetailsActivity.class, intent).setup().get();
        assertEquals("2026-0003", ((TextView) details.findViewById(R.id.caseNumberTextView)).getText().toString());
        ((EditText) details.findViewById(R.id.noteEditText)).setText("Front damage");
        Uri photo = takePhoto(details, Activity.RESULT_OK);
        // The camera got a content URI under the app's provider authority, not a file path.
        assertEquals("eu.jalsavex.sosdahfotoapp.fileprovider", photo.getAuthority());

        List<PhotoRecord> records = photos();
        assertEquals(1, records.size());
        PhotoRecord record = records.get(0);
        // Sequence 11 comes from the case's order number, and the file holds what the camera
        // wrote.
        assertEquals(11, record.sequence);
        assertEquals("Front damage", record.note);
        assertFalse(record.uploaded);
        assertEquals("jpeg", new String(Files.readAllBytes(new File(record.filePath).toPath()), StandardCharsets.UTF_8));

        // A cancelled shot adds no record and deletes its file, so one photo file is left.
        takePhoto(details, Activity.RESULT_CANCELED);
        assertEquals(1, photos().size());
        assertEquals(1, Global.getPhotoFolder(context).list().length);

        // Resuming reloads the list, which now shows the sync button for the pending photo; the
        // wait lets that load end before the test does.
        controller.pause().resume();
        assertEquals(View.VISIBLE, syncButton.getVisibility());
        waitFor(() -> !fragment().loading);
    }

    @Test
    public void answersThatWaitForAScreenLeftMeanwhileEndQuietly() throws Exception {
        // A pending photo gives the sync button something to upload, and the password "wrong" is
        // stored for the crew.
        storePhoto("left.jpg", 9, "");
        open("1234", "wrong");
        // Threads alive now are excluded, so waitingIn finds only those started by the refresh and
        // the sync below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread are collected instead of being lost, and the old handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // Pausing first means both answers must wait for a resumed screen.
            controller.pause();
            fragment().refreshListener.onRefresh();
            activity.findViewById(R.id.syncImageButton).performClick();
            Thread caseList = waitingIn("handleCaseListResponse", before);
            Thread upload = waitingIn("onUploadFinished", before);
            // The screen they wait for is destroyed and a new one is opened. Both threads must end
            // within 5 seconds without an uncaught exception.
            controller.stop().destroy();

            open("1234", "wrong");
            caseList.join(5000);
            upload.join(5000);
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** The new thread that waits in the fragment's method for a resumed screen. */
    private static Thread waitingIn(String method, Set<Thread> before) throws InterruptedException {
        // A one-slot array lets the lambda record the thread; if several threads match, the last
        // one seen is kept.
        Thread[] found = new Thread[1];
        waitFor(() -> {
            Thread.getAllStackTraces().forEach((thread, stack) -> {
                for (StackTraceElement frame : stack) {
                    if (frame.getMethodName().equals(method) && !before.contains(thread)) {
                        found[0] = thread;
                    }
                }
            });
            return found[0] != null;
        });
        return found[0];
    }

    /** Plays the camera: writes to the URI it was given and returns resultCode. */
    private Uri takePhoto(CaseDetailsActivity details, int resultCode) throws Exception {
        details.findViewById(R.id.takePhotoButton).performClick();
        // The click starts the camera intent for a result, and its EXTRA_OUTPUT URI is where the
        // photo must go.
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing through the content resolver reaches the file that takePhoto created, so the
        // record later points at the bytes "jpeg".
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            out.write("jpeg".getBytes(StandardCharsets.UTF_8));
        }
        // Delivering the result calls onActivityResult with the given code.
        shadowOf(details).receiveResult(request.intent, resultCode, null);
        return uri;
    }

    /**
     * Stores a photo as the camera screen would: a file in the photo folder holding "bytes of "
     * plus its name, and a pending record pointing to it.
     */
    private void storePhoto(String fileName, int sequence, String note) throws Exception {
        File file = new File(Global.getPhotoFolder(context), fileName);
        // The parent is the photo folder; mkdirs creates it when missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("bytes of " + fileName).getBytes(StandardCharsets.UTF_8));
        PhotoRecord record = new PhotoRecord();
        record.setFileName(fileName);
        record.setFilePath(file.getPath());
        record.setSequence(sequence);
        record.setNote(note);
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.insert(record));
        }
    }

    @Test
    public void syncUploadsThePendingPhotosAndHidesTheButton() throws Exception {
        storePhoto("upload-a.jpg", 9, "Left side");
        storePhoto("upload-b.jpg", 10, "Right side");
        open("1234", "tow1");
        View syncButton = activity.findViewById(R.id.syncImageButton);
        assertEquals(View.VISIBLE, syncButton.getVisibility());

        syncButton.performClick();
        waitFor(() -> !fragment().loading);
        // The report counts 2 of 2, the button hides because nothing is pending, and every record
        // is marked uploaded.
        assertNotNull(dialogShowing("2 of 2 photos uploaded."));
        assertEquals(View.GONE, syncButton.getVisibility());
        for (PhotoRecord record : photos()) {
            assertTrue(record.uploaded);
        }
        // StandInServer writes each upload to target/stub-uploads: the file's bytes under its name
        // and the posted fields in name.json. There OrderNumber comes from the sequence,
        // Description from the note and TruckNumber from storeCrew.
        File uploads = new File("target/stub-uploads");
        assertEquals("bytes of upload-a.jpg", new String(Files.readAllBytes(new File(uploads, "upload-a.jpg").toPath()), StandardCharsets.UTF_8));
        JSONObject fields = new JSONObject(new String(Files.readAllBytes(new File(uploads, "upload-b.jpg.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("10", fields.getString("OrderNumber"));
        assertEquals("Right side", fields.getString("Description"));
        assertEquals("T1", fields.getString("TruckNumber"));
    }

    @Test
    public void aRejectedPhotoStaysPendingAndTryAgainUploadsIt() throws Exception {
        storePhoto("retry.jpg", 9, "");
        open("1234", "wrong");
        activity.findViewById(R.id.syncImageButton).performClick();
        waitFor(() -> !fragment().loading);
        // With the wrong password nothing is saved. The report is 0 of 1, the error line pairs the
        // file name with the server's code and message, and the record stays pending.
        assertNotNull(dialogShowing("0 of 1 photos uploaded."));
        Dialog report = dialogShowing("retry.jpg: -1 Wrong password.");
        assertNotNull(report);
        assertFalse(photos().get(0).uploaded);

        // Changing the stored password before the retry works because uploadPhotos reads the
        // preferences again on each run.
        global.setTruckPassword(context, "tow1");
        report.findViewById(R.id.tryAgainButton).performClick();
        waitFor(() -> !fragment().loading);
        assertNotNull(dialogShowing("1 of 1 photos uploaded."));
        assertTrue(photos().get(0).uploaded);
        // After the full upload no showing dialog still offers "Try again".
        assertNull(dialogShowing("Try again"));
    }
}
