/*
 * Starts a tunnel for the profile UUID passed in the launching intent, after the user has given
 * VPN consent. onCreate either opens the system consent screen or calls onActivityResult directly
 * with RESULT_OK. Both paths end in onActivityResult, which starts OpenVPNService with the UUID.
 */
package com.pelrinix.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.pelrinix.vpn.core.OpenVPNService;

/**
 * Starts the profile named by the intent's UUID extra, once the user allows the VPN.
 */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "com.pelrinix.vpn.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null)
            startActivityForResult(consent, START_VPN_PROFILE);
        else
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent start = new Intent(this, OpenVPNService.class);
            start.putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY));
            startService(start);
        }
        // Reached on refusal as well, so the activity closes whether or not the service was
        // started.
        finish();
    }
}
