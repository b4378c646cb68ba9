package eu.jalsavex.sosdahfotoapp.models;

import android.view.View;

/**
 * Callback that receives the caseKey of a tapped case row.
 */
public interface ItemClickListener {
    void onItemClick(View view, String caseKey);
}
