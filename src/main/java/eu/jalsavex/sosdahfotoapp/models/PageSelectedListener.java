package eu.jalsavex.sosdahfotoapp.models;

/**
 * Receives the size of each chunk of the body as it is sent.
 */
public interface PageSelectedListener {
    void onProgress(int bytes);
}
