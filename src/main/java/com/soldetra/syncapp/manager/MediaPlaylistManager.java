package com.soldetra.syncapp.manager;

import android.app.Application;
import android.app.Service;

import com.devbrackets.android.playlistcore.manager.ListPlaylistManager;
import com.soldetra.syncapp.data.MediaItem;
import com.soldetra.syncapp.service.media.MediaService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The one playlist manager of the app, shared by the video player, the audio pages and
 * MediaService. The group id names the gallery item whose files the playlist was built from.
 */
@Singleton
public class MediaPlaylistManager extends ListPlaylistManager<MediaItem> {

    @Inject
    Application _application;

    private String _groupId;

    @Inject
    public MediaPlaylistManager(Application application) {
        _application = application;
    }

    @Override
    protected Application getApplication() {
        return _application;
    }

    @Override
    protected Class<? extends Service> getMediaServiceClass() {
        return MediaService.class;
    }

    public String getGroupId() {
        return _groupId;
    }

    public void setGroupId(String groupId) {
        _groupId = groupId;
    }
}
