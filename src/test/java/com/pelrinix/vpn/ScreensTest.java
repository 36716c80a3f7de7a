/*
 * Covers the start, about, sign-up and purchase screens, and walks from one screen to the next
 * through the intents they start. PlayBilling is reset to unpaid before each test, so only tests
 * that set it paid can complete a Google Play purchase. The buy helper goes from a 10-day main
 * screen through the payment dialog and PurchaseActivity. It then resumes the main screen so the
 * remaining days are loaded again. shown checks every dialog shown so far, because a later dialog
 * can replace the one to be checked.
 */
package com.pelrinix.vpn;

import static com.pelrinix.vpn.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinix.vpn.activities.*;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import playbilling.PlayBilling;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    ICSOpenVPNApplication app;

    @Before
    public void setUp() throws Exception {
        app = start();
        PlayBilling.setPaid(false);
    }

    <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String days(Activity main) {
        return ((TextView) main.findViewById(R.id.textView9)).getText().toString();
    }

    /**
     * Scans every dialog shown so far, not only the latest, so a confirmation stays found after
     * another dialog opens.
     */
    static boolean shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                return true;
        return false;
    }

    @Test
    public void aboutFromStartScreenShowsVersion() {
        StartScreen startScreen = Robolectric.buildActivity(StartScreen.class).setup().get();
        tap(startScreen, "About");
        AboutActivity about = next(startScreen, AboutActivity.class);
        assertEquals("Version 1.2.1", ((TextView) about.findViewById(R.id.textView2)).getText().toString());
        tap(about, "Back");
        assertTrue(about.isFinishing());
    }

    SignUpActivity signUp(String user, String password, String confirm) {
        SignUpActivity screen = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(screen, R.id.editText, user);
        type(screen, R.id.editText2, password);
        type(screen, R.id.editText3, confirm);
        tap(screen, "Sign up");
        return screen;
    }

    @Test
    public void signUpThenLogInReachesMainScreen() throws Exception {
        SignUpActivity screen = signUp("dave", "pass1", "pass1");
        // Sign-up runs in the background, so the test waits for the confirmation before pressing
        // OK.
        waitUntil(() -> "Your account has been created.".equals(lastMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        type(login, R.id.editText, "dave");
        type(login, R.id.editText2, "pass1");
        tap(login, "Log in");
        // Log-in is asynchronous as well; the wait ends once a screen is started.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainScreenActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpConfirmMismatchMakesNoCall() throws Exception {
        SignUpActivity screen = signUp("erin", "pass1", "pass2");
        // The mismatch message appears right after the tap, with no waiting.
        assertEquals("New password and confirm password don't match.", lastMessage());
        // Only the message dialog was shown and no loading dialog, so no service call was made.
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // no loading: no call
        assertFalse(screen.isFinishing());
        // The name is still free.
        signUp("erin", "pass1", "pass1");
        waitUntil(() -> "Your account has been created.".equals(lastMessage()));
    }

    // Buys through the gateway row from a main screen, then resumes it.
    ActivityController<MainScreenActivity> buy(int row) throws Exception {
        service.addAccount("alice", "secret", 10);
        logIn("alice", "secret");
        ActivityController<MainScreenActivity> main = Robolectric.buildActivity(MainScreenActivity.class).setup();
        // The picker is enabled only once the account has loaded, so the 10-day check below reads
        // final text.
        waitUntil(main.get().findViewById(R.id.relativeLayout3)::isEnabled);
        assertEquals("10 days", days(main.get()));
        tap(main.get(), "Purchase");
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(null, row, 0);
        PurchaseActivity purchase = next(main.get(), PurchaseActivity.class);
        tap(purchase, "Buy");
        waitUntil(purchase::isFinishing);
        main.pause().resume();
        return main;
    }

    @Test
    public void googlePlayPurchaseAddsThirtyDays() throws Exception {
        PlayBilling.setPaid(true);
        ActivityController<MainScreenActivity> main = buy(0);
        assertTrue(shown("Thank you! Your item purchase has been verified."));
        // 10 days plus the 30 bought gives 40, both on screen and in the service.
        waitUntil(() -> days(main.get()).equals("40 days"));
        assertEquals(40, service.remainingDays("alice"));
    }

    @Test
    public void payPalPurchaseSendsInvoice() throws Exception {
        buy(1);
        assertTrue(shown("Thank you! We've sent an invoice to your email, please check your email."));
        // The invoice is one mail addressed for alice; the days stay unchanged until payment.
        assertEquals(1, service.sentMails().size());
        assertTrue(service.sentMails().get(0).contains("alice"));
    }

    @Test
    public void googlePlayUnpaidChangesNothing() {
        service.addAccount("alice", "secret", 10);
        // Position 0 is the Google Play method, chosen here directly without going through the
        // main screen.
        app.selectedPaymentMethod = 0;
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        tap(purchase, "Buy");
        assertEquals("The purchase has not been paid.", lastMessage());
        assertFalse(purchase.isFinishing());
        // An unpaid purchase doesn't ask the main screen to refresh, and the service still holds
        // 10 days.
        assertFalse(app.need_refresh_remaining_days);
        assertEquals(10, service.remainingDays("alice"));
    }
}
