/*
 * A size-capped disk cache of directory listings that parses stored INodeResponse JSON with
 * LoganSquare into DirectoryListingResponse. With a fallthrough, a miss is filled from the other
 * cache and copied into this one.
 */
package com.soldetra.syncapp.backend.cache;

import com.bluelinelabs.logansquare.LoganSquare;
import com.soldetra.syncapp.data.DirectoryListingResponse;
import com.soldetra.syncapp.data.model.INodeResponse;

import java.io.IOException;
import java.io.InputStream;

public class InodeResponseCache extends ResponseCache<DirectoryListingResponse> {
    /**
     * The cap is 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    private static final int INODE_CACHE_MAX_SIZE = 50 * 1024 * 1024;

    public InodeResponseCache(String uniqueName) {
        super(uniqueName, INODE_CACHE_MAX_SIZE);
    }


    public InodeResponseCache(String uniqueName, InodeResponseCache fallthrough) {
        super(uniqueName, fallthrough, INODE_CACHE_MAX_SIZE);
    }

    /* (non-Javadoc)
     * @see com.soldetra.syncapp.backend.cache.ResponseCache#parseStream(java.io.InputStream)
     */
    @Override
    public DirectoryListingResponse parseStream(InputStream is) throws IOException {
        INodeResponse raw = LoganSquare.parse(is, INodeResponse.class);
        DirectoryListingResponse resp = new DirectoryListingResponse(raw);
        return resp;
    }
}
