/*
 * Runs the app's launcher screen. On start-up it checks the network, picks a working service
 * address, refreshes the saved address list and logs in any saved user. Tests set up a dead first
 * address, wrong saved credentials or no network, then watch which screen starts or which message
 * shows. The last test taps each start button and checks the screen it opens.
 */
package com.pelrinix.vpn;

import static com.pelrinix.vpn.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelrinix.vpn.activities.AboutActivity;
import com.pelrinix.vpn.activities.LogInActivity;
import com.pelrinix.vpn.activities.MainScreenActivity;
import com.pelrinix.vpn.activities.SignUpActivity;
import com.pelrinix.vpn.activities.StartScreen;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;
import com.pelrinix.vpn.core.TinyDB;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    ICSOpenVPNApplication app;
    ShadowApplication host;

    @Before
    public void setUp() throws Exception {
        app = start();
        host = shadowOf(app);
    }

    /**
     * Building from the launcher intent starts the screen the way the system launcher does.
     */
    StartScreen launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(StartScreen.class, launcher).setup().get();
    }

    @Test
    public void startUpSkipsDeadServiceAndLogsInSavedUser() throws Exception {
        service.addAccount("alice", "secret", 30);
        logIn("alice", "secret");
        // Nothing listens on port 1, so this address must be passed over for the one in
        // ary_service_url.
        String dead = "http://127.0.0.1:1/Services/Service.asmx";
        app.service_url = dead;
        app.ary_service_url = new ArrayList<String>(Arrays.asList(service.url()));
        TinyDB tb = new TinyDB(app);
        // An old checksum makes the fresh list differ, so start-up must record a change and save
        // the new list.
        tb.putString("checksum", "an older list");

        StartScreen screen = launch();
        waitUntil(() -> host.peekNextStartedActivity() != null);

        assertEquals(MainScreenActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The live address replaced the dead one, and the saved list now holds just that address.
        assertEquals(service.url(), app.service_url);
        assertEquals(Arrays.asList(service.url()), tb.getList("ary_service_url"));
        assertTrue(app.checksum_changed);
        assertNotEquals("an older list", tb.getString("checksum"));
    }

    @Test
    public void startUpRefusesInvalidSavedAccountAndMissingNetwork() throws Exception {
        service.addAccount("alice", "secret", 30);
        // The saved password doesn't match the service, so start-up stops with a message.
        logIn("alice", "not the password");
        launch();
        waitUntil(() -> lastMessage() != null);
        assertEquals("Account is not valid.", lastMessage());
        // No screen was started after the refusal.
        assertNull(host.getNextStartedActivity());

        // With no active network, the check fails right after launch, so the message is read
        // without waiting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals("This software needs internet connection which is not present.", lastMessage());
    }

    @Test
    public void startButtonsOpenTheirScreens() {
        StartScreen screen = launch();
        String[][] buttons = {{"Log in", LogInActivity.class.getName()},
                {"Sign up", SignUpActivity.class.getName()}, {"About", AboutActivity.class.getName()}};
        // Each tap's intent is taken off the queue, so the next button's check reads its own
        // intent.
        for (String[] button : buttons) {
            tap(screen, button[0]);
            assertEquals(button[1], host.getNextStartedActivity().getComponent().getClassName());
        }
    }
}
