package eu.jalsavex.sosdahfotoapp.models;

/**
 * Receives a status flag together with uri, thumbnailUri and url strings.
 */
public interface ResultCallback {
    void onResult(boolean status, String uri, String thumbnailUri, String url);
}
