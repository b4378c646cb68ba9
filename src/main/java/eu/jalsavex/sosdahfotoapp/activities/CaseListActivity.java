/*
 * Sets the case list layout and makes its toolbar the action bar; the list's behaviour lives in
 * the layout's fragment, which the tests find under R.id.fragment.
 */
package eu.jalsavex.sosdahfotoapp.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eu.jalsavex.sosdahfotoapp.R;

/**
 * Hosts the case list.
 */
public class CaseListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_case_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
    }
}
