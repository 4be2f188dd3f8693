package com.soldetra.syncapp.ui;

import static org.junit.Assert.assertTrue;

import com.soldetra.syncapp.AppTestBase;
import com.soldetra.syncapp.ui.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FilesScreenTest extends AppTestBase {

    @Test
    public void listsTheFolderThatTheServerHolds() throws Exception {
        signedInUser(false);
        String folder = "Docs" + System.nanoTime();
        stub.put(folder + "/report.txt", "hello".getBytes());
        stub.put("notes-" + folder + ".txt", "x".getBytes());
        Settings.get().setLastScreenIndex(1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitFor("the home listing", () -> texts(main.getWindow().getDecorView()).contains(folder));
        assertTrue(texts(main.getWindow().getDecorView()).contains("notes-" + folder + ".txt"));
    }
}
