/*
 * Loads the case list from the server into Realm, shows it through a filterable adapter, and
 * uploads pending photos, with a shared loading dialog and message dialogs shown while work runs.
 * onActivityCreated looks up the views, builds the loading dialog and wires the listeners.
 * onResume then shows kept dialogs again, restores the loading dialog and starts a case list load
 * when nothing is loading and a network is available. The API and upload handlers post UI work
 * through runOnUiThread, and their error paths sleep until the static resumed flag is true, so
 * dialogs appear only while the fragment is resumed. setLoading, onPause and onResume share the
 * loading state fields.
 */
package eu.jalsavex.sosdahfotoapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.jalsavex.sosdahfotoapp.FotoAppApi;
import eu.jalsavex.sosdahfotoapp.Global;
import eu.jalsavex.sosdahfotoapp.R;
import eu.jalsavex.sosdahfotoapp.models.CaseItem;
import eu.jalsavex.sosdahfotoapp.models.CaseListAdapter;
import eu.jalsavex.sosdahfotoapp.models.CaseListParams;
import eu.jalsavex.sosdahfotoapp.models.ClearableEditText;
import eu.jalsavex.sosdahfotoapp.models.CountChangedListener;
import eu.jalsavex.sosdahfotoapp.models.ItemClickListener;
import eu.jalsavex.sosdahfotoapp.models.PhotoItem;
import eu.jalsavex.sosdahfotoapp.models.PhotoLoadedListener;
import eu.jalsavex.sosdahfotoapp.models.PhotoRecord;
import eu.jalsavex.sosdahfotoapp.models.ResultCallback;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the case list with a filter box, pull-to-refresh and photo upload. Open dialogs are kept
 * in dialogs so onResume can show them again after onPause has hidden them.
 */
public class CaseListActivityFragment extends Fragment {

    /**
     * loading, loadingMessage and showProgress hold the arguments of the last setLoading call, so
     * onResume can rebuild the loading dialog with the same text and progress bar.
     */
    boolean loading = false;
    String loadingMessage = "";
    boolean showProgress = false;

    /**
     * Holds the message and report dialogs this fragment has shown; an entry stays until an
     * onPause finds it no longer showing.
     */
    ArrayList<AlertDialog> dialogs = new ArrayList<>();

    ImageButton syncButton;
    ClearableEditText filterEditText;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    CaseListAdapter adapter;
    AlertDialog loadingDialog;
    TextView loadingText;
    ProgressBar progressBar;

    /**
     * Static, so every instance of this fragment shares one flag. It is volatile because the sleep
     * loops read it on other threads while onPause and onResume write it.
     */
    static volatile boolean resumed = false;

