/*
 * Drives the intro activity as the app's launcher. Each missing setup step is started for a
 * result; the test marks that step done in Settings or the account manager, hands a result back
 * through the Robolectric shadow, and checks which screen comes next. Shared content and app
 * actions must reach MainActivity with the launch action kept, and shared text must arrive there
 * as a file stream.
 */
package com.soldetra.syncapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.ui.MainActivity;
import com.soldetra.syncapp.ui.dvr.DVRClipFragment;
import com.soldetra.syncapp.ui.gallery.GalleryFragment;
import com.soldetra.syncapp.ui.intro.IntroActivity;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.setup.SetupActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class LaunchRoutingTest extends AppTestBase {

    @Test
    public void launcherRoutesThroughEachMissingStepToTheMainScreen() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        click(intro.findViewById(R.id.welcome_get_started_button));
        IntentForResult login = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // Each step's state is changed before its RESULT_OK is delivered, since the test expects
        // the intro to choose the next screen when the result arrives.
        signIn(newUser(false, false).email);
        shadowOf(intro).receiveResult(login.intent, Activity.RESULT_OK, null);
        IntentForResult setup = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), setup.intent.getComponent().getClassName());

        Settings.get().setHasBeenProvisioned(true);
        shadowOf(intro).receiveResult(setup.intent, Activity.RESULT_OK, null);
        IntentForResult config = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(InitialConfigActivity.class.getName(), config.intent.getComponent().getClassName());

        Settings.get().setDeviceConfigured(true);
        shadowOf(intro).receiveResult(config.intent, Activity.RESULT_OK, null);
        // The last step is a plain start, not one for a result, and the intro then finishes
        // itself.
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void leavingASetupStepEndsTheLauncher() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        click(intro.findViewById(R.id.welcome_get_started_button));
        IntentForResult login = shadowOf(intro).getNextStartedActivityForResult();
        // A cancelled login must finish the intro; the null check below shows no further step was
        // started.
        shadowOf(intro).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivityForResult());
    }

    @Test
    public void aShareIsCarriedToTheMainScreenAsAStream() throws Exception {
        signedInUser(false);
        Uri photo = Uri.parse("content://media/external/images/media/5");
        // A stream extra passes through unchanged: the same Uri comes out on the forwarded intent.
        assertEquals(photo, carried(share().putExtra(Intent.EXTRA_STREAM, photo)).getParcelableExtra(Intent.EXTRA_STREAM));

        String text = "shared note " + System.nanoTime();
        // Plain shared text is written to a .txt file whose path becomes the stream, and reading
        // that file back must give the exact text.
        Uri textFile = carried(share().putExtra(Intent.EXTRA_TEXT, text)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(textFile.getPath().endsWith(".txt"));
        assertEquals(text, new String(Files.readAllBytes(Paths.get(textFile.getPath()))));

        // When HTML text is also present, the file holds the HTML rather than the plain text.
        Uri htmlFile = carried(share().putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_HTML_TEXT, "<b>" + text + "</b>"))
                .getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("<b>" + text + "</b>", new String(Files.readAllBytes(Paths.get(htmlFile.getPath()))));

        // A send with neither a stream nor text is rejected with a toast, and no screen is
        // started.
        IntroActivity empty = Robolectric.buildActivity(IntroActivity.class, share()).setup().get();
        assertEquals(empty.getString(R.string.invalid_share_data), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void uploadsAndDvrClipsActionsOpenThoseScreens() {
        signedInUser(true);
        // A remembered last screen is set first, so the fragment shown must be chosen by the
        // action.
        Settings.get().setLastScreenIndex(1);
        // Each action goes through the intro first, and the intent it forwards is used to build
        // MainActivity.
        MainActivity photos = Robolectric.buildActivity(MainActivity.class, carried(new Intent("com.soldetra.syncapp.SHOW_UPLOADS"))).setup().get();
        assertTrue(photos.getSupportFragmentManager().findFragmentById(R.id.list_container) instanceof GalleryFragment);

        MainActivity clips = Robolectric.buildActivity(MainActivity.class, carried(new Intent("com.soldetra.syncapp.SHOW_DVR_CLIPS"))).setup().get();
        assertTrue(clips.getSupportFragmentManager().findFragmentById(R.id.list_container) instanceof DVRClipFragment);
    }

    private static Intent share() {
        return new Intent(Intent.ACTION_SEND).setType("*/*");
    }

    // Launches the intro with the intent and returns what it starts MainActivity with.
    private static Intent carried(Intent launch) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        // The intro must start MainActivity and keep the launch action on the forwarded intent;
        // the share and action checks depend on both.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(launch.getAction(), next.getAction());
        return next;
    }

    private static void signIn(String email) {
        // Authenticates against the stub server, blocks for the first emitted token and saves it,
        // so an account exists without going through the login screen.
        SMAccountManager.get().saveAuthToken(SMAccountManager.get().authenticateUser(email, PASSWORD).toBlocking().first());
    }

    // Clicks, then runs the main looper: it handles the click's posts and enables the click debouncer again.
    private static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
