package com.devbrackets.android.playlistcore.api;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * The player for video items, owned by the screen that shows it and handed to the playlist manager.
 */
public interface VideoPlayerApi extends MediaPlayerApi {
}
