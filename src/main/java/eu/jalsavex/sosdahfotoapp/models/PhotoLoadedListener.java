package eu.jalsavex.sosdahfotoapp.models;

/**
 * Receives the PhotoItem passed to photoLoaded; it carries error, info and succeeded.
 */
public interface PhotoLoadedListener {
    void photoLoaded(PhotoItem photoItem);
}
