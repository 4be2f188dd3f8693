/*
 * Shared selection logic for adapters. Each instance stores its state under its own name in the
 * SelectionManager singleton, so instances built with the same name share one selection.
 * Subclasses supply a Context, a rename policy and notifyDataSetChanged, which is called when
 * select mode starts or stops. Click handlers either turn on move mode or enqueue downloads of the
 * current selection with the platform DownloadManager on a background executor.
 */
package com.soldetra.syncapp.util;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.soldetra.syncapp.R;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.restclient.SMAsyncTask;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.ui.shared.adapter.SelectionManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

//Used to handle file selections in a standard way across adapters.
public abstract class FileSelector {

    private static final String TAG = Log.getLogTag(FileSelector.class);
    @NonNull
    private SelectionManager _selectionManager = SelectionManager.getInstance();
    private String _selectionName;

    public FileSelector(String selectionName) {
        _selectionName = selectionName;
    }

    public void startSelecting() {
        _selectionManager.beginSelection(_selectionName);
        notifyDataSetChanged();
    }

    public void stopSelecting() {
        _selectionManager.endSelection(_selectionName);
        notifyDataSetChanged();
    }

    public boolean getIsSelected(FileObject fileObject) {
        return _selectionManager.isSelected(_selectionName, fileObject);
    }

    public boolean isInSelectMode() {
        return _selectionManager.isSelecting(_selectionName);
    }

    public boolean isInMoveMode() {
        return _selectionManager.isInMoveMode();
    }

    /**
     * Flips one object's selection state; unlike start and stop, it does not call
     * notifyDataSetChanged.
     */
    public void toggleSelect(FileObject obj) {
        boolean newIsSelected = !_selectionManager.isSelected(_selectionName, obj);

        if (newIsSelected) {
            _selectionManager.selectFile(_selectionName, obj);

        } else {
            _selectionManager.deselectFile(_selectionName, obj);
        }
    }

    public void setSelected(FileObject fileObject) {
        _selectionManager.selectFile(_selectionName, fileObject);
    }

    @Nullable
    public ArrayList<FileObject> checkedObjects() {
        // The returned list is a copy, so later selection changes do not alter it.
        Set<FileObject> selection = _selectionManager.getSelections(_selectionName);
        // if there is no selection, return null rather than an empty list
        return selection != null ? new ArrayList<>(selection) : null;
    }

    public int getSelectedCount() {
        return _selectionManager.getSelectionCount(_selectionName);
    }

    /**
     * Scans the copied selection and stops at the first directory; null entries are skipped, and a
     * null selection gives false.
     */
    public boolean isDirSelected() {
        boolean dirSelected = false;
        ArrayList<FileObject> checkedObjects = checkedObjects();

        if (checkedObjects != null) {
            for (FileObject fileObject : checkedObjects) {
                if (fileObject != null && fileObject.isDirectory()) {
                    dirSelected = true;
                    break;
                }
            }
        }

        return dirSelected;
    }

    public abstract Context getContext();

    public abstract boolean allowsRename();

    /**
     * Only the move and download option ids are handled; any other view id throws.
     */
    public void onClick(@NonNull View v) {
        switch (v.getId()) {
            case R.id.option_move: {
                onMoveClick();
            }
            break;

            case R.id.option_download: {
                onDownloadClick();
            }
            break;

            default:
                throw new RuntimeException("Invalid onclick event");
        }
    }

    public void onDownloadClick() {
        ArrayList<FileObject> selection = checkedObjects();

        if (selection == null) {
            Log.wtf(TAG, "Download clicked on file with null selection!");

        } else {
            // The selection is copied before the task starts, so changes made while it runs do not
            // affect it.
            final ArrayList<FileObject> objects = new ArrayList<>(selection);
            AsyncTask<Object, Integer, Void> fetcher = new AsyncTask<Object, Integer, Void>() {
                @Override
                protected void onPreExecute() {
                    // Runs on the main thread before the background work, so the toast appears
                    // even if nothing gets enqueued.
                    Toast.makeText(getContext(), "Download started", Toast.LENGTH_SHORT).show();
                }

                @Nullable
                @Override
                protected Void doInBackground(Object... params) {
                    // The token lookup and enqueueing run off the main thread; a null token means
                    // nothing is downloaded.
                    String authtoken = SMAccountManager.get().getAuthToken();

                    if (authtoken != null) {
                        for (FileObject obj : objects) {
                            String downloadLink = obj.getDownloadLink();

                            // A missing download link ends the whole loop, so later objects in the
                            // selection are not enqueued.
                            if (downloadLink == null) {
                                Log.w(TAG, "Tried to download file with null download link");
                                return null;
                            }

                            DownloadManager.Request request = SMRestClient.downloadRequest(authtoken, downloadLink, obj.getName());
                            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);
                        }

                    } else {
                        Log.w(TAG, "authtoken was null");
                    }

                    return null;
                }
            };

            // Executes on the SMAsyncTask pool executor.
            fetcher.executeOnExecutor(SMAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void updateSelections(@NonNull Map<String, FileObject> selections) {
        // Incoming selections are ignored unless this name is in select mode.
        if (isInSelectMode()) {
            _selectionManager.updateSelections(_selectionName, selections);
        }
    }

    public boolean allowMultiShare() {
        return false;
    }

    public void onMoveClick() {
        // Only the manager's state changes here; no notify is issued.
        _selectionManager.setMoveMode(_selectionName, true);
    }

    public void endMove() {
        // Leaving move mode also ends selecting, which in turn notifies the adapter.
        _selectionManager.setMoveMode(_selectionName, false);
        stopSelecting();
    }

    public abstract void notifyDataSetChanged();
}
