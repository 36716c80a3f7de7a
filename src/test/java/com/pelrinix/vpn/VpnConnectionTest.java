/*
 * Connects, disconnects and reconnects the VPN from the main screen, using the openvpn executable
 * AppHost installs and the bound OpenVPNService. A recorder listener logs every state and message
 * that VpnStatus hands out. The tests match the CONNECTED line to see which server, port and
 * protocol the daemon used. Because VpnStatus and ProfileManager hold static state, setUp resets
 * the profile singleton and tearDown stops any tunnel and removes the listeners. The last tests
 * cover start-up with no reachable service and config parsing errors.
 */
package com.pelrinix.vpn;

import static com.pelrinix.vpn.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrinix.vpn.activities.MainScreenActivity;
import com.pelrinix.vpn.activities.StartScreen;
import com.pelrinix.vpn.core.ConfigParser;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;
import com.pelrinix.vpn.core.ProfileManager;
import com.pelrinix.vpn.core.VpnStatus;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    ICSOpenVPNApplication app;
    MainScreenActivity screen;
    // "state,description" as VpnStatus hands them out
    final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * Appends "state,message" for each notification; the copy-on-write list lets the test read
     * while notifications are added.
     */
    final VpnStatus.StateListener recorder = (state, msg, resId, level) -> states.add(state + "," + msg);

    @Before
    public void setUp() throws Exception {
        app = start();
        freshProfileManager();
        // Adding the listener at once records the current state, so states is never empty when
        // tearDown reads its last entry.
        VpnStatus.addStateListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        // End the test's tunnel: its daemon must not outlive the test
        if (vpn.getManagement() != null) {
            vpn.getManagement().stopVPN();
            waitUntil(() -> states.get(states.size() - 1).equals("DISCONNECTED,"));
        }
        // The listener list in VpnStatus is static, so listeners left in it would get the next
        // test's states.
        VpnStatus.removeStateListener(recorder);
        if (screen != null)
            VpnStatus.removeStateListener(screen);
    }

    /**
     * Clears ProfileManager's static instance through reflection, so the next getInstance loads
     * profiles afresh instead of reusing the last test's.
     */
    static void freshProfileManager() throws Exception {
        Field instance = ProfileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void openAndConnect() throws Exception {
        service.addAccount("alice", "secret", 30);
        logIn("alice", "secret");
        screen = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        waitUntil(screen.findViewById(R.id.relativeLayout3)::isEnabled);
        // Tapping the power image starts LaunchVPN; launchVpn plays the user's consent and hands
        // the start to the service.
        screen.findViewById(R.id.imageView6).performClick();
        launchVpn();
        waitUntil(() -> status().equals("Connected"));
    }

    String status() {
        return ((TextView) screen.findViewById(R.id.textView10)).getText().toString();
    }

    /**
     * Reports which drawable resource the power image was created from, to tell on from off.
     */
    int button() {
        return shadowOf(((ImageView) screen.findViewById(R.id.imageView6)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Takes the first CONNECTED entry, so states is cleared before a reconnect to capture the new
     * one.
     */
    String connectedLine() {
        return states.stream().filter(s -> s.startsWith("CONNECTED,")).findFirst().orElse("");
    }

    @Test
    public void connectShowsConnected() throws Exception {
        openAndConnect();
        assertEquals(R.drawable.on_btn, button());
        // what the daemon read from the config the service wrote
        assertTrue(connectedLine(), connectedLine().matches("CONNECTED,SUCCESS,10\\.8\\.0\\.2,ov-us1\\.vpn\\.example,4[1-4]\\d\\d\\d,udp"));
        String log = new String(Files.readAllBytes(new File(app.getCacheDir(), "openvpn.log").toPath()));
        // The daemon's log shows that the saved credentials reached it.
        assertTrue(log, log.contains("Auth: username alice, password secret"));
    }

    @Test
    public void disconnectShowsDisconnected() throws Exception {
        openAndConnect();
        screen.findViewById(R.id.imageView6).performClick();
        disconnectVpn();
        waitUntil(() -> status().equals("Disconnected"));
        assertEquals(R.drawable.off_btn, button());
    }

    @Test
    public void changingServerOrProtocolReconnects() throws Exception {
        openAndConnect();
        states.clear();
        screen.findViewById(R.id.relativeLayout3).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Row 1 selects another server; the change starts a new launch, which launchVpn completes.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        launchVpn();
        waitUntil(() -> connectedLine().matches(".*,ov-de1\\.vpn\\.example,\\d+,udp"));

        states.clear();
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        launchVpn();
        waitUntil(() -> connectedLine().matches(".*,ov-de1\\.vpn\\.example,\\d+,tcp-client"));
        ShadowLooper.idleMainLooper();
        assertEquals("Connected", status());
        assertEquals(R.drawable.on_btn, button());
    }

    @Test
    public void offlineStartLaunchesStoredProfile() throws Exception {
        VpnProfile stored = new VpnProfile();
        ProfileManager pm = ProfileManager.getInstance(app);
        pm.addProfile(stored);
        pm.saveProfile(app, stored);
        pm.saveProfileList(app);
        // Forces the profile to be read back from what was just saved.
        freshProfileManager();

        // no service answers: nothing listens on port 1
        app.service_url = "http://127.0.0.1:1/Service.asmx";
        // The only other address is also dead, so start-up can reach no service at all.
        app.ary_service_url.add(app.service_url);
        StartScreen start = Robolectric.buildActivity(StartScreen.class).setup().get();
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent launched = shadowOf(start).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launched.getComponent().getClassName());
        // The stored profile's UUID is passed as the shortcut extra of the LaunchVPN intent.
        assertEquals(stored.getUUID().toString(), launched.getStringExtra("com.pelrinix.vpn.shortcutProfileUUID"));
    }

    @Test
    public void configParserRefusesBadConfigs() throws Exception {
        ConfigParser noRemote = new ConfigParser();
        // A config with no remote parses but fails when converted to a profile.
        noRemote.parseConfig(new StringReader("client\nproto udp\n"));
        assertThrows(ConfigParser.ConfigParseError.class, noRemote::convertProfile);
        assertThrows(ConfigParser.ConfigParseError.class,
                () -> new ConfigParser().parseConfig(new StringReader("remote a.example 1194\n<ca>\nMIIB\n")));
    }
}
