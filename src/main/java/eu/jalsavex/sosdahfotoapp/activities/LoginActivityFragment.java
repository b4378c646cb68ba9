/*
 * Runs the truck login screen. Stored values from Global prefill the truck number and password,
 * and when all nine stored values are present the screen logs in at once, or with no network goes
 * straight to CaseListActivity. attemptLogin merges stored values with the trimmed form text and
 * calls FotoAppApi.login; the callback saves changed credentials and opens the case list, or waits
 * until the fragment is resumed before showing the error. Tracked dialogs and the loading dialog
 * are hidden in onPause and shown again in onResume. A triple tap on the background opens a menu
 * that wipes stored credentials and restarts at VerifyActivity.
 */
package eu.jalsavex.sosdahfotoapp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class LoginActivityFragment extends Fragment {

    LinearLayout rootLayout;
    ClearableEditText truckEditText;
    ClearableEditText passwordEditText;
    Button loginButton;
    TextView versionTextView;
    Button privacyPolicyButton;
    /**
     * Values of the latest login attempt, set in attemptLogin and read back by handleLoginResult
     * to decide which stored values need writing.
     */
    int unitId = 0;
    String truckId = "";
    String password = "";
    /**
     * Read from the launching intent's extras in onCreate; this class only exposes it through
     * isResumeAfterLogin.
     */
    boolean resumeAfterLogin = false;

    /**
     * Remembered so onResume can bring the loading dialog back with the same text after onPause
     * dismissed it.
     */
    boolean isLoading = false;
    String loadingMessage = "";
    AlertDialog loadingDialog;
    TextView loadingText;

    /**
     * Message dialogs that must survive a pause: onPause dismisses the ones still showing and
     * drops the ones the user already closed, and onResume shows whatever is left.
     */
    ArrayList<Dialog> openDialogs = new ArrayList<>();

    /**
     * Static and volatile because it is written by the lifecycle methods and polled from whichever
     * thread delivers the login callback; being static, it is shared by every instance of this
     * fragment.
     */
    static volatile boolean isResumed;

    public LoginActivityFragment() {}

    /**
     * Wires the views and listeners, builds the loading dialog, prefills the form and may start a
     * login straight away. The views are looked up through the activity, so the fragment's layout
     * must already be attached to it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() == null || getContext() == null) { return; }

        rootLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout);
        truckEditText = (ClearableEditText) getActivity().findViewById(R.id.truckEditText);
        passwordEditText = (ClearableEditText) getActivity().findViewById(R.id.passwordEditText);
        loginButton = (Button) getActivity().findViewById(R.id.loginButton);
        versionTextView = (TextView) getActivity().findViewById(R.id.versionTextView);
        privacyPolicyButton = (Button) getActivity().findViewById(R.id.privacyPolicyButton);

        // The loading dialog is built once and reused; it can't be cancelled, so only
        // setLoadingState closes it.
        AlertDialog.Builder loadingDialogBuilder = new AlertDialog.Builder(getContext());
        View loadingDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
        loadingDialogBuilder.setView(loadingDialogView);
        loadingDialogBuilder.setCancelable(false);
        loadingDialog = loadingDialogBuilder.create();

        loadingText = loadingDialogView.findViewById(R.id.textView);

        passwordEditText.setOnEditorActionListener(editorActionListener);
        loginButton.setOnClickListener(loginClickListener);
        rootLayout.setOnTouchListener(touchListener);

        // When no truck number is stored, focus goes to the truck field; otherwise it goes to the
        // password field with the cursor after any prefilled text.
        Global g = new Global();
        CaseListParams caseListParams = g.getCaseListParams(getContext());

        if(!caseListParams.truckNumber.equals("")) { truckEditText.setText(caseListParams.truckNumber); }
        if(!caseListParams.truckPassword.equals("")) { passwordEditText.setText(caseListParams.truckPassword); }

        if(caseListParams.truckNumber.equals("")) {
            truckEditText.requestFocus();
        }
        else {
            passwordEditText.requestFocus();

            if(passwordEditText.getText() != null) {
                passwordEditText.setSelection(passwordEditText.getText().toString().length());
            }
        }

        // Get app version.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionTextView.setText(getString(R.string.login_version) + " " + pInfo.versionName);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Listen to Privacy Policy button click.
        privacyPolicyButton.setOnClickListener(privacyClickListener);

        // If all stored params exist, log in immediately, or open the case list when offline.
        if(caseListParams.departmentId != 0 && !caseListParams.departmentPin.equals("") && !caseListParams.unitName.equals("") && !caseListParams.deviceUuid.equals("") && !caseListParams.appName.equals("") && !caseListParams.versionName.equals("") && caseListParams.unitId != 0 && !caseListParams.truckNumber.equals("") && !caseListParams.truckPassword.equals("")) {

            // Offline, the case list opens directly from the stored values; online, attemptLogin
            // rereads those same values, since the form was just filled from them.
            if(g.isNetworkAvailable(getActivity())) {
                attemptLogin();
            }
            else {
                getActivity().finish();
                startActivity(new Intent(getContext(), CaseListActivity.class));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Takes the resumeAfterLogin flag from the activity's intent; a missing key leaves it false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() == null) { return; }

        Bundle bundle = getActivity().getIntent().getExtras();

        if(bundle != null && bundle.containsKey("resumeAfterLogin")) {
            resumeAfterLogin = bundle.getBoolean("resumeAfterLogin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Clearing isResumed holds any pending login error in handleLoginResult until onResume. The
     * loop runs backwards so removing an entry doesn't shift the ones not yet visited: for [A
     * showing, B closed], index 1 removes B and index 0 dismisses A, leaving [A] to show again on
     * resume. isLoading is left untouched so the spinner can return.
     */
    @Override
    public void onPause() {
        super.onPause();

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

        // With no activity, isResumed stays false and a pending login error is dropped.
        if(getActivity() == null || getContext() == null) { return; }

        // Setting the flag here releases a login error held by the polling loop in
        // handleLoginResult.
        isResumed = true;

        for(Dialog dialog : openDialogs) {
            dialog.show();
        }

        // Restores the spinner if a login request is still running when the fragment comes back.
        if(isLoading) {
            setLoadingState(true, loadingMessage);
        }
    }

    // region Public methods

    public boolean isResumeAfterLogin() { return resumeAfterLogin; }

    // end region

    // region Click listeners

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            return onPasswordEditorAction(textView, actionId, event);
        }
    };
    
    /**
     * Only the Done action of the soft keyboard triggers a login; returning false for other
     * actions leaves them to the default handling.
     */
    private boolean onPasswordEditorAction(TextView textView, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
            return true;
        }
        return false;
    }

    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onLoginClick(v);
        }
    };
    
    private void onLoginClick(View v) {
        attemptLogin();
    }

    /**
     * The login result arrives as a PhotoItem; handleLoginResult and showLoginError read its
     * succeeded, error and info.code/info.message fields.
     */
    PhotoLoadedListener loginResultCallback = new PhotoLoadedListener() {
        @Override
        public void photoLoaded(PhotoItem resultItem) {
            handleLoginResult(resultItem);
        }
    };
    
    //endregion
    
    //region Helper methods

    private void openCaseList() {

        // Finishing first takes the login screen off the back stack, so Back from the case list
        // doesn't return here.
        getActivity().finish();
        startActivity(new Intent(getContext(), CaseListActivity.class));
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Shows resultItem.error when it is non-empty, otherwise the error code and message. The -1
     * check below runs after either branch.
     */
    private void showLoginError(PhotoItem resultItem) {

        String errorString;
        Dialog errorAlert;

        if(!resultItem.error.equals("")) {
            errorString = (getString(R.string.dialog_error) + " " + resultItem.error).trim();
            errorAlert = Global.createMessageDialog(getContext(), errorString, null);
            openDialogs.add(errorAlert);
            errorAlert.show();
        }
        else {
            // trim drops the trailing space when message is empty. For example, code 5 with
            // no message would end in "5 ", and the space is removed.
            errorString = (getString(R.string.dialog_error) + " " + resultItem.info.code + " " + resultItem.info.message).trim();

            // Error code -6 sends the user back to verification.
            if(resultItem.info.code == -6) {

                // The login activity is not finished, so VerifyActivityFragment, seeing
                // shouldResume, only finishes itself after a successful verification and the user
                // lands back on this screen; errorText is shown in its error view.
                Intent intent = new Intent(getContext(), VerifyActivity.class);
                intent.putExtra("errorText", errorString);
                intent.putExtra("shouldResume", true);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            else {
                errorAlert = Global.createMessageDialog(getContext(), errorString, null);
                openDialogs.add(errorAlert);
                errorAlert.show();
            }
        }

        // Error code -1 clears the stored and entered password.
        if(resultItem.info.code == -1) {
            // Only the password is cleared; the truck number stays so the user just retypes the
            // password.
            Global g = new Global();
            g.setTruckPassword(getContext(), "");
            passwordEditText.setText("");
            passwordEditText.requestFocus();
            passwordEditText.setSelection(0);
        }
    }
    
    /**
     * Posted through runOnUiThread from handleLoginResult, so the dialog is closed on the UI
     * thread.
     */
    private void hideLoading() {
        
        setLoadingState(false, "");
    }
    
    /**
     * Callback for FotoAppApi.login. Every UI step is posted through runOnUiThread, so the result
     * can be delivered on any thread. hideLoading is posted after either branch, so it runs after
     * openCaseList or showLoginError.
     */
    private void handleLoginResult(PhotoItem resultItem) {

        if(getActivity() == null || getContext() == null) { return; }

        if(resultItem.succeeded) {
            // Success.
            Global g = new Global();
            // Stored values are reread so only changes are written; for example, a typed truck
            // number matching the stored one causes no write, while a new password replaces the
            // stored one.
            CaseListParams params = g.getCaseListParams(getContext());

            // Store the unit id if unset, and the truck number and password if changed.
            if(params.unitId == 0) { g.setUnitId(getContext(), unitId); }
            if(!params.truckNumber.equals(truckId)) { g.setTruckNumber(getContext(), truckId); }
            if(!params.truckPassword.equals(password)) { g.setTruckPassword(getContext(), password); }

            getActivity().runOnUiThread(this::openCaseList);
        }
        else {

            // Error. Wait until resumed.
            while(!isResumed && getActivity() != null) {
                // Polls every 100 ms until onResume sets isResumed or the fragment loses its
                // activity, so an error that arrives while paused is shown only once the screen is
                // visible again.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // If the activity went away while waiting, the error is dropped and hideLoading isn't
            // posted either.
            if(getActivity() == null || getContext() == null) { return; }

            // Display error after being resumed.
            getActivity().runOnUiThread(() -> {
                showLoginError(resultItem);
            });
        }

        getActivity().runOnUiThread(this::hideLoading);
    }

    /**
     * Opens the privacy policy page in whatever app handles ACTION_VIEW for that web address.
     */
    private void openPrivacyPolicy(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://privacy.example/privacypolicy.html"));
        startActivity(i);
    }

    /**
     * Gathers the nine values a login needs: six come only from storage, written during
     * verification, while the truck number and password start from storage and are replaced by the
     * trimmed form text when the field's text isn't null. The keyboard is closed first so it
     * doesn't cover the dialogs that follow.
     */
    private void attemptLogin() {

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

        int departmentIdInt = caseListParams.departmentId;
        String departmentPinString = caseListParams.departmentPin;
        String unitNameString = caseListParams.unitName;
        String deviceUuidString = caseListParams.deviceUuid;
        String appNameString = caseListParams.appName;
        String versionNameString = caseListParams.versionName;

        unitId = caseListParams.unitId;
        truckId = caseListParams.truckNumber;
        password = caseListParams.truckPassword;

        // Get form data.
        if(truckEditText.getText() != null) {
            truckId = truckEditText.getText().toString().trim();
        }

        if(passwordEditText.getText() != null) {
            password = passwordEditText.getText().toString().trim();
        }

        // Stop if any are missing.
        if(departmentIdInt == 0 || departmentPinString.equals("") || unitNameString.equals("") || deviceUuidString.equals("") || appNameString.equals("") || versionNameString.equals("") || unitId == 0 || truckId.equals("") || password.equals("")) {
            // A missing value ends the attempt without any message, leaving the form as it is.
            return;
        }

        // The loading message is recorded before the request so onResume can restore it if the
        // screen pauses mid-request.
        if(g.isNetworkAvailable(getActivity())) {
            // Show loading spinner.
            setLoadingState(true, getString(R.string.dialog_loading_login));

            // Log in
            FotoAppApi fotoAppApi = new FotoAppApi();
            fotoAppApi.login(departmentIdInt, departmentPinString, unitNameString, deviceUuidString, appNameString, versionNameString, unitId, truckId, password, loginResultCallback);
        }
        else {
            // Internet connection required notice.
            Dialog autoAlert = Global.createMessageDialog(getContext(), getString(R.string.dialog_connectToInternet), null);
            // Added to openDialogs so the notice survives a pause and resume.
            openDialogs.add(autoAlert);
            autoAlert.show();
        }
    }

    /**
     * Records the state before touching the dialog so onResume can replay it. Showing is skipped
     * when the dialog is already up, while dismissing is unconditional, so the hide path needs no
     * check.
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

    //endregion

    View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openPrivacyPolicy(v);
        }
    };
    
    // A triple tap opens the system menu.
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        Handler handler = new Handler();

        // Tap-counting state lives in the listener, so it carries across touches for as long as
        // the listener exists.
        int numberOfTaps = 0;
        long lastTapTimeMs = 0;
        long touchDownMs = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning true still consumes the event when the fragment is detached.
            if(getActivity() == null || getContext() == null) {
                return true;
            }

            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: {

                    touchDownMs = System.currentTimeMillis();

                    break;
                }
                case MotionEvent.ACTION_UP: {

                    handler.removeCallbacksAndMessages(null);

                    // A press held longer than the tap timeout isn't a tap and resets the count,
                    // so a long press in the middle of a sequence starts it over.
                    if ((System.currentTimeMillis() - touchDownMs) > ViewConfiguration.getTapTimeout()) {
                        //it was not a tap
                        numberOfTaps = 0;
                        lastTapTimeMs = 0;
                        break;
                    }

                    // A tap counts toward the sequence only if it ends within the double-tap
                    // timeout of the previous tap's release; otherwise it starts a new sequence at
                    // 1. For example, three quick taps give 1, 2, 3 and open the menu; a fourth
                    // quick tap gives 4 and opens nothing, and a later slow tap starts at 1 again.
                    if (numberOfTaps > 0 && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                        numberOfTaps += 1;
                    } else {
                        numberOfTaps = 1;
                    }

                    lastTapTimeMs = System.currentTimeMillis();

                    if (numberOfTaps == 3) {

                        // The menu can't be cancelled by tapping outside; only its two buttons
                        // close it.
                        final AlertDialog.Builder systemMenuDialogBuilder = new AlertDialog.Builder(getContext());
                        View systemMenuDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_login_system_menu, null);

                        systemMenuDialogBuilder.setView(systemMenuDialogView);
                        systemMenuDialogBuilder.setCancelable(false);
                        final AlertDialog systemMenuDialog = systemMenuDialogBuilder.create();

                        Button deleteUserAndRestartButton = (Button) systemMenuDialogView.findViewById(R.id.deleteUserButton);
                        Button cancelButton = (Button) systemMenuDialogView.findViewById(R.id.cancelButton);

                        deleteUserAndRestartButton.setOnClickListener(v1 -> deleteUserAndRestart(systemMenuDialog, v1));

                        cancelButton.setOnClickListener(v2 -> systemMenuDialog.dismiss());

                        systemMenuDialog.show();
                    }
                    else if (numberOfTaps == 2) {
                        handler.postDelayed(() -> {
                            // Nothing is done on a double tap.
                        }, ViewConfiguration.getDoubleTapTimeout());
                    }
                }
            }

            // All events on the root layout are consumed.
            return true;
        }
    };

    /**
     * Clears the department id, PIN, unit id, truck number and password, but keeps unit name,
     * device UUID, app name and version name. VerifyActivity then starts as the only activity of a
     * new task; because the department id is now 0, its skip-verification check fails and the form
     * is shown with the kept unit name prefilled.
     */
    private void deleteUserAndRestart(AlertDialog systemMenuDialog, View v) {
        Global g = new Global();
        g.setDepartmentId(getContext(), 0);
        g.setDepartmentPin(getContext(), "");
        g.setUnitId(getContext(), 0);
        g.setTruckNumber(getContext(), "");
        g.setTruckPassword(getContext(), "");

        systemMenuDialog.dismiss();
        getActivity().finish();

        // Clear back stack on restart
        Intent intent = new Intent(getContext(), VerifyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
