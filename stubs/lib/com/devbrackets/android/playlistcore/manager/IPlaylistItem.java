package com.devbrackets.android.playlistcore.manager;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * One item of a playlist.
 */
public interface IPlaylistItem {

  long getId();

  long getPlaylistId();

  /** ListPlaylistManager.AUDIO or ListPlaylistManager.VIDEO. */
  int getMediaType();

  String getMediaUrl();

  String getDownloadedMediaUri();

  String getThumbnailUrl();

  String getArtworkUrl();

  String getTitle();

  String getAlbum();

  String getArtist();
}
