/*
 * Robolectric tests of the login screen: logging in by hand or from stored crew values, server
 * errors shown in dialogs or passed on to the verification screen, the back key, the triple-tap
 * delete-user menu, the privacy-policy and update links, and the clearable text field. Each test
 * builds a LoginActivity and acts on its views. Where a request is made, it waits for the
 * fragment's isLoading flag to drop. It then checks the next started intent, the stored
 * CaseListParams or the dialog on screen. Stored state is set beforehand through the base class
 * helpers storeVerification and storeCrew.
 */
package eu.jalsavex.sosdahfotoapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import eu.jalsavex.sosdahfotoapp.AppTestBase;
import eu.jalsavex.sosdahfotoapp.R;
import eu.jalsavex.sosdahfotoapp.models.CaseListParams;
import eu.jalsavex.sosdahfotoapp.models.ClearableEditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTestBase {

    /**
     * Builds a fully set-up LoginActivity, types the truck number and password, and presses the
     * login button. It does not wait for the reply, so callers that need the result pass the
     * activity to waitForLogin.
     */
    private LoginActivity login(String truckNumber, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.truckEditText)).setText(truckNumber);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    /** Waits until the login has its result on screen. */
    private static void waitForLogin(LoginActivity activity) throws InterruptedException {
        // The fragment is cast from the R.id.fragment container, and waitFor polls until its
        // isLoading flag is false, which these tests take as the end of the request.
        LoginActivityFragment fragment = (LoginActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        waitFor(() -> !fragment.isLoading);
    }

    @Test
    public void loginStoresTheCrewAndOpensTheCaseList() throws Exception {
        storeVerification("1234");
        LoginActivity activity = login("T1", "tow1");
        // This is checked before waiting because the version label is filled during setup, apart
        // from the login reply.
        assertEquals("Version 1.0.0", ((TextView) activity.findViewById(R.id.versionTextView)).getText().toString());

        waitForLogin(activity);
        // A successful login is expected to start CaseListActivity, store the typed crew in
        // CaseListParams and finish the login screen, so back does not return to it.
        assertEquals(CaseListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        CaseListParams params = global.getCaseListParams(context);
        assertEquals("T1", params.truckNumber);
        assertEquals("tow1", params.truckPassword);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongStoredPasswordShowsTheErrorAndIsCleared() throws Exception {
        storeVerification("1234");
        storeCrew("T1", "wrong");
        // With a crew already stored, the screen logs in by itself on setup and no click is
        // needed. The stored wrong password gives error -1, and both the field and the stored
        // password are expected to be emptied.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitForLogin(activity);
        assertNotNull(dialogShowing("Error: -1 Wrong password."));
        assertEquals("", ((EditText) activity.findViewById(R.id.passwordEditText)).getText().toString());
        assertEquals("", global.getCaseListParams(context).truckPassword);
    }

    @Test
    public void unknownTruckShowsTheErrorInADialog() throws Exception {
        storeVerification("1234");
        // Error -2 stays on the login screen as a dialog, unlike the department error in the next
        // test, which moves to the verification screen.
        waitForLogin(login("T9", "tow1"));
        assertNotNull(dialogShowing("Error: -2 Unknown truck."));
    }

    @Test
    public void refusedDepartmentOpensVerificationWithTheError() throws Exception {
        // PIN "0000" is expected to be refused with error -6. Instead of a dialog, the app starts
        // VerifyActivity and hands over the message as errorText with shouldResume set to true.
        storeVerification("0000");
        waitForLogin(login("T1", "tow1"));
        Intent intent = nextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Error: -6 Unknown department or wrong PIN.", intent.getStringExtra("errorText"));
        assertTrue(intent.getBooleanExtra("shouldResume", false));
    }

    @Test
    public void storedValuesLogInByThemselves() throws Exception {
        storeVerification("1234");
        storeCrew("T1", "tow1");
        // Setup alone must start CaseListActivity when both verification and crew are stored.
        waitForLogin(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertEquals(CaseListActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAfterResumeAfterLoginOpensVerification() {
        // resumeAfterLogin set to true makes back finish the screen and start VerifyActivity. No
        // request is made, so the test does not wait.
        Intent intent = new Intent().putExtra("resumeAfterLogin", true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(VerifyActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tripleTapDeletesTheUser() {
        storeVerification("1234");
        storeCrew("T1", "");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.findViewById(R.id.linearLayout);
        // Three down/up pairs at the same point and timestamp on the root layout are expected to
        // open the dialog found by the text "Delete user".
        for (int tap = 0; tap < 3; tap++) {
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        Dialog menu = dialogShowing("Delete user");
        menu.findViewById(R.id.deleteUserButton).performClick();

        // Deleting the user resets department id, PIN, unit id and truck number, but the unit name
        // is expected to remain. VerifyActivity is started with FLAG_ACTIVITY_CLEAR_TASK, so no
        // older screen is left behind it.
        CaseListParams params = global.getCaseListParams(context);
        assertEquals(0, params.departmentId);
        assertEquals("", params.departmentPin);
        assertEquals(0, params.unitId);
        assertEquals("", params.truckNumber);
        assertEquals("Unit 7", params.unitName);
        Intent intent = nextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void privacyPolicyOpensThePolicyAddress() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The privacy policy button is expected to fire an ACTION_VIEW intent for the fixed policy
        // address.
        activity.findViewById(R.id.privacyPolicyButton).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://privacy.example/privacypolicy.html", intent.getDataString());
    }

    @Test
    public void aNewerVersionIsOfferedAndTheSameVersionIsNot() throws Exception {
        // First pass: the served data is unchanged, so its version equals the app's, and after a
        // 1.5 s pause for the check no alert may appear.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Thread.sleep(1500);
        waitFor(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Second pass: the served data file is copied to a temporary file with its version raised
        // from 1.0.0 to 1.1.0, and the stubserver.data property points at it, so the next
        // activity's check sees a newer version.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        Path newer = Files.createTempFile("data", ".json");
        Files.write(newer, data.replace("\"version\": \"1.0.0\"", "\"version\": \"1.1.0\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", newer.toString());
        try {
            Robolectric.buildActivity(LoginActivity.class).setup();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            System.clearProperty("stubserver.data");
        }
        assertNotNull(dialogShowing("Version 1.1.0"));
        // Pressing the positive button is expected to open the update download address.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("https://updates.example/fotoapp.apk", nextStartedActivity().getDataString());
    }

    @Test
    public void clearableFieldShowsItsIconAndEmptiesOnARelease() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ClearableEditText field = activity.findViewById(R.id.truckEditText);
        // A one-element array serves as a holder the lambda can write to, since captured locals
        // must be effectively final.
        CharSequence[] forwarded = new CharSequence[1];
        field.setTextChangedListener((text, start, before, count) -> forwarded[0] = text.toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable, the clear icon. It is absent
        // while the field is empty, shown once there is text, and hidden while the field is
        // disabled.
        assertNull(field.getCompoundDrawables()[2]);

        field.setText("T1");
        assertEquals("T1", forwarded[0]);
        assertNotNull(field.getCompoundDrawables()[2]);
        field.setEnabled(false);
        assertNull(field.getCompoundDrawables()[2]);
        field.setEnabled(true);

        // Only x differs between the two releases. One at x=10 keeps the text, while one at width
        // minus right padding minus 1 (e.g. 200 - 16 - 1 = 183) clears it and hides the icon
        // again.
        float x = field.getWidth() - field.getPaddingRight() - 1;
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("T1", field.getText().toString());
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals("", field.getText().toString());
        assertNull(field.getCompoundDrawables()[2]);
    }
}
