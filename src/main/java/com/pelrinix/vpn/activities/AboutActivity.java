/*
 * Shows the about screen with the build's version name and closes when back is tapped.
 */
package com.pelrinix.vpn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrinix.vpn.BuildConfig;
import com.pelrinix.vpn.R;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView lbl_version = findViewById(R.id.textView2);
        // Set in code, so it replaces whatever text the layout gives this view.
        lbl_version.setText("Version " + BuildConfig.VERSION_NAME);
    }

    public void backTapped(View v) {
        finish();
    }
}
