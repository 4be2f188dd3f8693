/*
 * Exercises the login screen against the stub server: good credentials finish it with RESULT_OK,
 * store the token and email and log a login event; the button enables only for a valid email and a
 * non-empty password; a refused login shows the server's message; the forgot-password button and
 * terms link open the browser. It also checks that a user who logs out and back in gets the device
 * name back, and that signing in again keeps queued uploads. The signIn helper only fills both
 * fields and clicks, leaving each test to wait for the outcome it expects.
 */
package com.soldetra.syncapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.upload.UploadQueue;
import com.soldetra.syncapp.stubserver.StubServer;
import com.soldetra.syncapp.ui.intro.IntroActivity;
import com.soldetra.syncapp.ui.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    @Test
    public void goodCredentialsSignInAndStoreTheToken() {
        StubServer.User user = newUser(false, false);
        LoginActivity login = signIn(user.email, PASSWORD);

        // The login completes asynchronously, so the checks wait until the activity is finishing.
        waitFor("the login to finish", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(SMAccountManager.get().hasAccount());
        assertEquals(user.email, Settings.get().getUserEmail());
        waitFor("the login event", () -> stub.provisionLog().stream()
                .anyMatch(e -> e.contains("\"login\"") && e.contains(user.email)));
    }

    @Test
    public void theButtonWaitsForAValidEmailAndAPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.login_email_entry);
        EditText password = login.findViewById(R.id.login_password_entry);
        Button button = login.findViewById(R.id.login_button);

        email.setText("not-an-email");
        password.setText(PASSWORD);
        assertFalse(button.isEnabled());
        // Index 2 of getCompoundDrawables is the right-hand drawable; an invalid email shows the
        // cross icon there.
        assertEquals(R.drawable.icon_sm_x_r, shadowOf(email.getCompoundDrawables()[2]).getCreatedFromResId());

        email.setText("someone@example.com");
        assertTrue(button.isEnabled());
        assertEquals(R.drawable.icon_sm_check_gr, shadowOf(email.getCompoundDrawables()[2]).getCreatedFromResId());

        // Clearing the password disables the button again even though the email is still valid.
        password.setText("");
        assertFalse(button.isEnabled());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        LoginActivity login = signIn(newUser(false, false).email, "wrong-" + PASSWORD);
        EditText password = login.findViewById(R.id.login_password_entry);

        // The refusal arrives asynchronously, so the test polls until the password field carries
        // an error.
        waitFor("the refusal", () -> password.getError() != null);
        assertEquals("Incorrect email or password", password.getError().toString());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertFalse(login.isFinishing());
        assertFalse(SMAccountManager.get().hasAccount());
    }

    @Test
    public void forgotPasswordAndTermsOpenTheBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.login_forgot_password_button));
        assertBrowser(login, R.string.login_forgot_url);

        TextView terms = login.findViewById(R.id.login_view_terms);
        Spanned text = (Spanned) terms.getText();
        // The first clickable span must cover exactly the login_terms_end string, so only that
        // part of the sentence is the link.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(login.getString(R.string.login_terms_end),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // The span is invoked directly, the same call a tap on the linked text makes.
        links[0].onClick(terms);
        assertBrowser(login, R.string.login_terms_url);
    }

    @Test
    public void aReturningUserGetsTheDeviceNameBack() {
        StubServer.User user = signedInUser(false);
        String deviceName = "Kitchen phone " + System.nanoTime();
        Settings.get().setAndroidDeviceName(deviceName);
        // Any started activity can host the logout; the relaunch is then read from that activity's
        // shadow.
        Activity host = Robolectric.buildActivity(LearnMoreActivity.class).setup().get();
        SMAccountManager.get().logout(host);
        waitFor("the relaunch", () -> relaunched(host));
        assertNull(Settings.get().getAndroidDeviceName());

        LoginActivity login = signIn(user.email, PASSWORD);
        waitFor("the login to finish", login::isFinishing);
        // Signing back in as the same user restores the name that logout cleared.
        assertEquals(deviceName, Settings.get().getAndroidDeviceName());

        // signing in again, as after an expired session, keeps the uploads still to do
        UploadQueue queue = new UploadQueue(SyncApplication.getContext());
        queue.add(7L);
        LoginActivity again = signIn(user.email, PASSWORD);
        waitFor("the second login to finish", again::isFinishing);
        assertEquals(1, queue.size());
    }

    private static LoginActivity signIn(String email, String password) {
        // A fresh activity is built on each call, so a second sign-in runs on a new screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_entry)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_entry)).setText(password);
        click(login.findViewById(R.id.login_button));
        return login;
    }

    private static boolean relaunched(Activity activity) {
        // getNextStartedActivity removes each intent it returns, so this drains the queue and
        // answers true at the first intro launch; intents after that one stay queued.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(IntroActivity.class.getName())) return true;
        }
        return false;
    }

    private static void assertBrowser(Activity activity, int url) {
        // Takes the next started intent, so each check consumes exactly one browser launch.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(url), browser.getDataString());
    }

    // Clicks, then runs the main looper: it handles the click's posts and enables the click debouncer again.
    private static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
