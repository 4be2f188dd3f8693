package com.devbrackets.android.playlistcore.event;

import com.devbrackets.android.playlistcore.manager.IPlaylistItem;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * The playlist's current item, and whether there are items before and after it.
 */
public class PlaylistItemChange<I extends IPlaylistItem> {
  private final I currentItem;
  private final boolean hasNext;
  private final boolean hasPrevious;

  public PlaylistItemChange(I currentItem, boolean hasNext, boolean hasPrevious) {
    this.currentItem = currentItem;
    this.hasNext = hasNext;
    this.hasPrevious = hasPrevious;
  }

  public I getCurrentItem() {
    return currentItem;
  }

  public boolean hasNext() {
    return hasNext;
  }

  public boolean hasPrevious() {
    return hasPrevious;
  }
}
