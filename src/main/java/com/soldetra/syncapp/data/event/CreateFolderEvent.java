/*
 * Immutable event carrying a request to create a folder: the new folder's name, the parent
 * directory it goes under, and a cache identifier, all final and annotated non-null.
 */
package com.soldetra.syncapp.data.event;

import android.support.annotation.NonNull;

import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.data.model.FileObject;

public class CreateFolderEvent {
    @NonNull
    public final String folderName;
    @NonNull
    public final FileObject targetParentDir;

    @NonNull
    public final CacheFQID cacheId;

    public CreateFolderEvent(@NonNull String name,@NonNull FileObject target,@NonNull CacheFQID cacheID) {
       this.folderName = name;
       this.targetParentDir = target;
       this.cacheId = cacheID;
    }
}
