/*
 * Exercises the main screen after a saved log-in: account name and remaining days, the server
 * picker, the protocol spinner and log-out. The open helper registers an account, saves its login
 * and waits until the server picker is enabled. Tests treat that enabled state as the sign that
 * the account and server list have loaded. Saved choices are read back from TinyDB to show that
 * the screen persists them.
 */
package com.pelrinix.vpn;

import static com.pelrinix.vpn.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrinix.vpn.activities.MainScreenActivity;
import com.pelrinix.vpn.activities.StartScreen;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;
import com.pelrinix.vpn.core.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    ICSOpenVPNApplication app;
    TinyDB tb;

    @Before
    public void setUp() throws Exception {
        app = start();
        tb = new TinyDB(app);
    }

    /**
     * Several calls in one test each build a new screen for another user; the service keeps all
     * the accounts added.
     */
    ActivityController<MainScreenActivity> open(String user, int days) throws InterruptedException {
        service.addAccount(user, "secret", days);
        logIn(user, "secret");
        ActivityController<MainScreenActivity> controller = Robolectric.buildActivity(MainScreenActivity.class).setup();
        View picker = controller.get().findViewById(R.id.relativeLayout3);
        // The picker becomes enabled only after loading, so waiting on it avoids reading
        // half-filled views.
        waitUntil(picker::isEnabled);
        return controller;
    }

    static String text(MainScreenActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenNeedsLogIn() {
        MainScreenActivity screen = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // With no saved login the screen shows this at once, without any service call.
        assertEquals("You have to log in first.", lastMessage());
        // Pressing OK finishes the screen, after the main looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void accountStateShowsNameAndRemainingDays() throws Exception {
        MainScreenActivity screen = open("alice", 30).get();
        TextView days = screen.findViewById(R.id.textView9);
        assertEquals("alice", text(screen, R.id.textView6));
        assertEquals("30 days", days.getText().toString());
        // 30 days is shown in black and 7 days, below, in red.
        assertEquals(Color.BLACK, days.getCurrentTextColor());
        // textView7 stays hidden for an active account; with 0 days it is shown and linearExpire
        // is hidden instead.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textView7).getVisibility());

        days = open("bob", 7).get().findViewById(R.id.textView9);
        assertEquals("7 days", days.getText().toString());
        assertEquals(Color.RED, days.getCurrentTextColor());

        service.addAccount("carol", "secret", 0);
        logIn("carol", "secret");
        MainScreenActivity expired = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        waitUntil(() -> expired.findViewById(R.id.textView7).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, expired.findViewById(R.id.linearExpire).getVisibility());
    }

    @Test
    public void serverListFillsPickerOnceAndSavesThePick() throws Exception {
        ActivityController<MainScreenActivity> controller = open("alice", 30);
        MainScreenActivity screen = controller.get();
        // After loading, the first server is both saved and shown on the picker.
        String first = tb.getString("server_name_saved");
        assertEquals(first, text(screen, R.id.textView27));
        assertNotNull(tb.getString("host_name_saved"));

        // A refresh (as after a purchase) loads the list again; it must not be listed twice.
        View picker = screen.findViewById(R.id.relativeLayout3);
        // Disabling the picker by hand lets the wait below notice when the reload has finished.
        picker.setEnabled(false);
        // This flag makes the resume reload the account and server list, as happens after a
        // purchase.
        app.need_refresh_remaining_days = true;
        controller.pause().resume();
        waitUntil(picker::isEnabled);

        picker.performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Three rows after two loads shows that the list was replaced, not appended to.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        String second = ((TextView) row.findViewById(R.id.name)).getText().toString();
        // Picking row 1 must change the shown and saved server, and close the picker dialog.
        list.performItemClick(row, 1, 0);
        assertNotEquals(first, second);
        assertEquals(second, text(screen, R.id.textView27));
        assertEquals(second, tb.getString("server_name_saved"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void protocolChoiceIsKept() throws Exception {
        MainScreenActivity screen = open("alice", 30).get();
        // UDP is the default; spinner position 1 turns it off, and tapping the view labelled
        // Protocol turns it back on.
        assertTrue(tb.getBoolean("is_protocol_udp"));
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertFalse(tb.getBoolean("is_protocol_udp"));
        tap(screen, "Protocol");
        assertTrue(tb.getBoolean("is_protocol_udp"));
    }

    @Test
    public void logOutClearsSavedLogIn() throws Exception {
        MainScreenActivity screen = open("alice", 30).get();
        tap(screen, "Log out");
        assertEquals(StartScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Log-out leaves empty strings rather than removing the keys.
        assertEquals("", tb.getString("user_name_saved"));
        assertEquals("", tb.getString("password_saved"));
    }
}
