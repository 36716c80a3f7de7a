package com.pelrinix.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import com.pelrinix.vpn.core.EncryptionWrapper;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;
import com.pelrinix.vpn.core.TinyDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import accountservice.AccountService;

/** The host's part for tests and the start: the account service on loopback, and waiting on the app. */
public final class AppHost {
    public static AccountService service;

    /** Starts a fresh account-service stand-in and points the app's setting at it. */
    public static ICSOpenVPNApplication start() throws IOException {
        if (service != null)
            service.stop();
        service = new AccountService();
        service.start();
        ICSOpenVPNApplication app = (ICSOpenVPNApplication) RuntimeEnvironment.getApplication();
        app.service_url = service.url();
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
        if (dialog == null || dialog instanceof ProgressDialog)
            return null;
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps the view that shows this text, as a user does. */
    public static void tap(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }
}
