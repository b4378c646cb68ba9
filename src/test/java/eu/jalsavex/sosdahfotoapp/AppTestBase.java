/*
 * Base for the app's Robolectric tests: StandInServer is started once per test class, and before
 * each test the case and photo tables are emptied. Subclasses put the preferences a screen expects
 * in place with storeVerification and storeCrew, and then start screens. waitFor lets answers from
 * background threads reach the main looper. dialogShowing and nextStartedActivity check what the
 * app did. Preferences are not cleared here, so each test sets the values it needs.
 */
package eu.jalsavex.sosdahfotoapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.jalsavex.sosdahfotoapp.models.CaseItem;
import eu.jalsavex.sosdahfotoapp.models.PhotoRecord;

import io.realm.Realm;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

/** Runs the app under Robolectric against the stand-in server, with an empty store. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application context;
    protected final Global global = new Global();

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void clearStore() {
        context = RuntimeEnvironment.getApplication();
        // Only the two tables are emptied; photo files already in the folder stay.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.delete(CaseItem.class);
                r.delete(PhotoRecord.class);
            });
        }
    }

    /** Stores what a verification of department 101 leaves behind, with the given PIN. */
    protected void storeVerification(String pin) {
        // Department and unit both get 101. The PIN varies so a test can pick one the server
        // accepts or refuses, e.g. "1234" or "0000" in CaseListActivityTest.
        global.setDepartmentId(context, 101);
        global.setDepartmentPin(context, pin);
        global.setUnitName(context, "Unit 7");
        global.setDeviceUuid(context, "device-1");
        global.setAppName(context, "Foto App");
        global.setVersionName(context, "1.0.0");
        global.setUnitId(context, 101);
    }

    protected void storeCrew(String truckNumber, String password) {
        global.setTruckNumber(context, truckNumber);
        global.setTruckPassword(context, password);
    }

    /** Runs the main looper until the condition holds, while background threads answer. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives background threads up to 20 seconds. Each pass runs the main looper's queued
        // tasks, tests the condition and sleeps 20 ms, so waitFor(() -> true) just drains the
        // looper once.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    protected Intent nextStartedActivity() {
        return shadowOf(context).getNextStartedActivity();
    }

    /** The showing dialog with a visible text that contains text, or null. */
    protected static Dialog dialogShowing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing limits the shown dialogs to those still on screen; each one's whole window
            // is searched for the text.
            if (dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text)) {
                return dialog;
            }
        }
        return null;
    }

    private static boolean contains(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so neither it nor its children are
        // searched.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matches a substring, e.g. "2 of 2" would find a view reading "2 of 2 photos uploaded.".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
