/*
 * Adapts an EMVideoView to playlistcore's VideoPlayerApi. Calls go straight to the view,
 * setListener forwards its prepared, completion and error callbacks with this adapter as the
 * source, and getVideoView hands out the view itself.
 */
package com.soldetra.syncapp.service.media;

import android.content.Context;
import android.net.Uri;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.devbrackets.android.playlistcore.api.VideoPlayerApi;

/**
 * Lets MediaService play video items on the EMVideoView of the video player screen.
 */
public class VideoApi implements VideoPlayerApi {

    private final EMVideoView _videoView;

    public VideoApi(EMVideoView videoView) {
        _videoView = videoView;
    }

    /**
     * Returns the wrapped view itself, not a copy.
     */
    public EMVideoView getVideoView() {
        return _videoView;
    }

    @Override
    public void setListener(Listener listener) {
        _videoView.setOnPreparedListener(() -> listener.onPrepared(this));
        _videoView.setOnCompletionListener(() -> listener.onCompletion(this));
        _videoView.setOnErrorListener(() -> {
            listener.onError(this);
            // true marks the error as handled by the listener.
            return true;
        });
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        // Unlike AudioApi, no prepare call follows; the view is only given the URI.
        _videoView.setVideoURI(uri);
    }

    @Override
    public boolean isPlaying() {
        return _videoView.isPlaying();
    }

    @Override
    public void play() {
        _videoView.start();
    }

    @Override
    public void pause() {
        _videoView.pause();
    }

    @Override
    public void stop() {
        _videoView.stopPlayback();
    }

    @Override
    public void seekTo(long milliseconds) {
        _videoView.seekTo(milliseconds);
    }

    @Override
    public long getCurrentPosition() {
        return _videoView.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return _videoView.getDuration();
    }

    @Override
    public int getBufferedPercent() {
        return _videoView.getBufferPercentage();
    }

    @Override
    public void setVolume(float left, float right) {
        // The view has a single volume, so the louder channel wins: left 0.2 and right 0.8 set
        // 0.8.
        _videoView.setVolume(Math.max(left, right));
    }
}
