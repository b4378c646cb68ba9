package eu.jalsavex.sosdahfotoapp.models;

/**
 * Receives the PhotoItem passed to photoLoaded; it carries name, info, selection.
 */
public interface PhotoLoadedListener {
    void photoLoaded(PhotoItem photoItem);
}
