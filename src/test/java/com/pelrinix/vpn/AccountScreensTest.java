/*
 * Drives the log-in, forgot-password and change-password screens against the local account
 * service. Each test types into fields, taps a button by its label and reads either the resulting
 * message dialog or the screen that gets started. Checks cover what is saved in TinyDB, the mails
 * the service records and the passwords it accepts afterwards. service.reply forces a given reply
 * body for one operation, so each screen can be shown refusing an answer it doesn't accept.
 */
package com.pelrinix.vpn;

import static com.pelrinix.vpn.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pelrinix.vpn.activities.ChangePasswordActivity;
import com.pelrinix.vpn.activities.ForgotPasswordActivity;
import com.pelrinix.vpn.activities.LogInActivity;
import com.pelrinix.vpn.activities.MainScreenActivity;
import com.pelrinix.vpn.core.EncryptionWrapper;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;
import com.pelrinix.vpn.core.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    ICSOpenVPNApplication app;

    @Before
    public void setUp() throws Exception {
        app = start();
        // Each test starts from a fresh service holding the single account alice/secret with 30
        // days.
        service.addAccount("alice", "secret", 30);
    }

    /** Taps the button, waits for the answer and gives its message. */
    static String answer(Activity screen, String button) throws InterruptedException {
        // Clearing the dialog record keeps a message from an earlier tap from being read as this
        // tap's answer.
        ShadowAlertDialog.reset();
        tap(screen, button);
        // lastMessage ignores progress dialogs, so the wait ends only on a real message or on a
        // started screen.
        waitUntil(() -> lastMessage() != null || shadowOf(screen).peekNextStartedActivity() != null);
        return lastMessage();
    }

    @Test
    public void logInSavesAccountAndOpensMainScreen() throws Exception {
        LogInActivity screen = Robolectric.buildActivity(LogInActivity.class).setup().get();
        type(screen, R.id.editText, "alice");
        type(screen, R.id.editText2, "secret");
        // A successful log-in shows no message; it only starts the main screen, which the next
        // line checks.
        assertNull(answer(screen, "Log in"));
        assertEquals(MainScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The credentials are stored encrypted, so they are decrypted before comparing.
        assertEquals("alice", EncryptionWrapper.decryptData(new TinyDB(app).getString("user_name_saved")));
        assertEquals("secret", EncryptionWrapper.decryptData(new TinyDB(app).getString("password_saved")));
    }

    @Test
    public void logInRefusedOrUnanswered() throws Exception {
        LogInActivity screen = Robolectric.buildActivity(LogInActivity.class).setup().get();
        type(screen, R.id.editText, "alice");
        type(screen, R.id.editText2, "wrong");
        assertEquals("Account is not valid.", answer(screen, "Log in"));
        // Forces this reply body for IsAccountValid; the screen still treats it as a refusal.
        service.reply("IsAccountValid", "<Account>alice</Account>");
        assertEquals("Account is not valid.", answer(screen, "Log in"));
        // Nothing listens on port 1, so the call fails outright and the screen reports a failed
        // call instead of an invalid account.
        app.service_url = "http://127.0.0.1:1/Services/Service.asmx";
        assertEquals("Soap call failed.", answer(screen, "Log in"));
        // None of the three refusals saved a user name.
        assertNull(new TinyDB(app).getString("user_name_saved"));
    }

    @Test
    public void forgotPasswordMailsKnownUserOnly() throws Exception {
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(screen, R.id.editText, "nobody");
        assertEquals("Operation Failed.", answer(screen, "Send password"));
        type(screen, R.id.editText, "alice");
        assertEquals("Please check your email to retrieve your password.", answer(screen, "Send password"));
        // Exactly one mail, and only for the known user; the failed attempt for nobody sent none.
        assertEquals(1, service.sentMails().size());
        assertTrue(service.sentMails().get(0).contains("alice"));
        service.reply("ForgotPassword", "<Mail>alice</Mail>");
        assertEquals("Operation Failed.", answer(screen, "Send password"));
    }

    /**
     * Sets the app's current login to alice/secret, which is what makes "secret" the right
     * original password on this screen.
     */
    ChangePasswordActivity changePassword(String original, String fresh, String confirm) {
        app.user_name = EncryptionWrapper.encryptData("alice");
        app.password = EncryptionWrapper.encryptData("secret");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(screen, R.id.editText, original);
        type(screen, R.id.editText2, fresh);
        type(screen, R.id.editText3, confirm);
        return screen;
    }

    @Test
    public void changePasswordSavesTheNewOne() throws Exception {
        ChangePasswordActivity screen = changePassword("secret", "better", "better");
        assertEquals("Password has been changed successfully.", answer(screen, "Change password"));
        assertEquals("better", EncryptionWrapper.decryptData(new TinyDB(app).getString("password_saved")));
        // The service itself now accepts the new password, not only the local copy.
        assertTrue(service.isAccountValid("alice", "better"));
    }

    @Test
    public void changePasswordChecksConfirmAndOriginalFirst() throws Exception {
        // The mismatch is reported even though the original is correct, so the confirm check comes
        // first.
        assertEquals("New password and confirm password don't match.",
                answer(changePassword("secret", "better", "other"), "Change password"));
        assertEquals("Original password is wrong.",
                answer(changePassword("guess", "better", "better"), "Change password"));
        service.reply("ChangePassword", "<Password>better</Password>");
        assertEquals("Changing Password has been failed.",
                answer(changePassword("secret", "better", "better"), "Change password"));
        // After a refused change, the old password still works on the service.
        assertTrue(service.isAccountValid("alice", "secret"));
    }
}
