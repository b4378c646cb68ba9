/*
 * Sets up the verification screen: its layout, and a toolbar used as the action bar with a title
 * from resources.
 */
package eu.jalsavex.sosdahfotoapp.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eu.jalsavex.sosdahfotoapp.R;

public class VerifyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_verify));
        }
    }

    /*
     * Capture the back key and finish the activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so the superclass handling doesn't also run; any
        // other key goes to super.onKeyUp.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                finish();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }
}
