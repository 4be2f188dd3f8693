package com.soldetra.syncapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.stubserver.StubServer;
import com.soldetra.syncapp.ui.settings.Settings;
import com.soldetra.syncapp.ui.shared.adapter.SelectionManager;

import com.squareup.otto.Bus;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Runs the app under Robolectric against the stub servers (one per run, shared by every test class).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
// the JVM's own TLS serves the app and the stub servers alike
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

    protected static final String PASSWORD = "secret-pass";
    private static final AtomicInteger users = new AtomicInteger();

    protected static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = StubServer.shared();
    }

    /**
     * ButterKnife's click debouncing re-enables clicks from a queued main-thread task, which
     * Robolectric drops between tests: run it, so no test leaves clicks off for the next.
     */
    @After
    public void runPendingMainThreadTasks() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // screens a test left open stay registered on the app-wide bus: the next test gets a new one
        Constructor<?> newBus = Class.forName(SyncApplication.class.getName() + "$MainThreadBus").getDeclaredConstructor();
        newBus.setAccessible(true);
        SyncApplication.bus = (Bus) newBus.newInstance();
        // selections live as long as the process (a sign-out ends them): the next test starts with none
        SelectionManager.getInstance().endAllSelections();
        // so does the camera listing held in memory: the next test's user must not see this one's first
        SyncApplication.getContext().cameraResponseCache.clear();
    }

    /** A new user on the stub, with a unique email. */
    protected static StubServer.User newUser(boolean provisioned, boolean dvr) {
        String email = "user" + users.incrementAndGet() + "-" + System.nanoTime() + "@example.com";
        return stub.addUser(email, PASSWORD, "Test User", provisioned, dvr);
    }

    /**
     * Signs a new user in through the app's account manager as LoginActivity does, and marks the
     * device provisioned and configured, so the launcher goes straight to the main screen.
     */
    protected static StubServer.User signedInUser(boolean dvr) {
        StubServer.User user = newUser(true, dvr);
        String token = SMAccountManager.get().authenticateUser(user.email, PASSWORD).toBlocking().first();
        SMAccountManager.get().saveAuthToken(token);
        Settings.get().setUserEmail(user.email);
        Settings.get().setHasBeenProvisioned(true);
        Settings.get().setDeviceConfigured(true);
        Settings.get().setAndroidDeviceName("Test Phone");
        Settings.get().setHasDVR(dvr);
        return user;
    }

    /** Runs the main looper until the condition holds, letting background threads work meanwhile. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of every visible TextView (and Button) under the view. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
