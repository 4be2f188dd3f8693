package com.devbrackets.android.playlistcore.api;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * The player for audio items; the playlist service owns it and releases it when it stops.
 */
public interface AudioPlayerApi extends MediaPlayerApi {

  void release();
}
