package eu.jalsavex.sosdahfotoapp.models;

/**
 * Hands over the response bytes with the error text, status code and loadedListener.
 */
public interface UploadCallback {
    void onResponse(byte[] bytes, String error, int statusCode, PhotoLoadedListener loadedListener);
}
