/*
 * Wraps one EMAudioPlayer drawing on this view's surface, and sends its prepared, error and
 * completion callbacks first to the VideoControls (loading wheel, play/pause icon) and then to the
 * listeners set here.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.devbrackets.android.exomedia.EMAudioPlayer;
import com.devbrackets.android.exomedia.core.builder.RenderBuilder;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/**
 * Stand-in for the ExoMedia 2 library, which is not served: only the members this app calls.
 * A view that plays video through android.media.MediaPlayer onto a surface, shows a preview image
 * until the video is prepared, and holds the VideoControls (a tap shows them).
 */
public class EMVideoView extends FrameLayout {
  private final EMAudioPlayer player;
  private final ImageView previewImageView;
  private final VideoControls videoControls;
  private OnPreparedListener preparedListener;
  private OnErrorListener errorListener;
  private OnCompletionListener completionListener;

  public EMVideoView(Context context) {
    this(context, null);
  }

  public EMVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    player = new EMAudioPlayer(context);
    SurfaceView surfaceView = new SurfaceView(context);
    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        player.setDisplay(null);
      }
    });
    // The surface is stretched to fill the whole view, and surfaceChanged does nothing, so the
    // picture is not fitted to the video's aspect ratio, unlike ExoMedia, whose video view sizes
    // its surface to the video.
    addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    previewImageView = new ImageView(context);
    addView(previewImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    videoControls = new VideoControls(context, this);
    addView(videoControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    setOnClickListener(v -> videoControls.show());

    player.setOnPreparedListener(() -> {
      previewImageView.setVisibility(GONE);
      videoControls.finishLoading();
      if (preparedListener != null) preparedListener.onPrepared();
    });
    player.setOnErrorListener(() -> {
      videoControls.finishLoading();
      return errorListener != null && errorListener.onError();
    });
    player.setOnCompletionListener(() -> {
      videoControls.updatePlaying(false);
      if (completionListener != null) completionListener.onCompletion();
    });
  }

  public void setOnPreparedListener(OnPreparedListener listener) {
    preparedListener = listener;
  }

  public void setOnErrorListener(OnErrorListener listener) {
    errorListener = listener;
  }

  public void setOnCompletionListener(OnCompletionListener listener) {
    completionListener = listener;
  }

  public ImageView getPreviewImageView() {
    return previewImageView;
  }

  public VideoControls getVideoControls() {
    return videoControls;
  }

  public void setVideoURI(Uri uri) {
    setVideoURI(uri, null);
  }

  /** Loads and prepares the video; the prepared listener hears when it can start. */
  public void setVideoURI(Uri uri, RenderBuilder renderBuilder) {
    videoControls.showLoading();
    player.setDataSource(getContext(), uri, renderBuilder);
    player.prepareAsync();
  }

  public boolean isPlaying() {
    return player.isPlaying();
  }

  public void start() {
    player.start();
    videoControls.updatePlaying(player.isPlaying());
  }

  public void pause() {
    player.pause();
    videoControls.updatePlaying(false);
  }

  public void stopPlayback() {
    player.stopPlayback();
    videoControls.updatePlaying(false);
  }

  public void seekTo(long milliseconds) {
    player.seekTo(milliseconds);
  }

  public long getCurrentPosition() {
    return player.getCurrentPosition();
  }

  public long getDuration() {
    return player.getDuration();
  }

  public int getBufferPercentage() {
    return player.getBufferPercentage();
  }

  public void setVolume(float volume) {
    player.setVolume(volume, volume);
  }
}
