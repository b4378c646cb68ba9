/*
 * Runs the license verification screen. The form collects a three-digit department id, PIN and
 * unit name; attemptValidate stores each changed value through Global, fills in device UUID, app
 * name and version name, and calls FotoAppApi.verifyLicense. On success the screen starts
 * LoginActivity, or, when opened with shouldResume after a login error, finishes to return to the
 * login screen beneath it; a failure shows inline error text once the fragment is resumed. With
 * complete stored values and no shouldResume, onActivityCreated skips the form. Dialogs and
 * loading state are hidden on pause and restored on resume.
 */
package eu.jalsavex.sosdahfotoapp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import eu.jalsavex.sosdahfotoapp.FotoAppApi;
import eu.jalsavex.sosdahfotoapp.Global;
import eu.jalsavex.sosdahfotoapp.R;
import eu.jalsavex.sosdahfotoapp.models.CaseListParams;
import eu.jalsavex.sosdahfotoapp.models.ClearableEditText;
import eu.jalsavex.sosdahfotoapp.models.PhotoItem;
import eu.jalsavex.sosdahfotoapp.models.PhotoLoadedListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class VerifyActivityFragment extends Fragment {

    ClearableEditText departmentIdEditText;
    ClearableEditText departmentPinEditText;
    ClearableEditText unitNameEditText;
    Button validateButton;
    TextView errorTextView;
    /**
     * Set from the errorText extra; when non-empty it is shown in errorTextView as soon as the
     * views are ready, otherwise that view is hidden.
     */
    String errorText = "";
    /**
     * True when opened from the login screen's error path; it disables the skip-verification
     * shortcut and makes a success finish this activity instead of starting LoginActivity.
     */
    boolean shouldResume = false;
    /**
     * Values of the latest attempt; they persist between attempts, so a department id that fails
     * to parse keeps its earlier value.
     */
    int departmentId = 0;
    String departmentPin = "";
    String unitName = "";
    String deviceUuid = "";
    String appName = "";
    String versionName = "";

    boolean isLoading = false;
    String loadingMessage = "";
    AlertDialog loadingDialog;
    TextView loadingText;

    /**
     * Message dialogs kept across a pause: onPause dismisses the showing ones and drops closed
     * ones, and onResume shows the rest.
     */
    ArrayList<Dialog> openDialogs = new ArrayList<>();

    /**
     * Static and volatile, written by the lifecycle methods and polled by the thread that delivers
     * the verification callback; it is a separate flag from the login screen's.
     */
    static volatile boolean isResumed;

    /**
     * Views are found through the activity, so its layout must already hold them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() == null || getContext() == null) { return; }

        errorTextView = (TextView) getActivity().findViewById(R.id.errorTextView);
        departmentIdEditText = (ClearableEditText) getActivity().findViewById(R.id.departmentIDEditText);
        departmentPinEditText = (ClearableEditText) getActivity().findViewById(R.id.departmentPINEditText);
        unitNameEditText = (ClearableEditText) getActivity().findViewById(R.id.unitNameEditText);
        validateButton = (Button) getActivity().findViewById(R.id.validateButton);

        // One non-cancellable loading dialog, reused for every attempt and closed only through
        // setLoadingState.
        AlertDialog.Builder loadingDialogBuilder = new AlertDialog.Builder(getContext());
        View loadingDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
        loadingDialogBuilder.setView(loadingDialogView);
        loadingDialogBuilder.setCancelable(false);
        loadingDialog = loadingDialogBuilder.create();

        loadingText = loadingDialogView.findViewById(R.id.textView);

        unitNameEditText.setOnEditorActionListener(editorActionListener);
        validateButton.setOnClickListener(validateClickListener);

        if(!errorText.equals("")) { errorTextView.setText(errorText); }
        else { errorTextView.setVisibility(View.GONE); }

        Global g = new Global();
        CaseListParams caseListParams = g.getCaseListParams(getContext());

        // The stored id is zero-padded to three digits to match the three-character input rule;
        // for example, 7 shows as "007". A stored 0 leaves the field empty.
        if(caseListParams.departmentId != 0) { departmentIdEditText.setText(String.format(Locale.US, "%03d", caseListParams.departmentId)); }
        departmentPinEditText.setText(caseListParams.departmentPin);
        unitNameEditText.setText(caseListParams.unitName);

        // Focus goes to the department id with the cursor after any prefilled text.
        departmentIdEditText.requestFocus();

        if(departmentIdEditText.getText() != null) {
            departmentIdEditText.setSelection(departmentIdEditText.getText().toString().length());
        }

        // Skip verification if valid verification params exist on device.
        if(!shouldResume && caseListParams.departmentId != 0 && !caseListParams.departmentPin.equals("") && !caseListParams.unitName.equals("") && !caseListParams.deviceUuid.equals("") && !caseListParams.appName.equals("") && !caseListParams.versionName.equals("")) {
            // Only the six verification values are checked here; LoginActivity then decides
            // whether it can log in by itself.
            getActivity().finish();
            startActivity(new Intent(getContext(), LoginActivity.class));
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Reads errorText and shouldResume from the intent; the login screen sends both when a login
     * fails with code -6.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() == null || getContext() == null) { return; }

        Bundle bundle = getActivity().getIntent().getExtras();

        if(bundle != null) {
            if(bundle.containsKey("errorText")) {
                errorText = bundle.getString("errorText");
            }

            if(bundle.containsKey("shouldResume")) {
                shouldResume = bundle.getBoolean("shouldResume");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verify, container, false);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the flag holds a failed verification in handleVerifyResult until onResume; the
        // backward loop keeps removals from skipping entries, and the loading state is kept for
        // onResume to replay.
        isResumed = false;

        for(int i = openDialogs.size()-1; i >= 0; i--) {
            if(openDialogs.get(i).isShowing()) {
                openDialogs.get(i).dismiss();
            }
            else {
                openDialogs.remove(i);
            }
        }

        if(loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Releases any error held by the polling loop in handleVerifyResult.
        isResumed = true;

        for(Dialog dialog : openDialogs) {
            dialog.show();
        }

        // Brings the spinner back if a request is still running.
        if(isLoading) {
            setLoadingState(true, loadingMessage);
        }
    }

    // region Click listeners

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            return onDepartmentEditorAction(textView, actionId, event);
        }
    };

    /**
     * Only the keyboard's Done action on the unit name field submits the form.
     */
    private boolean onDepartmentEditorAction(TextView textView, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            attemptValidate();
            return true;
        }
        return false;
    }

    View.OnClickListener validateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onValidateClick(v);
        }
    };

    private void onValidateClick(View v) {
        attemptValidate();
    }

    PhotoLoadedListener verifyResultCallback = new PhotoLoadedListener() {
        @Override
        public void photoLoaded(PhotoItem resultItem) {
            handleVerifyResult(resultItem);
        }
    };

    //endregion

    //region Helper methods

    private void openLogin() {

        // With shouldResume the login activity that opened this one is still beneath it, so
        // finishing is enough to return there; otherwise a fresh LoginActivity replaces this one.
        if(!shouldResume) {
            getActivity().finish();
            startActivity(new Intent(getContext(), LoginActivity.class));
        }
        else {
            getActivity().finish();
        }

        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Errors go to the inline text view rather than a dialog, so they need no dialog tracking. The
     * text is the error string when non-empty, else the code and message, trimmed so an empty
     * message leaves no trailing space.
     */
    private void showErrorText(PhotoItem resultItem) {

        errorTextView.setVisibility(View.VISIBLE);

        String errorString;

        if(!resultItem.error.equals("")) {
            errorString = (getString(R.string.dialog_error) + " " + resultItem.error).trim();
        }
        else {
            errorString = (getString(R.string.dialog_error) + " " + resultItem.info.code + " " + resultItem.info.message).trim();
        }

        errorTextView.setText(errorString);
    }

    private void hideLoading() {

        setLoadingState(false, "");
    }

    /**
     * Callback for verifyLicense. Success needs no saving, since attemptValidate stored every
     * value before calling the API. UI work is posted through runOnUiThread, and hideLoading is
     * posted after either branch.
     */
    private void handleVerifyResult(PhotoItem resultItem) {

        if(getActivity() == null || getContext() == null) { return; }

        if(resultItem.succeeded) {
            // Success.
            getActivity().runOnUiThread(this::openLogin);
        }
        else {

            // Error. Wait until resumed.
            while(!isResumed && getActivity() != null) {
                // Polls every 100 ms until onResume sets isResumed or the activity is gone, so an
                // error arriving during a pause appears only once the screen is visible.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // If the activity disappeared while waiting, nothing is shown and hideLoading isn't
            // posted.
            if(getActivity() == null || getContext() == null) { return; }

            // Display error text after being resumed.
            getActivity().runOnUiThread(() -> {
                showErrorText(resultItem);
            });
        }

        getActivity().runOnUiThread(this::hideLoading);
    }

    /**
     * Records the state first so onResume can replay it; show is skipped when the dialog is
     * already visible, dismiss is unconditional.
     */
    private void setLoadingState(boolean loading, String loadingMessage) {

        isLoading = loading;
        this.loadingMessage = loadingMessage;

        if(loading) {
            loadingText.setText(loadingMessage);

            if(!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
        else {
            loadingDialog.dismiss();
        }
    }

    /**
     * Reads the form, stores each value that differs from storage, fills in the values the user
     * doesn't type, and only then checks that all six are present. Because storing comes first, an
     * attempt that stops on a missing value or no network still leaves the typed PIN and unit name
     * saved.
     */
    private void attemptValidate() {

        if(getActivity() == null || getContext() == null) { return; }

        // Close keyboard.
        View view = getActivity().getCurrentFocus();
        if(view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        Global g = new Global();
        CaseListParams caseListParams = g.getCaseListParams(getContext());

        // Get form data.
        if(departmentIdEditText.getText() != null) {
            String departmentIdString = departmentIdEditText.getText().toString().trim();

            // Only exactly three characters are accepted. For example, "042" parses to 42 and is
            // stored, while "42" or "abc" leaves departmentId unchanged, which is 0 on a first
            // attempt and stops the request below.
            if(departmentIdString.length() == 3) {

                try {
                    departmentId = Integer.parseInt(departmentIdString);

                    if(caseListParams.departmentId != departmentId) {
                        g.setDepartmentId(getContext(), departmentId);
                        // The parsed number is stored as the unit id too, and both are written
                        // only when the department id changed.
                        g.setUnitId(getContext(), departmentId);
                    }
                }
                catch(Exception e) {}
            }
        }

        if(departmentPinEditText.getText() != null) {
            departmentPin = departmentPinEditText.getText().toString().trim();

            if(!caseListParams.departmentPin.equals(departmentPin)) {
                g.setDepartmentPin(getContext(), departmentPin);
            }
        }

        if(unitNameEditText.getText() != null) {
            unitName = unitNameEditText.getText().toString().trim();

            if(!caseListParams.unitName.equals(unitName)) {
                g.setUnitName(getContext(), unitName);
            }
        }

        // Populate required values that don't have user input.
        if(!caseListParams.deviceUuid.equals("")) { deviceUuid = caseListParams.deviceUuid; }
        else {
            // A device UUID is generated once and stored, so later attempts and logins reuse the
            // same one.
            deviceUuid = UUID.randomUUID().toString();
            g.setDeviceUuid(getContext(), deviceUuid);
        }

        if(!caseListParams.appName.equals("")) { appName = caseListParams.appName; }
        else {
            // A fixed default is stored when no app name is saved yet.
            appName = "Foto App";
            g.setAppName(getContext(), appName);
        }

        try {
            // The version name is read from the installed package on every attempt and stored when
            // it differs; if the lookup throws, versionName keeps its earlier value.
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;

            if(!caseListParams.versionName.equals(versionName)) {
                g.setVersionName(getContext(), versionName);
            }
        } catch (Exception ignored) {}

        // Stop if any are missing.
        if(departmentId == 0 || departmentPin.equals("") || unitName.equals("") || deviceUuid.equals("") || appName.equals("") || versionName.equals("")) {
            // Missing values end the attempt silently, with no error text.
            return;
        }

        // The loading message is recorded before the request so onResume can restore it, then
        // verifyLicense reports back through verifyResultCallback.
        if(g.isNetworkAvailable(getActivity())) {
            // Show loading spinner.
            setLoadingState(true, getString(R.string.dialog_loading_verifyLicense));

            // Verify license
            FotoAppApi fotoAppApi = new FotoAppApi();
            fotoAppApi.verifyLicense(departmentId, departmentPin, unitName, deviceUuid, appName, versionName, verifyResultCallback);
        }
        else {
            // Internet connection required notice.
            Dialog autoAlert = Global.createMessageDialog(getContext(), getString(R.string.dialog_connectToInternet), null);
            // Tracked so the notice is shown again after a pause.
            openDialogs.add(autoAlert);
            autoAlert.show();
        }
    }

    //endregion

}
