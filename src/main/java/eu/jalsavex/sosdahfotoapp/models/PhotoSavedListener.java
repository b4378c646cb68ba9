package eu.jalsavex.sosdahfotoapp.models;

/**
 * Receives the answer for a photo with its photo name, file name, description and order number.
 */
public interface PhotoSavedListener {
    void onSaved(PhotoItem photoItem, String photoName, String fileName, String description, int orderNumber);
}