    /**
     * Only afterTextChanged acts: every edit runs adapter.search again with the whole text of the
     * box.
     */
    TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null)
                adapter.search(s.toString());
        }
    };

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Without a network the spinner is stopped at once. The message dialog is added to
            // dialogs so that onResume shows it again.
            if ((new Global()).isNetworkAvailable(getActivity())){
                loadCaseList();
            } else {
                swipeRefresh.setRefreshing(false);
                AlertDialog dialog = Global.createMessageDialog(getContext(),
                        getString(R.string.dialog_connectToInternet), null);
                dialogs.add(dialog);
                dialog.show();
            }
        }
    };

    /**
     * The API delivers its case list result here, and handleCaseListResponse does all the work.
     */
    PhotoLoadedListener caseListCallback = (PhotoItem photoitem) -> handleCaseListResponse(photoitem);

    ItemClickListener caseClickListener = (View view, String caseKey) -> openCaseDetails(view, caseKey);

    View.OnClickListener syncClickListener = (View v) -> onSyncClick(v);

    /**
     * uploadCallback and progressCallback are handed to Global.uploadPhotos in startUpload.
     */
    ResultCallback uploadCallback = (boolean didSucceed, String errorMessage, String reportMessage, String successMessage) -> onUploadFinished(didSucceed, errorMessage, reportMessage, successMessage);

    CountChangedListener progressCallback = (int progress) -> onUploadProgress(progress);

    /**
     * Runs the current filter text again after the Realm table is rebuilt, so the list matches the
     * box.
     */
    private void applyFilter() {
        if (filterEditText.getText() != null) {
            adapter.search(filterEditText.getText().toString());
        }
    }

    private void hideSyncButton() {
        syncButton.setVisibility(View.GONE);
    }

    /**
     * The dismissed report stays in dialogs until the next onPause drops it, because it is no
     * longer showing.
     */
    private void onTryAgain(AlertDialog dialog, View v) {
        dialog.dismiss();
        requestUpload();
    }

    /**
     * Failure report with a retry button; setCancelable(false) leaves the two buttons as the only
     * way to close it. An empty successMessage hides its row, while errorMessage is always shown.
     */
    private void showUploadReport(String reportMessage, String successMessage, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_upload_report, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        TextView textView = (TextView)dialogView.findViewById(R.id.textView);
        TextView successTextView = (TextView)dialogView.findViewById(R.id.successTextView);
        TextView errorTextView = (TextView)dialogView.findViewById(R.id.errorTextView);
        Button tryAgainButton = (Button)dialogView.findViewById(R.id.tryAgainButton);
        Button okButton = (Button)dialogView.findViewById(R.id.okButton);

        textView.setText(reportMessage);

        if (!successMessage.equals("")){
            successTextView.setText(successMessage);
        } else {
            successTextView.setVisibility(View.GONE);
        }

        errorTextView.setText(errorMessage);

        tryAgainButton.setOnClickListener((View v)->onTryAgain(dialog, v));
        okButton.setOnClickListener((View v)->dialog.dismiss());

        dialogs.add(dialog);
        dialog.show();
    }

    private void hideLoading() {
        setLoading(false, "", false);
    }

    /**
     * Returns at once if the fragment has no activity or context, so a late result after detaching
     * does nothing.
     */
    private void onUploadFinished(boolean didSucceed, String errorMessage, String reportMessage, String successMessage) {

        if (getActivity() == null || getContext() == null) {
            return;
        }

        if (didSucceed){

            // Blocks the calling thread in 100 ms steps until onResume sets resumed, or until the
            // fragment is detached. An interrupt is only logged, and the wait goes on.
            while (!resumed && getActivity() != null){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (getActivity() == null || getContext() == null) {
                return;
            }

            // The success dialog appears only when reportMessage is not empty, but the sync button
            // is hidden on every success that gets this far.
            if (!reportMessage.equals("")){
                getActivity().runOnUiThread(() -> showUploadSuccess(reportMessage, successMessage));
            }

            if (getActivity() != null){
                getActivity().runOnUiThread(() -> hideSyncButton());
            }

        } else {

            while (!resumed && getActivity() != null){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (getActivity() == null || getContext() == null) {
                return;
            }

            getActivity().runOnUiThread(() -> showUploadReport(reportMessage, successMessage, errorMessage));
        }

        // Closes the loading dialog on both paths. An early return skips this, and loading then
        // stays true.
        if (getActivity() != null){
            getActivity().runOnUiThread(() -> hideLoading());
        }
    }

    /**
     * With progress 40 the dialog text becomes loadingMessage followed by " 40%", and the bar is
     * set to 40.
     */
    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        String loadingText = loadingMessage + " " + String.valueOf(progress) + "%";
        this.loadingText.setText(loadingText);
    }

    private void onUploadProgress(int progress) {
        // Updates are dropped while not resumed. onResume redraws only loadingMessage, so the percentage
        // comes back with the next update.
        if (!resumed || getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> updateProgress(progress));
    }

    /**
     * A non-empty photoitem.error wins. Otherwise the text is built from info.code and
     * info.message, and code -6 opens VerifyActivity with that text instead of showing a dialog.
     */
    private void showCaseListError(PhotoItem photoitem) {
        AlertDialog dialog = null;

        if (!photoitem.error.equals("")) {
            String dialogError = (getString(R.string.dialog_error) + " " + photoitem.error).trim();
            dialog = Global.createMessageDialog(getContext(),
                    dialogError, null);
        } else {
            // trim drops the trailing space when message is empty.
            String dialogError = (getString(R.string.dialog_error) + " " + photoitem.info.code + " " + photoitem.info.message).trim();

            if (photoitem.info.code == -6) {
                Intent intent = new Intent(getContext(), VerifyActivity.class);
                intent.putExtra("errorText", dialogError);
                intent.putExtra("shouldResume", true);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Returning here keeps the still-null dialog out of dialogs.
                return;
            } else {
                dialog = Global.createMessageDialog(getContext(),
                        dialogError, null);
            }
        }

        dialogs.add(dialog);
        dialog.show();
    }

    private void finishRefresh() {
        setLoading(false, "", false);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * On success, replaces every CaseItem row with the objects parsed from info.message as a JSON
     * array, tells Global the list was saved, and runs the filter again. finishRefresh then stops
     * the loading dialog and the refresh spinner.
     */
    private void handleCaseListResponse(PhotoItem photoitem) {
        if (getActivity() == null || getContext() == null) {
            return;
        }

        // succeeded marks the path that rebuilds the list. Any other value shows an error once
        // resumed is true.
        if (photoitem.succeeded){

            try (Realm realm = Realm.getDefaultInstance()) {

                realm.executeTransaction((Realm realm1) -> {
                    // The delete and the inserts share one transaction. A JSONException is
                    // swallowed inside it, so the transaction still commits and the table keeps
                    // only rows inserted before the failure, possibly none.
                    realm1.delete(CaseItem.class);

                    try {
                        JSONArray array = new JSONArray(photoitem.info.message);

                        for (int i = 0; i < array.length(); i++){
                            JSONObject object = array.getJSONObject(i);
                            CaseItem caseItem = new CaseItem();
                            // optString gives an empty string for a missing key, so a partial
                            // object still becomes a row.
                            caseItem.setBrand(object.optString("Brand"));
                            caseItem.setCaseKey(object.optString("CaseID"));
                            caseItem.setCaseNumber(object.optString("CaseNumber"));
                            caseItem.setCaseOrderNumber(object.optString("CaseOrderNumber"));
                            caseItem.setColour(object.optString("Colour"));
                            caseItem.setModel(object.optString("Model"));
                            caseItem.setRegNo(object.optString("RegNo"));
                            caseItem.setSeries(object.optString("Series"));
                            caseItem.setLatestDateTime(object.optString("LatestDateTime"));
                            realm1.insert(caseItem);
                        }
                    } catch (JSONException e) {
                    }
                });
            }

            Global global = new Global();
            global.onCaseListSaved(getContext());

            getActivity().runOnUiThread(() -> applyFilter());

        } else {

            while (!resumed && getActivity() != null){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (getActivity() == null || getContext() == null) {
                return;
            }

            getActivity().runOnUiThread(() -> showCaseListError(photoitem));
        }

        // Reached on both paths unless an early return fired, which would leave the loading dialog
        // and spinner on.
        getActivity().runOnUiThread(() -> finishRefresh());
    }

    /**
     * The case key goes to CaseDetailsActivity under the extra name "realmCaseListDataCaseID".
     */
    private void openCaseDetails(View view, String caseKey) {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), CaseDetailsActivity.class);
        intent.putExtra("realmCaseListDataCaseID", caseKey);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void onSyncClick(View v) {
        requestUpload();
    }

    private void showUploadSuccess(String reportMessage, String successMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_upload_report, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        TextView textView = (TextView)dialogView.findViewById(R.id.textView);
        TextView successTextView = (TextView)dialogView.findViewById(R.id.successTextView);
        TextView errorTextView = (TextView)dialogView.findViewById(R.id.errorTextView);
        Button tryAgainButton = (Button)dialogView.findViewById(R.id.tryAgainButton);
        Button okButton = (Button)dialogView.findViewById(R.id.okButton);
        errorTextView.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        textView.setText(reportMessage);
        successTextView.setText(successMessage);

        okButton.setOnClickListener((View v)-> dialog.dismiss());

        dialogs.add(dialog);
        dialog.show();
    }

    /**
     * Shows the loading dialog with its progress bar before the upload starts. Progress and the
     * result then come back through progressCallback and uploadCallback.
     */
    private void startUpload() {
        setLoading(true, getString(R.string.dialog_loading_uploadImages), true);
        Global global = new Global();
        global.uploadPhotos(getContext(), uploadCallback, progressCallback);
    }

    /**
     * The state is stored so that onResume can restore the loading dialog after onPause has dismissed it.
     */
    private void setLoading(boolean isLoading, String message, boolean showProgress) {
        this.loading = isLoading;
        this.loadingMessage = message;
        this.showProgress = showProgress;

        // The bar's visibility follows showProgress even when the dialog is being hidden.
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);

        if (isLoading) {
            loadingText.setText(loadingMessage);

            // The isShowing guard lets onResume call this again without showing the dialog twice.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * Posts startUpload to the UI thread, so the sync button and the retry button share one entry
     * point.
     */
    private void requestUpload() {
        if ( getActivity() == null || getContext() == null ) {
            return ;
        }
        getActivity().runOnUiThread( () -> startUpload() );
    }

    /**
     * The loading dialog shows no progress bar here. The request parameters come from Global, and
     * the reply arrives at caseListCallback.
     */
    private void loadCaseList() {
        setLoading(true, getString(R.string.dialog_loading_getCaseList), false);

        FotoAppApi api = new FotoAppApi();
        CaseListParams params = (new Global()).getCaseListParams(getContext());

        api.getCaseList(params.departmentId, params.departmentPin, params.unitName,
                params.deviceUuid, params.appName, params.versionName,
                params.unitId, params.truckNumber, params.truckPassword,
                caseListCallback);
    }

    @Override
    public void onPause() { super.onPause();
        resumed = false;

        // Walks backwards so that remove(i) does not shift entries not yet visited. Visible
        // dialogs are dismissed but kept for onResume. Hidden ones, already closed by the user, are
        // dropped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).dismiss();
            } else {
                dialogs.remove(i);
            }
        }

        // Only the dialog is dismissed; loading and loadingMessage are kept so onResume can show
        // it again.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onResume() { super.onResume();
        resumed = true;

        // Shows again every dialog that was visible when onPause ran.
        for (AlertDialog dialog : dialogs) {
            dialog.show();
        }

        if (loading) {
            setLoading(true, loadingMessage, showProgress);
        }

        Global global = new Global();
        global.prepare(getContext());

        // Skipped while loading, so resuming during a request does not start a second one. Without
        // a network, only the stored list is filtered again.
        if (!loading) {
            if (global.isNetworkAvailable(getActivity())) {
                loadCaseList();
            } else if (filterEditText.getText() != null) {
                adapter.search(filterEditText.getText().toString());
            }
        }

        try (Realm realm = Realm.getDefaultInstance()) {

            // The sync button is shown here only when some PhotoRecord has uploaded false. It is
            // hidden elsewhere, by hideSyncButton after a successful upload.
            if (realm.where(PhotoRecord.class).equalTo("uploaded", Boolean.FALSE).findAll().size() > 0) {
                syncButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The views are looked up in the activity's layout, not in this fragment's view. This must run
     * before onResume, which uses these fields. The single non-cancelable loading dialog built
     * here is reused by every setLoading call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null || getContext() == null) {
            return;
        }

        syncButton = (ImageButton)getActivity().findViewById(R.id.syncImageButton);
        filterEditText = (ClearableEditText)getActivity().findViewById(R.id.filterEditText);
        swipeRefresh = (SwipeRefreshLayout)getActivity().findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView)getActivity().findViewById(R.id.recyclerView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_loading, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        loadingDialog = builder.create();

        loadingText = (TextView) dialogView.findViewById(R.id.textView);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);

        syncButton.setOnClickListener(syncClickListener);
        filterEditText.addTextChangedListener(filterWatcher);
        swipeRefresh.setOnRefreshListener(refreshListener);

        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);

        adapter = new CaseListAdapter(getContext(), caseClickListener);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Inflates the fragment layout without attaching it and asks to take part in the options menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_case_list, container, false);
        setHasOptionsMenu(true);
        return view;
    }
}
