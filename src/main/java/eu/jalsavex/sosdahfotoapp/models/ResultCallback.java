package eu.jalsavex.sosdahfotoapp.models;

/**
 * Receives whether every photo was saved, together with the error, report and success messages.
 */
public interface ResultCallback {
    void onResult(boolean succeeded, String errorMessage, String reportMessage, String successMessage);
}
