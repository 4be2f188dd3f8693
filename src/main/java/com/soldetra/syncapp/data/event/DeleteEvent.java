/*
 * Event carrying the files to delete and a cache identifier; it adds nothing to its base event.
 */
package com.soldetra.syncapp.data.event;

import com.soldetra.syncapp.backend.cache.CacheFQID;
import com.soldetra.syncapp.data.model.FileCollection;

public class DeleteEvent extends FileOperationEvent {
    public DeleteEvent(CacheFQID cacheId, FileCollection files) {
        super(cacheId, files);
    }
}
