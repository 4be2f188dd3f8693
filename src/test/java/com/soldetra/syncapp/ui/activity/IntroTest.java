/*
 * Checks the intro screen on a first start: it shows its welcome text, reports a first-start event
 * carrying the device's Android ID to the stub server, and its two buttons start the login and
 * learn-more screens.
 */
package com.soldetra.syncapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.view.View;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.ui.intro.IntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroTest extends AppTestBase {

    @Test
    public void firstStartIsLoggedAndTheButtonsLeadOn() {
        // The nanosecond suffix makes the ID distinct for this run, so the event matched below can
        // only come from this launch.
        String deviceId = "intro-" + System.nanoTime();
        Secure.putString(SyncApplication.getContext().getContentResolver(), Secure.ANDROID_ID, deviceId);

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(texts(intro.getWindow().getDecorView()).contains("Get started"));
        waitFor("the first-start event", () -> stub.provisionLog().stream()
                .anyMatch(e -> e.contains("\"first-start\"") && e.contains(deviceId)));

        click(intro.findViewById(R.id.welcome_get_started_button));
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        click(intro.findViewById(R.id.welcome_learn_more_button));
        Intent learnMore = shadowOf(intro).getNextStartedActivity();
        // The learn-more intent is built into a real activity so the page's own text can be
        // checked, not just which screen was started.
        LearnMoreActivity page = Robolectric.buildActivity(LearnMoreActivity.class, learnMore).setup().get();
        assertTrue(texts(page.getWindow().getDecorView()).contains("Your files, on your own device"));
    }

    // Clicks, then runs the main looper: it handles the click's posts and enables the click debouncer again.
    private static void click(View view) {
        // performClick returns false when no click listener is set, so this also proves the button
        // is wired.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
