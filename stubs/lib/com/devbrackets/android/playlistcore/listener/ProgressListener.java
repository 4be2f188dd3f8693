package com.devbrackets.android.playlistcore.listener;

import com.devbrackets.android.playlistcore.event.MediaProgress;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * Told of playback progress, about once a second while an item is loaded. Listeners are told in
 * the order they were registered until one returns true (handled).
 */
public interface ProgressListener {

  boolean onProgressUpdated(MediaProgress progress);
}
