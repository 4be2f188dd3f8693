/*
 * Adapts an EMAudioPlayer to playlistcore's AudioPlayerApi. Most calls pass straight to the
 * player, setListener turns its callbacks into listener calls that name this adapter, and
 * setDataSource both loads the item and starts preparing it.
 */
package com.soldetra.syncapp.service.media;

import android.content.Context;
import android.net.Uri;

import com.devbrackets.android.exomedia.EMAudioPlayer;
import com.devbrackets.android.playlistcore.api.AudioPlayerApi;

/**
 * Lets MediaService play audio items on an EMAudioPlayer.
 */
public class AudioApi implements AudioPlayerApi {

    private final EMAudioPlayer _audioPlayer;

    public AudioApi(EMAudioPlayer audioPlayer) {
        _audioPlayer = audioPlayer;
    }

    @Override
    public void setListener(Listener listener) {
        // The listener gets this adapter, not the player, as the source of each event.
        _audioPlayer.setOnPreparedListener(() -> listener.onPrepared(this));
        _audioPlayer.setOnCompletionListener(() -> listener.onCompletion(this));
        _audioPlayer.setOnErrorListener(() -> {
            listener.onError(this);
            // true tells the player the error is handled, leaving the next step to the listener's
            // onError.
            return true;
        });
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        _audioPlayer.setDataSource(context, uri);
        // Returns before the player is ready. Readiness comes through onPrepared, so setListener
        // has to be called first for it to be heard.
        _audioPlayer.prepareAsync();
    }

    @Override
    public boolean isPlaying() {
        return _audioPlayer.isPlaying();
    }

    @Override
    public void play() {
        _audioPlayer.start();
    }

    @Override
    public void pause() {
        _audioPlayer.pause();
    }

    @Override
    public void stop() {
        _audioPlayer.stopPlayback();
    }

    @Override
    public void seekTo(long milliseconds) {
        _audioPlayer.seekTo(milliseconds);
    }

    @Override
    public long getCurrentPosition() {
        return _audioPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return _audioPlayer.getDuration();
    }

    @Override
    public int getBufferedPercent() {
        return _audioPlayer.getBufferPercentage();
    }

    @Override
    public void setVolume(float left, float right) {
        _audioPlayer.setVolume(left, right);
    }

    @Override
    public void release() {
        _audioPlayer.release();
    }
}
