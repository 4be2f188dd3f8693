package com.devbrackets.android.playlistcore.api;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * A player the playlist service plays its items on. Times are in milliseconds.
 */
public interface MediaPlayerApi {

  /** What the player tells the playlist service. */
  interface Listener {
    void onPrepared(MediaPlayerApi player);

    void onCompletion(MediaPlayerApi player);

    void onError(MediaPlayerApi player);
  }

  void setListener(Listener listener);

  /** Loads and prepares the media at uri; the listener hears when it is prepared or failed. */
  void setDataSource(Context context, Uri uri);

  boolean isPlaying();

  void play();

  void pause();

  /** Stops and unloads the media. */
  void stop();

  void seekTo(long milliseconds);

  long getCurrentPosition();

  long getDuration();

  int getBufferedPercent();

  void setVolume(float left, float right);
}
