/*
 * Loads one directory listing, keyed by its URL, through the directory response cache, and stamps
 * every child with the caller's base path before delivery.
 */
package com.soldetra.syncapp.loader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.data.DirectoryListingResponse;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.util.ScopedBus;

import java.io.InputStream;

public class DirectoryListingLoader extends CachedLoader<DirectoryListingResponse> {

    /**
     * Applied to every child in each delivered listing, cached or fresh.
     */
    private final String _basePath;

    /**
     * Tool for loading directory listings from the cache
     */
    public DirectoryListingLoader(@NonNull LoadFinishedCallback<DirectoryListingResponse> callback, String url, ScopedBus bus, String basePath) {
        super(callback, SyncApplication.getContext().directoryResponseCache, url, bus);
        _basePath = basePath;
    }

    @Override
    protected DirectoryListingResponse prepareResponse(@Nullable DirectoryListingResponse result) {
        // A null response or null children pass through unchanged.
        if (result != null) {
            if (result.getChildren() != null) {
                for (FileObject child : result.getChildren()) {
                    child.setBasePath(_basePath);
                }
            }
        }

        return result;
    }

    @Nullable
    @Override
    public InputStream fetchStream(String authtoken, String id) throws PublicAPIError {
        // The URL id is turned into a content id before requesting the directory stream.
        String inode = SMRestClient.urlToContentId(id);
        return SMRestClient.getDirectoryInputStream(authtoken, inode, false);
    }
}
