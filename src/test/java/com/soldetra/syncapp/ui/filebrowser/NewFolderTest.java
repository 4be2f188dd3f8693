/*
 * Covers making a folder from the toolbar's add button: the first upload choice opens a name
 * dialog, and its positive button either starts the create operation or refuses with a toast. The
 * first test pads the name with spaces and expects the stub to hold it without them, so the
 * entered text is trimmed before use. The second test checks that blank names and names already in
 * use are rejected before any service starts: the stub keeps its size and no FileSystemService
 * start is queued.
 */
package com.soldetra.syncapp.ui.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.service.FileSystemService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NewFolderTest extends FilesTestBase {

    /** Upload choice (the toolbar's add button) → New folder → the name dialog, with the name typed. */
    private DialogFragment nameDialog(String name) {
        // Choice 0 is New folder.
        chooseUpload(0);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TextInputDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.input_edit_text)).setText(name);
        return dialog;
    }

    @Test
    public void newFolderIsMadeOnTheServerAndListed() {
        String existing = "Existing" + System.nanoTime(), folder = "New " + System.nanoTime();
        stub.mkdirs(existing);
        openFiles(new Intent(), existing);

        DialogFragment dialog = nameDialog(" " + folder + " ");
        String notice = runOperation(() -> tap(dialog.getDialog().findViewById(R.id.positive_button)));

        assertEquals("Creating folder", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        waitFor("the success toast", () -> ShadowToast.showedToast("Folder created."));
        assertTrue(stub.list("").contains(folder));
        assertEquals("Folder created", notice);
        waitForRow(folder);
        // The progress dialog must be closed once the operation has ended.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void blankAndClashingNamesAreRefused() {
        String existing = "Taken" + System.nanoTime();
        stub.mkdirs(existing);
        openFiles(new Intent(), existing);
        // Taken before the taps, to prove afterward that nothing was created.
        int before = stub.list("").size();

        // A name made only of spaces counts as blank.
        tap(nameDialog("   ").getDialog().findViewById(R.id.positive_button));
        assertEquals("Please enter a folder name.", ShadowToast.getTextOfLatestToast());
        tap(nameDialog(existing).getDialog().findViewById(R.id.positive_button));
        assertEquals("A file or folder with that name already exists here.", ShadowToast.getTextOfLatestToast());

        assertEquals(before, stub.list("").size());
        // nextService would return any queued FileSystemService start, so null shows that neither
        // tap reached the service.
        assertNull(nextService(FileSystemService.class));
    }
}
