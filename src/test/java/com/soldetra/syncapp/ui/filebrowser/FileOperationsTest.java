/*
 * Drives the Files screen through rename, move and delete, then checks both what the user sees and
 * what the server stub now holds. Each test stores files with System.nanoTime suffixes so no name
 * can match a file left by another test. It opens the screen with openFiles, selects rows, taps a
 * menu option, and passes the confirming tap to runOperation. runOperation starts
 * FileSystemService by hand and returns the text of the final notification. Assertions then go in
 * order: progress dialog title, success toast, notification text, stub contents, and finally the
 * rows of the list.
 */
package com.soldetra.syncapp.ui.filebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.restclient.SMHTTP;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FileOperationsTest extends FilesTestBase {

    /**
     * Looks the fragment up afresh on each call, so it returns the dialog attached now; if no
     * fragment has the tag, getDialog is called on null and throws.
     */
    private Dialog dialog(String tag) {
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * The operation's progress dialog is expected to be the last alert dialog Robolectric
     * recorded, even after it has been dismissed.
     */
    private String progressTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Returns the notification text from runOperation; the name field must come prefilled with the
     * old name, or the assertion stops the test first.
     */
    private String rename(String from, String to) {
        select(from);
        tap(R.id.option_rename);
        EditText input = (EditText) dialog("TextInputDialog").findViewById(R.id.input_edit_text);
        assertEquals(from, input.getText().toString());
        input.setText(to);
        // The positive tap is what starts FileSystemService, so it has to run inside runOperation
        // while background work is held back.
        return runOperation(() -> tap(dialog("TextInputDialog").findViewById(R.id.positive_button)));
    }

    @Test
    public void renameChangesTheNameOnTheServer() throws Exception {
        String name = "draft-" + System.nanoTime() + ".txt", renamed = "final-" + System.nanoTime() + ".txt";
        stub.put(name, "text".getBytes());
        openFiles(new Intent(), name);

        String notice = rename(name, renamed);

        // Checked after runOperation returns; the title still reads from the latest dialog once
        // the work has ended.
        assertEquals("Renaming", progressTitle());
        waitFor("the success toast", () -> ShadowToast.showedToast("Renamed."));
        assertEquals("File renamed", notice);
        assertArrayEquals("text".getBytes(), stub.read(renamed));
        // The old key must be gone, so the content was renamed rather than copied.
        assertNull(stub.read(name));
        waitForRow(renamed);
    }

    @Test
    public void moveTakesTheSelectionIntoTheFolderBrowsedTo() throws Exception {
        String folder = "Target" + System.nanoTime(), name = "moving-" + System.nanoTime() + ".txt";
        stub.put(folder + "/inside.txt", "in".getBytes());
        stub.put(name, "m".getBytes());
        openFiles(new Intent(), name);

        select(name);
        tap(R.id.option_move);
        // In move mode a folder tap browses into that folder; waiting for inside.txt proves its
        // listing is shown before "move here" is tapped.
        tap(row(folder));
        waitForRow("inside.txt");
        String notice = runOperation(() -> tap(R.id.move_here_button));

        // The count in the title comes from the selection, which here holds one file.
        assertEquals("Moving 1 file", progressTitle());
        waitFor("the success toast", () -> ShadowToast.showedToast("Moved."));
        assertEquals("Files moved", notice);
        assertArrayEquals("m".getBytes(), stub.read(folder + "/" + name));
        assertNull(stub.read(name));
        // The row appears in the target folder, which is the one the list is still showing.
        waitForRow(name);
    }

    @Test
    public void deleteAsksThenRemovesTheSelectedFiles() throws Exception {
        String a = "old-a-" + System.nanoTime(), b = "old-b-" + System.nanoTime();
        stub.put(a, "a".getBytes());
        stub.put(b, "b".getBytes());
        openFiles(new Intent(), b);

        select(a, b);
        tap(R.id.option_delete);
        Dialog confirm = dialog("SimpleMessageDialog");
        // With two rows selected, the confirmation title uses the plural and the count 2.
        assertEquals("Delete 2 files?", ((TextView) confirm.findViewById(R.id.title_text_view)).getText().toString());
        String notice = runOperation(() -> tap(confirm.findViewById(R.id.positive_button)));

        assertEquals("Deleting 2 files", progressTitle());
        // The progress bar has one step per file, so its maximum equals the number of files
        // selected.
        assertEquals(2, ((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getMax());
        waitFor("the success toast", () -> ShadowToast.showedToast("Files deleted"));
        assertEquals("Files deleted", notice);
        assertFalse(stub.list("").contains(a) || stub.list("").contains(b));
        // row returns null once a name is no longer listed, so the wait ends only when both rows
        // have gone.
        waitFor("the rows to go", () -> row(a) == null && row(b) == null);
    }

    @Test
    public void fileOperationsStillWorkAfterTheManifestHasLoaded() throws Exception {
        String name = "kept-" + System.nanoTime(), renamed = "kept-renamed-" + System.nanoTime();
        stub.put(name, "k".getBytes());
        openFiles(new Intent(), name);

        // Posts the start and then the end of a manifest load on the app bus before renaming; the
        // rename must still finish afterward.
        SyncApplication.bus.post(new SMHTTP.LoadingManifestEvent(true));
        SyncApplication.bus.post(new SMHTTP.LoadingManifestEvent(false));
        rename(name, renamed);

        waitFor("the success toast", () -> ShadowToast.showedToast("Renamed."));
        assertTrue(stub.list("").contains(renamed));
    }
}
