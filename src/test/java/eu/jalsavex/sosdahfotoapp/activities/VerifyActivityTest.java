/*
 * Robolectric tests of the licence verification screen. A filled form is stored into
 * CaseListParams and posted, and a refusal is shown as inline error text. IME Done posts again,
 * and a stored department id is shown zero-padded. An empty value or a lost connection stops the
 * post, and stored values skip straight to login. Replies are awaited through the fragment's
 * isLoading flag, and stored values are read through global.getCaseListParams.
 */
package eu.jalsavex.sosdahfotoapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import eu.jalsavex.sosdahfotoapp.AppTestBase;
import eu.jalsavex.sosdahfotoapp.R;
import eu.jalsavex.sosdahfotoapp.models.CaseListParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class VerifyActivityTest extends AppTestBase {

    /**
     * Builds a set-up VerifyActivity and types the three form fields without submitting them.
     */
    private VerifyActivity fill(String departmentId, String pin, String unitName) {
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.departmentIDEditText)).setText(departmentId);
        ((EditText) activity.findViewById(R.id.departmentPINEditText)).setText(pin);
        ((EditText) activity.findViewById(R.id.unitNameEditText)).setText(unitName);
        return activity;
    }

    @Test
    public void validateStoresTheFormAndShowsTheRefusalInline() throws Exception {
        VerifyActivity activity = fill("101", "1234", "Unit 7");
        assertEquals("Verify licence", activity.getSupportActionBar().getTitle());
        TextView error = activity.findViewById(R.id.errorTextView);
        // The error text is hidden until a refusal arrives.
        assertEquals(View.GONE, error.getVisibility());

        VerifyActivityFragment fragment = (VerifyActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        activity.findViewById(R.id.validateButton).performClick();

        // These are read before waiting because the form is expected to be stored as soon as
        // validate is pressed. That covers the unit id, taken as the department id (101 for both),
        // the app name and version, and a newly made device UUID.
        CaseListParams params = global.getCaseListParams(context);
        assertEquals(101, params.departmentId);
        assertEquals(101, params.unitId);
        assertEquals("1234", params.departmentPin);
        assertEquals("Unit 7", params.unitName);
        assertEquals("Foto App", params.appName);
        assertEquals("1.0.0", params.versionName);
        String uuid = params.deviceUuid;
        assertFalse(uuid.isEmpty());

        waitFor(() -> !fragment.isLoading);
        // Refusal -5 appears inline instead of in a dialog, and the screen stays open for another
        // try.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Error: -5 The licence could not be verified.", error.getText().toString());
        assertFalse(activity.isFinishing());

        // IME Done posts again, with the device UUID made the first time.
        ((EditText) activity.findViewById(R.id.unitNameEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // isLoading is already true right after onEditorAction, so the second post starts within
        // that call.
        assertTrue(fragment.isLoading);
        waitFor(() -> !fragment.isLoading);
        assertEquals(uuid, global.getCaseListParams(context).deviceUuid);
    }

    @Test
    public void aStoredDepartmentIdBelow100KeepsItsZerosAndValidates() throws Exception {
        global.setDepartmentId(context, 42);
        global.setDepartmentPin(context, "1234");
        global.setUnitName(context, "Unit 7");
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        // A stored id of 42 is shown as 042. Pressing validate must still start a request, which
        // the test sees as isLoading turning true.
        assertEquals("042", ((EditText) activity.findViewById(R.id.departmentIDEditText)).getText().toString());

        VerifyActivityFragment fragment = (VerifyActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        activity.findViewById(R.id.validateButton).performClick();
        assertTrue(fragment.isLoading);
        waitFor(() -> !fragment.isLoading);
    }

    @Test
    public void aMissingValueSendsNothing() {
        // With an empty unit name nothing is posted: no dialog appears and no unit name is stored.
        fill("101", "1234", "").findViewById(R.id.validateButton).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", global.getCaseListParams(context).unitName);
    }

    @Test
    public void offlineShowsTheInternetDialog() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so validate shows the internet
        // dialog instead of posting.
        shadowOf(manager).setActiveNetworkInfo(null);
        fill("101", "1234", "Unit 7").findViewById(R.id.validateButton).performClick();
        assertNotNull(dialogShowing("Please connect to the internet."));
    }

    @Test
    public void storedValuesSkipTheScreen() {
        storeVerification("1234");
        // With verification already stored, the screen finishes on setup and starts LoginActivity.
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
