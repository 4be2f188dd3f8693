package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.devbrackets.android.exomedia.core.builder.RenderBuilder;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/**
 * Stand-in for the ExoMedia 2 library, which is not served: only the members this app calls.
 * Plays media through android.media.MediaPlayer and reports prepared, completion and error to its
 * listeners. EMVideoView plays through one of these as well, giving it a display.
 */
public class EMAudioPlayer {
  private final MediaPlayer player = new MediaPlayer();
  private final Context context;
  private SurfaceHolder display;
  private boolean sourceSet;
  private boolean prepared;
  private int bufferPercent;
  private OnPreparedListener preparedListener;
  private OnCompletionListener completionListener;
  private OnErrorListener errorListener;

  public EMAudioPlayer(Context context) {
    this.context = context;
    player.setOnPreparedListener(mp -> {
      prepared = true;
      if (preparedListener != null) preparedListener.onPrepared();
    });
    player.setOnCompletionListener(mp -> {
      if (completionListener != null) completionListener.onCompletion();
    });
    player.setOnErrorListener((mp, what, extra) -> reportError());
    player.setOnBufferingUpdateListener((mp, percent) -> bufferPercent = percent);
  }

  public void setOnPreparedListener(OnPreparedListener listener) {
    preparedListener = listener;
  }

  public void setOnCompletionListener(OnCompletionListener listener) {
    completionListener = listener;
  }

  public void setOnErrorListener(OnErrorListener listener) {
    errorListener = listener;
  }

  public void setDisplay(SurfaceHolder holder) {
    display = holder;
    player.setDisplay(holder);
  }

  public void setDataSource(Context context, Uri uri) {
    setDataSource(context, uri, null);
  }

  /** Loads uri, through the builder's data source when a builder is given; prepareAsync follows. */
  public void setDataSource(Context context, Uri uri, RenderBuilder builder) {
    stopPlayback();
    try {
      if (builder != null) {
        builder.buildRenderers(player);
      } else {
        player.setDataSource(context != null ? context : this.context, uri);
      }
      sourceSet = true;
    } catch (Exception e) {
      reportError();
    }
  }

  public void prepareAsync() {
    if (sourceSet) player.prepareAsync();
  }

  public boolean isPlaying() {
    return prepared && player.isPlaying();
  }

  public void start() {
    if (prepared) player.start();
  }

  public void pause() {
    if (isPlaying()) player.pause();
  }

  /** Stops and unloads the media; a new setDataSource is needed to play again. */
  public void stopPlayback() {
    player.reset();
    if (display != null) player.setDisplay(display);
    sourceSet = prepared = false;
    bufferPercent = 0;
  }

  public void seekTo(long milliseconds) {
    if (prepared) player.seekTo((int) milliseconds);
  }

  public long getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : 0;
  }

  public long getDuration() {
    return prepared ? player.getDuration() : 0;
  }

  public int getBufferPercentage() {
    return bufferPercent;
  }

  public void setVolume(float left, float right) {
    player.setVolume(left, right);
  }

  public void release() {
    player.release();
    sourceSet = prepared = false;
  }

  /** Tells the error listener; MediaPlayer then skips its completion callback. */
  private boolean reportError() {
    sourceSet = prepared = false;
    if (errorListener != null) errorListener.onError();
    return true;
  }
}
