package eu.jalsavex.sosdahfotoapp.models;

/**
 * Receives a PhotoItem with its file name, image and thumbnail URLs, sequence.
 */
public interface PhotoSavedListener {
    void onSaved(PhotoItem photoItem, String fileName, String imageUrl, String thumbnailUrl, int sequence);
}
