/*
 * Process-wide singleton tracking file selections keyed by string, with one key marked active and
 * a move-mode flag that hides the selecting state. beginSelection creates an empty set for a key,
 * selectFile and deselectFile change that set, updateSelections swaps stale FileObject instances
 * for fresh ones, and endSelection or endActiveSelection drops the set. Most changes post a
 * SelectionChangeEvent naming the key on the application bus, but endAllSelections posts nothing.
 * Mutators and most queries synchronize on the instance.
 */
package com.soldetra.syncapp.ui.shared.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.data.model.FileObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SelectionManager {

    private static final SelectionManager instance = new SelectionManager();

    @Nullable
    private String _activeSelectionKey;
    private boolean _activeSelectionInMoveMode;
    @NonNull
    private Map<String, Set<FileObject>> _activeSelections = new HashMap<>();

    @NonNull
    public static SelectionManager getInstance() { return instance; }

    public synchronized void setMoveMode(String key, boolean inMoveMode) {
        // Move mode is one flag shared by all selections; the event carries the active key, which
        // is null when no selection is active.
        _activeSelectionInMoveMode = inMoveMode;

        notifySelectionChanged(_activeSelectionKey);
    }

    public boolean isInMoveMode() { return _activeSelectionInMoveMode; }

    public synchronized void beginSelection(String key) {
        // A key that already has a selection is left alone, so calling again neither clears its
        // files nor makes it the active key.
        if (_activeSelections.containsKey(key))
            return;

        _activeSelectionKey = key;
        _activeSelections.put(key, new HashSet<FileObject>());

        notifySelectionChanged(key);
    }

    public synchronized void endActiveSelection() {
        if (_activeSelectionKey == null)
            return;

        _activeSelectionInMoveMode = false;

        endSelection(_activeSelectionKey);
    }

    public synchronized void endSelection(String key) {
        if (!_activeSelections.containsKey(key))
            return;

        // The active key is cleared whichever key is ended.
        _activeSelectionKey = null;
        _activeSelections.remove(key);

        notifySelectionChanged(key);
    }

    public synchronized void endAllSelections() {
        _activeSelectionKey = null;
        _activeSelectionInMoveMode = false;
        _activeSelections.clear();
    }

    public synchronized void selectFile(String selectionKey, FileObject fileObject) {
        // Files can only join a selection that has begun; the HashSet ignores a file equal to one
        // already in it.
        if (!_activeSelections.containsKey(selectionKey))
            return;

        _activeSelections.get(selectionKey).add(fileObject);

        notifySelectionChanged(selectionKey);
    }

    public synchronized void deselectFile(String selectionKey, FileObject fileObject) {
        // No event is posted if the file was not selected.
        if (!isSelected(selectionKey, fileObject))
            return;

        _activeSelections.get(selectionKey).remove(fileObject);

        notifySelectionChanged(selectionKey);
    }

    public synchronized boolean isSelected(String key, FileObject fileObject) {
        return _activeSelections.containsKey(key) && _activeSelections.get(key).contains(fileObject);
    }

    public synchronized boolean isSelecting(String key) {
        Set<FileObject> selections = getSelections(key);
        // False in move mode even when the key has a set; the no-argument form is true while any
        // key has a set.
        return selections != null && !_activeSelectionInMoveMode;
    }

    public synchronized boolean isSelecting() {
        return _activeSelections.size() > 0 && !_activeSelectionInMoveMode;
    }

    @Nullable
    public synchronized Set<FileObject> getSelections(String key) {
        return _activeSelections.containsKey(key) ? _activeSelections.get(key) : null;
    }

    public synchronized int getSelectionCount(String key) {
        final Set<FileObject> selections = getSelections(key);
        return selections != null ? selections.size() : 0;
    }

    public synchronized int getActiveSelectionCount() {
        // With no active key this looks up null, which matches no set and gives 0.
        return getSelectionCount(_activeSelectionKey);
    }

    public synchronized void updateSelections(String key, @NonNull Map<String, FileObject> activeData) {
        if (!_activeSelections.containsKey(key)) {
            return;
        }

        Set<FileObject> newSelectedSet = new HashSet<>();

        // Replace all previous selected files with their new equivalents rather than removing old and add new.
        // This prevents the issue of remove FileObjects from the Set that are technically the same but
        // as different instances.
        Set<FileObject> oldSelectedSet = _activeSelections.get(key);
        // Example: selected {A, B}, with activeData holding a fresh A' under A's cache id but
        // nothing for B, gives {A'}, so files missing from activeData drop out.
        for (FileObject fileObject : oldSelectedSet) {
            String uniqueId = fileObject.getOpaqueCacheId();

            if (!activeData.containsKey(uniqueId)) {
                continue;
            }

            newSelectedSet.add(activeData.get(uniqueId));
        }

        _activeSelections.put(key, newSelectedSet);

        notifySelectionChanged(key);
    }

    private void notifySelectionChanged(String key) {
        // Posts on SyncApplication.bus from the calling thread while that thread still holds the
        // manager's lock.
        SyncApplication.bus.post(new SelectionChangeEvent(key));
    }

    public static class SelectionChangeEvent {
        private String _selectionName;

        public SelectionChangeEvent(String selectionName) {
            _selectionName = selectionName;
        }

        public String getSelectionName() {
            return _selectionName;
        }
    }

}
