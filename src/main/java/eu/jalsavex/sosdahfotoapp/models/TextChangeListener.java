package eu.jalsavex.sosdahfotoapp.models;

/**
 * Receives every text change forwarded by ClearableEditText.
 */
public interface TextChangeListener {
    void onTextChanged(CharSequence charSequence, int start, int before, int count);
}
