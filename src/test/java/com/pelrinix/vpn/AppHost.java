package com.pelrinix.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pelrinix.vpn.activities.DisconnectVPN;
import com.pelrinix.vpn.core.EncryptionWrapper;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;
import com.pelrinix.vpn.core.OpenVPNService;
import com.pelrinix.vpn.core.TinyDB;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import accountservice.AccountService;

/** The host's part for tests and the start: the account service on loopback, and waiting on the app. */
public final class AppHost {
    public static AccountService service;

    /** Starts a fresh account-service stand-in, points the app's setting at it and installs the VPN host. */
    public static ICSOpenVPNApplication start() throws IOException {
        // Stop the previous test's service so every test starts from an empty account list.
        if (service != null)
            service.stop();
        service = new AccountService();
        service.start();
        ICSOpenVPNApplication app = (ICSOpenVPNApplication) RuntimeEnvironment.getApplication();
        // Tests that need a failing call overwrite service_url afterwards.
        app.service_url = service.url();
        installOpenVpn();
        return app;
    }

    /** Saves a login as LogInActivity does after the service accepts it. */
    public static void logIn(String user, String password) {
        TinyDB tb = new TinyDB(RuntimeEnvironment.getApplication());
        tb.putString("user_name_saved", EncryptionWrapper.encryptData(user));
        tb.putString("password_saved", EncryptionWrapper.encryptData(password));
    }

    /** Lets background work and the main looper run until done holds. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The wait is capped at 15 s and polls every 10 ms. Each round idles the main looper so
        // callbacks posted by background work actually run.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The message of the latest message dialog, or null. */
    public static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog. It is skipped so a loading dialog is never read
        // as the answer.
        if (dialog == null || dialog instanceof ProgressDialog)
            return null;
        return shadowOf(dialog).getMessage().toString();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the view that shows this text, as a user does. */
    public static void tap(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Matching ignores case and accepts any text that contains the search text. The first view
        // found wins, and a missing view throws IndexOutOfBoundsException.
        views.get(0).performClick();
    }

    // ---- VPN: the openvpn stand-in, and the system's part for LaunchVPN, OpenVPNService, DisconnectVPN ----
    public static OpenVPNService vpn;

    /** Puts the openvpn stand-in where Android keeps the app's native code and lets the app bind OpenVPNService. */
    public static void installOpenVpn() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File exe = new File(app.getDataDir(), "lib/libopenvpn.so");
        exe.getParentFile().mkdirs();
        // Without REPLACE, Files.copy throws if the file already exists, so this expects a data
        // directory that does not contain it yet.
        Files.copy(Paths.get("stubs/openvpn/openvpn"), exe.toPath());
        exe.setExecutable(true);
        // The service looks for the executable among the app's native code, so that directory is
        // pointed at the copy.
        app.getApplicationInfo().nativeLibraryDir = exe.getParent();
        vpn = Robolectric.buildService(OpenVPNService.class).create().get();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // The app's bind gets the binder of `vpn`, so the app and the tests drive one and the same
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), vpn.onBind(bind));
    }

    /** Runs the LaunchVPN the app started: the user allows the VPN, then OpenVPNService gets the start. */
    public static void launchVpn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices(); // the app's binds are recorded there too
        LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Answers the VPN permission request with RESULT_OK, as if the user allowed it.
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK, null);
        vpn.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    /** Runs the DisconnectVPN the app started. */
    public static void disconnectVpn() {
        Robolectric.buildActivity(DisconnectVPN.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Lets the work that DisconnectVPN posts run before the test checks the result.
        ShadowLooper.idleMainLooper();
    }
}
