/*
 * Starts a tunnel for the profile whose UUID comes in the start intent. It writes the profile into
 * a config file in the cache directory, runs the bundled openvpn binary on it, and hands the
 * process to a new OpenVpnManagementThread. The current thread is held under the service's lock; a
 * new start tells the previous one to stop, and only the current one's state reports reach
 * VpnStatus. Binding with START_SERVICE returns a LocalBinder giving the service object.
 */
package com.pelrinix.vpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.pelrinix.vpn.LaunchVPN;
import com.pelrinix.vpn.VpnProfile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Runs the openvpn executable for a profile and keeps its management link.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "com.pelrinix.vpn.START_SERVICE";

    private final IBinder mBinder = new LocalBinder();
    private OpenVpnManagementThread mManagement;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Other actions go to VpnService's own onBind.
        if (START_SERVICE.equals(intent.getAction()))
            return mBinder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.getInstance(this).get(intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        try {
            // Created first, because its port has to be written into the config before openvpn
            // starts.
            OpenVpnManagementThread management = new OpenVpnManagementThread(this, profile);
            File conf = new File(getCacheDir(), "android.conf");
            try (Writer w = new FileWriter(conf)) {
                for (String directive : profile.mDirectives)
                    w.write(directive + "\n");
                w.write("remote " + profile.mServerName + " " + profile.mServerPort + "\n");
                w.write("proto " + (profile.mUseUdp ? "udp" : "tcp-client") + "\n");
                // management-client makes openvpn connect out to that port, and
                // management-query-passwords makes it ask for the login over the link.
                w.write("management 127.0.0.1 " + management.getPort() + "\nmanagement-client\nmanagement-query-passwords\n");
            }
            // The daemon's own log goes to openvpn.log next to the config
            ProcessBuilder pb = new ProcessBuilder(new File(getApplicationInfo().nativeLibraryDir, "libopenvpn.so").getPath(), "--config", conf.getPath());
            pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(getCacheDir(), "openvpn.log")));
            // Swapped before the new process starts, so updateState drops any later report from
            // the old thread.
            synchronized (this) {
                if (mManagement != null)
                    mManagement.stopVPN();
                mManagement = management;
            }
            management.start(pb.start());
            ProfileManager.setConnectedVpnProfile(this, profile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    public synchronized OpenVpnManagementThread getManagement() {
        return mManagement;
    }

    /** A tunnel that a newer one replaced no longer reports its state. */
    synchronized void updateState(OpenVpnManagementThread from, String state, String msg) {
        if (from == mManagement)
            VpnStatus.updateStateString(state, msg);
    }
}
