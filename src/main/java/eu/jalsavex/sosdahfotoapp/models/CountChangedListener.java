/*
 * Callback that receives a new count when it changes.
 */
package eu.jalsavex.sosdahfotoapp.models;

public interface CountChangedListener {
    void onCountChanged(int count);
}
