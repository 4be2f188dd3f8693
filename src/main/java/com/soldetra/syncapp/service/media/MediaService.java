package com.soldetra.syncapp.service.media;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.TaskStackBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.devbrackets.android.exomedia.EMAudioPlayer;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.devbrackets.android.exomedia.ui.widget.VideoControls;
import com.devbrackets.android.playlistcore.api.AudioPlayerApi;
import com.devbrackets.android.playlistcore.service.BasePlaylistService;
import com.soldetra.syncapp.R;
import com.soldetra.syncapp.SyncApplication;
import com.soldetra.syncapp.backend.streamproxy.SMOKRequestExecutor;
import com.soldetra.syncapp.backend.streamproxy.StreamProxy;
import com.soldetra.syncapp.backend.upload.LocalFileInformation;
import com.soldetra.syncapp.data.MediaItem;
import com.soldetra.syncapp.data.event.LogoutEvent;
import com.soldetra.syncapp.manager.MediaPlaylistManager;
import com.soldetra.syncapp.ui.MainActivity;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Playback service for MediaItem playlists. It also owns a local stream proxy that lives exactly
 * as long as the service.
 */
public class MediaService extends BasePlaylistService<MediaItem, MediaPlaylistManager> {

    @Inject
    MediaPlaylistManager _playlistManager;

    @NonNull
    private RequestManager _glide;

    @NonNull
    private LocalFileInformation _localFileInformation;

    @NonNull
    private StreamProxy _proxy;

    @NonNull
    private RemoteViewTarget _remoteViewImageTarget = new RemoteViewTarget();

    @Nullable
    private Bitmap _remoteViewArtwork;

    @Nullable
    private Bitmap _defaultLargeNotificationImage;

    @Override
    protected void onServiceCreate() {

        // Injection runs before super.onServiceCreate() so that _playlistManager, which
        // getPlaylistManager() returns, is already set when the base setup runs.
        SyncApplication.getContext().getComponent().inject(this);
        super.onServiceCreate();

        // This registration lets onLogout receive LogoutEvent. It is undone in onDestroy.
        SyncApplication.bus.register(this);

        _glide = Glide.with(this.getApplicationContext());

        _localFileInformation = new LocalFileInformation(this);

        // The proxy listens on the fixed PROXY_PORT. Streamed items are admitted one path at a
        // time through allowRequest in isDownloaded.
        _proxy = new StreamProxy(null);
        _proxy.start(SMOKRequestExecutor.PROXY_PORT, SyncApplication.getContext().getProxyRequestExecutor());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SyncApplication.bus.unregister(this);
        // Stops the proxy that onServiceCreate started.
        _proxy.shutdown();
    }

    @Override
    protected void performOnMediaCompletion() {
        // Completion moves on to the next item. immediatelyPause is cleared only after performNext
        // has run.
        performNext();
        immediatelyPause = false;
    }

    @Override
    protected int getNotificationId() {
        return R.id.media_playback_notification;
    }

    @NonNull
    @Override
    protected AudioPlayerApi getNewAudioPlayer() {
        return new AudioApi(new EMAudioPlayer(this.getApplicationContext()));
    }

    @Override
    protected float getAudioDuckVolume() {
        // Volume used while playback is ducked, which is 10% of full.
        return .1f;
    }

    @NonNull
    @Override
    protected MediaPlaylistManager getPlaylistManager() {
        return _playlistManager;
    }

