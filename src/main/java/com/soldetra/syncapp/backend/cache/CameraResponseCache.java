package com.soldetra.syncapp.backend.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.LoganSquare;
import com.soldetra.syncapp.data.CameraDirectoryListingResponse;
import com.soldetra.syncapp.data.DirectoryListingResponse;
import com.soldetra.syncapp.data.model.INodeResponse;

import java.io.IOException;
import java.io.InputStream;

public class CameraResponseCache extends ResponseCache<DirectoryListingResponse> {

    /*
    * So we need to hold this value in memory to make things work when service thread and user thread are operating at the same time.
    * */
    private static CameraDirectoryListingResponse _memoryResponse = null;

    public CameraResponseCache (String uniqueName) {
        super (uniqueName);
    }


    /**
     * The in-memory copy is static, shared by every instance, and returned for any key once set.
     */
    @Override
    @Nullable
    public DirectoryListingResponse get(String key) {
        if (_memoryResponse != null) {
            return _memoryResponse;
        } else {
            return super.get(key);
        }
    }

    /*
      * (non-Javadoc)
      * @see com.soldetra.syncapp.backend.cache.BaseCache#forget(java.lang.String)
      * Forgets the response with the given key.
      * @param key The key of the response to forget
      * For the camera cache, we never forget it, because it's *the* name cache
      */
    @Override
    public boolean forget (@NonNull String key) {
        // Always false and the file stays; clear() is the only way to drop this entry.
        return false;
    }

    /**
     * The cast holds because parseStream always builds a CameraDirectoryListingResponse.
     */
    @Override
    @Nullable
    public DirectoryListingResponse update(String key, final InputStream in) throws IOException {
        DirectoryListingResponse ret =  super.update(key, in);
        if (!dead) {
            _memoryResponse = (CameraDirectoryListingResponse)ret;
        }
        return ret;
    }


    /* (non-Javadoc)
     * @see com.soldetra.syncapp.backend.cache.ResponseCache#parseStream(java.io.InputStream)
     */
    @Override
    public DirectoryListingResponse parseStream (InputStream is)
        throws IOException {
        INodeResponse raw = LoganSquare.parse(is, INodeResponse.class);
        CameraDirectoryListingResponse resp = CameraDirectoryListingResponse.fromINodeResponse(raw);

        return resp;
    }


    /**
     * Also drops the in-memory copy; otherwise get would keep returning it after the files are
     * gone.
     */
    public void clear() {
        super.clear();
        _memoryResponse = null;
    }
}
