/*
 * Glide model loader that turns each GlideUrl request into an SMDataFetcher. It passes along the
 * current auth token and one LocalFileInformation shared by every fetcher this loader creates. Its
 * Factory builds a new loader each time Glide calls build.
 */
package com.soldetra.syncapp.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;

import java.io.InputStream;

public class SMGlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    private LocalFileInformation _localInfo;

    public SMGlideUrlLoader() {
        _localInfo = new LocalFileInformation(SyncApplication.getContext());
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // The token is read per request, so each fetcher gets whatever token is current when its
        // request is set up. When there is no token, every request is refused, even local or plain
        // HTTP ones that never use it.
        String authToken = SMAccountManager.get().getAuthToken();

        if (authToken == null) {
            // thumbnails can only be fetched while logged in
            throw new IllegalStateException("attempting to fetch thumbnail while logged out");
        }

        return new SMDataFetcher(model, authToken, _localInfo);
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new SMGlideUrlLoader();
        }

        @Override
        public void teardown() {

        }
    }
}
