/*
 * Binds to OpenVPNService with the START_SERVICE action, the only action for which the service
 * returns its LocalBinder. Once connected, it clears the saved connected profile, asks the
 * management link to stop the daemon, and finishes. The binding is released in onDestroy, which
 * runs after that finish.
 */
package com.pelrinix.vpn.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.pelrinix.vpn.core.OpenVPNService;
import com.pelrinix.vpn.core.ProfileManager;

/**
 * Stops the running tunnel and closes.
 */
public class DisconnectVPN extends Activity {
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService vpnService = ((OpenVPNService.LocalBinder) service).getService();
            ProfileManager.setConnectedVpnProfileDisconnected(DisconnectVPN.this);
            // No management link exists until a profile has been started, so with nothing running
            // only the saved connected state is cleared.
            if (vpnService.getManagement() != null)
                vpnService.getManagement().stopVPN();
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mConnection);
    }
}
