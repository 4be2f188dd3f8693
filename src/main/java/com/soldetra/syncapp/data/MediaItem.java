/*
 * Adapts a FileObject into a playlist item for the playlistcore media manager. buildMediaPaths
 * must run first: it prefers a local copy of the file and, when none exists, builds a request path
 * and a loopback URL to the local streaming proxy. getDownloadedMediaUri and getMediaUrl then
 * return whichever path was set, and null before that.
 */
package com.soldetra.syncapp.data;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.devbrackets.android.playlistcore.manager.IPlaylistItem;
import com.soldetra.syncapp.backend.streamproxy.SMOKRequestExecutor;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.data.model.FileObject;

import java.io.FileNotFoundException;

public class MediaItem implements IPlaylistItem {
    @NonNull
    private FileObject _mediaFile;
    private boolean _isAudio;
    /**
     * Position of the file within its directory listing, also used as the item id.
     */
    private int _directoryFileIndex;

    @Nullable
    private String _localMediaPath;
    @Nullable
    private String _requestPath;
    @Nullable
    private String _proxyMediaPath;

    public MediaItem(@NonNull FileObject mediaFile, int directoryFileIndex, boolean isAudio) {
        _mediaFile = mediaFile;
        _directoryFileIndex = directoryFileIndex;
        _isAudio = isAudio;
    }

    @Override
    public long getId() {
        return _directoryFileIndex;
    }

    @Override
    public long getPlaylistId() {
        return 0;
    }

    @Override
    public int getMediaType() {
        // 1 = audio, 2 = video
        return _isAudio ? 1 : 2;
    }

    @Override
    public String getMediaUrl() {
        return _proxyMediaPath;
    }

    @Override
    public String getDownloadedMediaUri() {
        return _localMediaPath;
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    @Override
    public String getArtworkUrl() {
        return null;
    }

    @Override
    public String getTitle() {
        return _mediaFile.getName();
    }

    @Override
    public String getAlbum() {
        return null;
    }

    @Override
    public String getArtist() {
        return null;
    }

    public String buildMediaPaths(LocalFileInformation localFileInformation) {
        // Paths are resolved only once; later calls just return the stored request path.
        if (_requestPath == null && _localMediaPath == null) {
            try {
                // A local copy wins: the request and proxy paths stay null and this call returns
                // null.
                _localMediaPath = localFileInformation.getFullLocalImageUri(_mediaFile.getLink()).toString();
            } catch (FileNotFoundException e) {
                _requestPath = SMOKRequestExecutor.buildRequestPath(_mediaFile.getRawContentId(), _mediaFile.getName());
                _proxyMediaPath = Uri.parse("http://127.0.0.1:" + SMOKRequestExecutor.PROXY_PORT).buildUpon().appendEncodedPath(_requestPath).build().toString();
                return _requestPath;
            }
        } else {
            // Null here when a local copy was found on the earlier call.
            return _requestPath;
        }

        return null;
    }
}
