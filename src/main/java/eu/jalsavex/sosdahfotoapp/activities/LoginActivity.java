/*
 * Shows the login layout with its toolbar as the action bar and handles the back key itself, so
 * leaving can lead to VerifyActivity.
 */
package eu.jalsavex.sosdahfotoapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import b.a.a.e;
import b.a.a.f;
import b.a.a.i;
import b.a.a.j;

import eu.jalsavex.sosdahfotoapp.R;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_login );

        Toolbar myToolbar = findViewById( R.id.toolbar );

        setSupportActionBar(myToolbar);

        e _inAppUpdate = e.g( this.getApplicationContext());
        _inAppUpdate.k( i.DA );
        _inAppUpdate.l( f.OPTION );
        _inAppUpdate.m( f.OPTION );
        _inAppUpdate.n( f.OPTION );
        _inAppUpdate.o( f.OPTION );
        _inAppUpdate.b( this, j.IMMEDIATELY, "https://updates.example/version.json");

    }

    /**
     * On back, if the login fragment reports isResumeAfterLogin, this activity finishes and
     * VerifyActivity starts in a new task with the old task cleared, so back cannot return to
     * earlier screens. Otherwise it only finishes. The key is consumed either way, and other keys
     * keep the default handling.
     */
    @Override
    public boolean onKeyUp(int code, KeyEvent e) {
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                LoginActivityFragment frag = (LoginActivityFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);

                if (frag != null && frag.isResumeAfterLogin()){

                    finish();

                    Intent intent = new Intent(this, VerifyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    finish();
                }
                return true;
        }
        return super.onKeyUp(code, e);
    }
}
