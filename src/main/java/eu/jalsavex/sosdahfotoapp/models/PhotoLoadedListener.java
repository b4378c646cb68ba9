package eu.jalsavex.sosdahfotoapp.models;

/**
 * Receives the PhotoItem passed to onLoaded; it carries name, info, selection.
 */
public interface PhotoLoadedListener {
    void onLoaded(PhotoItem photoItem);
}
