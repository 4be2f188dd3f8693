/*
 * Immutable event pairing a file with the new name it should take and a cache identifier; all
 * three fields are final and annotated non-null.
 */
package com.soldetra.syncapp.data.event;

import android.support.annotation.NonNull;

import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.data.model.FileObject;

public class RenameFileEvent {
    @NonNull
    public final String newName;
    @NonNull
    public final FileObject file;

    @NonNull
    public final CacheFQID cacheId;

    public RenameFileEvent(@NonNull String name, @NonNull FileObject file, @NonNull CacheFQID cacheId) {
        this.newName = name;
        this.file = file;
        this.cacheId = cacheId;
    }
}
