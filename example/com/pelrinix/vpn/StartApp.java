package com.pelrinix.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.pelrinix.vpn.activities.StartScreen;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: Robolectric hosts the app, the stand-ins run on this machine, and the app starts from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ICSOpenVPNApplication app = AppHost.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so StartScreen's start-up
        // chain begins during this call.
        StartScreen screen = Robolectric.buildActivity(StartScreen.class, launcher).setup().get();

        // The start-up chain has run when no loading dialog has shown for half a second.
        int[] quiet = {0};
        AppHost.waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing ProgressDialog resets the count, so a loading dialog that comes back
            // between polls restarts the quiet period.
            quiet[0] = dialog instanceof ProgressDialog && dialog.isShowing() ? 0 : quiet[0] + 1;
            return quiet[0] > 50;
        });
        // Null when the chain stayed on StartScreen and started no other activity.
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("Screen reached: " + (next == null ? screen.getLocalClassName() : next.getComponent().getShortClassName()));
        System.out.println("Service URL: " + app.service_url);
        System.out.println("Message shown: " + AppHost.lastMessage());
        AppHost.service.stop();
    }
}
