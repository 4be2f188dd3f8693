package com.soldetra.syncapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldetra.syncapp.stubserver.StubServer;
import com.soldetra.syncapp.ui.intro.IntroActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host does. The host here is Robolectric, which can only run Android code
 * inside the sandbox that its JUnit runner sets up, so main() runs this one class through JUnit: it
 * creates SyncApplication from the manifest, launches the launcher activity, prints the texts on
 * screen and writes a PNG of it. The stub servers (stubs/server) start first, and the app's server
 * settings point at them. Not matched by surefire's patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
// the JVM's own TLS serves the app and the stub servers alike
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RunApp {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(RunApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Robolectric leaves non-daemon threads running: exit explicitly
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.shared();
    }

    @Test
    public void run() throws Exception {
        ActivityController<IntroActivity> c = Robolectric.buildActivity(IntroActivity.class).setup();
        Activity a = c.get();
        View decor = a.getWindow().getDecorView();
        dump(decor);
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File out = new File(System.getProperty("out", "target/app.png"));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        c.pause().stop().destroy();
        System.out.println("screen -> " + out.getAbsolutePath());
    }

    private static void dump(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i));
        }
    }
}