    /**
     * The back stack is built from MainActivity's parents. The fixed request code 246 with
     * FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call and refreshes its extras.
     */
    @NonNull
    @Override
    protected PendingIntent getNotificationClickPendingIntent() {
        // Build the parent backstack entry for back navigation
        return TaskStackBuilder.create(this.getBaseContext())
                .addParentStack(MainActivity.class)
                .addNextIntent(new Intent(this.getApplicationContext(), MainActivity.class))
                .getPendingIntent(246, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected Bitmap getDefaultLargeNotificationImage() {
        // Decoded on first use and cached for the life of the service, so later calls return the
        // same Bitmap.
        if (_defaultLargeNotificationImage == null) {
            _defaultLargeNotificationImage = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.app_icon);
        }
        return _defaultLargeNotificationImage;
    }

    @Override
    protected int getNotificationIconRes() {
        return R.drawable.ic_smart_drive_notification;
    }

    @Override
    protected int getRemoteViewIconRes() {
        return R.drawable.app_icon;
    }

    @Override
    protected void updateRemoteViewArtwork(MediaItem playlistItem) {
        String artworkUrl = playlistItem.getArtworkUrl();
        // A null, empty or whitespace-only URL falls back to the app icon, so the target always
        // gets a load.
        if (artworkUrl != null && artworkUrl.trim().length() > 0) {
            // The load is asynchronous. The bitmap arrives in RemoteViewTarget, not here.
            _glide
                    .load(artworkUrl)
                    .asBitmap()
                    .into(_remoteViewImageTarget);
        } else {
            _glide
                    .load(R.drawable.app_icon)
                    .asBitmap()
                    .into(_remoteViewImageTarget);
        }
    }

    @Nullable
    @Override
    protected Bitmap getRemoteViewArtwork() {
        // Null until the first artwork load finishes. Afterwards it holds the last loaded bitmap,
        // which can still belong to the previous item until the new load completes.
        return _remoteViewArtwork;
    }

    @Override
    protected boolean playVideoItem() {
        boolean startPlaying = false;
        // The video controls are updated only when the base class reports that the video item
        // started.
        if (super.playVideoItem()) {
            updateVideoControls();
            startPlaying = true;
        }

        return startPlaying;
    }

    @Override
    protected boolean isDownloaded(MediaItem playlistItem) {
        // If we aren't streaming then don't call setDataSource since we have a local copy of the file
        String fromPhone = playlistItem.buildMediaPaths(_localFileInformation);
        if (fromPhone == null) {
            return true;
        }
        _proxy.allowRequest(fromPhone);
        return false;
    }

    @Subscribe
    public void onLogout(LogoutEvent event) {
        // Logging out ends the service. onDestroy then unregisters from the bus and shuts the
        // proxy down.
        stopSelf();
    }

    /**
     * Called when the video controls have either been created or need to be updated in some way.  This will
     * apply the proper values to configure the video controls
     */
    private void updateVideoControls() {
        // The cast expects the manager's video player to be a VideoApi. It is null when no video
        // player is attached.
        VideoApi videoApi = (VideoApi) getPlaylistManager().getVideoPlayer();
        if (videoApi != null) {
            EMVideoView videoView = videoApi.getVideoView();
            VideoControls videoControls = videoView.getVideoControls();
            if (videoControls != null) {
                updateVideoControlsText(videoControls);
                updateVideoControlsButtons(videoControls);
            }
        }
    }

    /**
     * Updates the text displayed for the video of the PlaylistItem.  This will provide a more complete title
     * then would typically be shown by default.
     *
     * @param videoControls The video controls used to display the text.
     */
    private void updateVideoControlsText(@NonNull VideoControls videoControls) {
        if (currentPlaylistItem != null) {
            videoControls.setTitle(currentPlaylistItem.getTitle());
            videoControls.setSubTitle(currentPlaylistItem.getAlbum());
            videoControls.setDescription(currentPlaylistItem.getArtist());
        }
    }

    /**
     * Updates the visibility of the previous and next buttons.  This will specify that the previous button is
     * no longer enabled if there is no current media item before this one.  It will also specify that the next
     * button is no longer enabled if there is no playlist item after this one.
     *
     * @param videoControls The video controls to configure.
     */
    private void updateVideoControlsButtons(@NonNull VideoControls videoControls) {
        videoControls.setPreviousButtonEnabled(getPlaylistManager().isPreviousAvailable());
        videoControls.setNextButtonEnabled(getPlaylistManager().isNextAvailable());
    }

    /**
     * Glide target that stores the loaded bitmap and then tells the base class that the artwork
     * changed.
     */
    private class RemoteViewTarget extends SimpleTarget<Bitmap> {

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            _remoteViewArtwork = resource;
            onRemoteViewArtworkUpdated();
        }
    }
}
