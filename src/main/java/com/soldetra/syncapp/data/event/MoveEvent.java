/*
 * Extends the file-operation event with the destination folder object; unlike the inherited
 * fields, target carries no non-null annotation.
 */
package com.soldetra.syncapp.data.event;

import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.data.model.FileCollection;
import com.soldetra.syncapp.data.model.FileObject;

public class MoveEvent extends FileOperationEvent {
    public final FileObject target;

    public MoveEvent(CacheFQID cacheId, FileCollection files, FileObject target) {
        super(cacheId, files);
        this.target = target;
    }
}
