package com.devbrackets.android.playlistcore.service;

import android.app.Service;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * The playback states the playlist service reports, and the commands (intent actions) the
 * playlist manager sends it.
 */
public abstract class PlaylistServiceCore extends Service {
  public static final String ACTION_START = "playlistcore.action.START";
  public static final String ACTION_PLAY_PAUSE = "playlistcore.action.PLAY_PAUSE";
  public static final String ACTION_STOP = "playlistcore.action.STOP";
  public static final String ACTION_SEEK_STARTED = "playlistcore.action.SEEK_STARTED";
  public static final String ACTION_SEEK_ENDED = "playlistcore.action.SEEK_ENDED";
  /** Long: where to start or seek to, in milliseconds. */
  public static final String EXTRA_POSITION = "playlistcore.extra.POSITION";
  /** Boolean: ACTION_START loads the item without starting it. */
  public static final String EXTRA_START_PAUSED = "playlistcore.extra.START_PAUSED";

  public enum PlaybackState {
    RETRIEVING, PREPARING, PLAYING, PAUSED, SEEKING, STOPPED, ERROR
  }
}
