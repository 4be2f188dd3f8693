/*
 * Common base for events that act on a group of files, holding the file collection and cache
 * identifier as final fields set once in the constructor.
 */
package com.soldetra.syncapp.data.event;

import android.support.annotation.NonNull;

import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.data.model.FileCollection;

public abstract class FileOperationEvent {
    @NonNull
    public final FileCollection files;
    @NonNull
    public final CacheFQID cacheId;

    public FileOperationEvent(@NonNull CacheFQID cacheId, @NonNull FileCollection files) {
        this.cacheId = cacheId;
        this.files = files;
    }
}
