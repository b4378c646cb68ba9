package eu.jalsavex.sosdahfotoapp.models;

/**
 * Receives the index of the page reported as selected by its caller.
 */
public interface PageSelectedListener {
    void onPageSelected(int index);
}
