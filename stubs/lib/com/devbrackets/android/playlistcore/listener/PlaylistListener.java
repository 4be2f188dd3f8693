package com.devbrackets.android.playlistcore.listener;

import com.devbrackets.android.playlistcore.manager.IPlaylistItem;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * Told of item changes and playback state changes. Listeners are told in the order they were
 * registered until one returns true (handled).
 */
public interface PlaylistListener<I extends IPlaylistItem> {

  boolean onPlaylistItemChanged(I currentItem, boolean hasNext, boolean hasPrevious);

  boolean onPlaybackStateChanged(PlaylistServiceCore.PlaybackState playbackState);
}
