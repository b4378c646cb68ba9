package eu.jalsavex.sosdahfotoapp.models;

/**
 * Callback that asks its receiver to refresh.
 */
public interface RefreshListener {
    void onRefresh();
}
