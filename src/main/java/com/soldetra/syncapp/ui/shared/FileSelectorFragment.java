package com.soldetra.syncapp.ui.shared;

import android.support.annotation.NonNull;

import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.util.FileSelector;

/**
 * Contract for fragments that expose a file selector and cache id, can toggle the hamburger menu,
 * and report whether they show file names.
 */
public interface FileSelectorFragment {
    @NonNull
    FileSelector getFileSelector();

    @NonNull
    CacheFQID getCacheId();

    void setHamburgerMenuVisible(boolean menuVisible);

    boolean showsFileNames();
}
