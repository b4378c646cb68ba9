package eu.jalsavex.sosdahfotoapp.models;

/**
 * Hands over image bytes with their file path, sequence and loadedListener.
 */
public interface UploadCallback {
    void onUpload(byte[] bytes, String filePath, int sequence, PhotoLoadedListener loadedListener);
}
