package com.devbrackets.android.playlistcore.manager;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.devbrackets.android.playlistcore.api.VideoPlayerApi;
import com.devbrackets.android.playlistcore.event.MediaProgress;
import com.devbrackets.android.playlistcore.event.PlaylistItemChange;
import com.devbrackets.android.playlistcore.listener.PlaylistListener;
import com.devbrackets.android.playlistcore.listener.ProgressListener;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore;
import com.devbrackets.android.playlistcore.service.PlaylistServiceCore.PlaybackState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * Keeps the playlist (a list of items and the current position), sends the play commands to the
 * playlist service (getMediaServiceClass, started on getApplication), and hands what the service
 * reports on to the registered listeners, keeping the last of each for later askers.
 */
public abstract class ListPlaylistManager<I extends IPlaylistItem> {
  public static final int AUDIO = 1;
  public static final int VIDEO = 2;

  private final List<PlaylistListener<I>> playlistListeners = new CopyOnWriteArrayList<>();
  private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
  private List<I> items = new ArrayList<>();
  private int currentPosition;
  private long id;
  private int allowedMediaType = AUDIO | VIDEO;
  private VideoPlayerApi videoPlayer;
  private PlaylistItemChange<I> currentItemChange;
  private PlaybackState currentPlaybackState = PlaybackState.STOPPED;
  private MediaProgress currentProgress;

  protected abstract Application getApplication();

  protected abstract Class<? extends Service> getMediaServiceClass();

  public void setParameters(List<I> items, int startIndex) {
    this.items = items;
    currentPosition = startIndex;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  /** Which media types (AUDIO, VIDEO, or both) next and the availability checks consider. */
  public void setAllowedMediaType(int allowedMediaType) {
    this.allowedMediaType = allowedMediaType;
  }

  public I getCurrentItem() {
    return currentPosition >= 0 && currentPosition < items.size() ? items.get(currentPosition) : null;
  }

  /** Makes the item with this id the current one; an unknown id leaves the position as it is. */
  public void setCurrentItem(long itemId) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).getId() == itemId) {
        currentPosition = i;
        return;
      }
    }
  }

  public boolean isNextAvailable() {
    return findAllowed(currentPosition + 1, 1) != -1;
  }

  public boolean isPreviousAvailable() {
    return findAllowed(currentPosition - 1, -1) != -1;
  }

  /** Moves to the next allowed item and returns it, or returns null at the end of the list. */
  public I next() {
    int next = findAllowed(currentPosition + 1, 1);
    if (next == -1) {
      return null;
    }
    currentPosition = next;
    return items.get(next);
  }

  private int findAllowed(int from, int step) {
    for (int i = from; i >= 0 && i < items.size(); i += step) {
      if ((items.get(i).getMediaType() & allowedMediaType) != 0) {
        return i;
      }
    }
    return -1;
  }

  public void setVideoPlayer(VideoPlayerApi videoPlayer) {
    this.videoPlayer = videoPlayer;
  }

  public VideoPlayerApi getVideoPlayer() {
    return videoPlayer;
  }

  /** Plays the current item from seekPosition (ms), or only loads it when startPaused. */
  public void play(long seekPosition, boolean startPaused) {
    getApplication().startService(command(PlaylistServiceCore.ACTION_START)
        .putExtra(PlaylistServiceCore.EXTRA_POSITION, seekPosition)
        .putExtra(PlaylistServiceCore.EXTRA_START_PAUSED, startPaused));
  }

  public void invokePausePlay() {
    getApplication().startService(command(PlaylistServiceCore.ACTION_PLAY_PAUSE));
  }

  public void invokeStop() {
    getApplication().startService(command(PlaylistServiceCore.ACTION_STOP));
  }

  public void invokeSeekStarted() {
    getApplication().startService(command(PlaylistServiceCore.ACTION_SEEK_STARTED));
  }

  public void invokeSeekEnded(long seekPosition) {
    getApplication().startService(command(PlaylistServiceCore.ACTION_SEEK_ENDED)
        .putExtra(PlaylistServiceCore.EXTRA_POSITION, seekPosition));
  }

  private Intent command(String action) {
    return new Intent(getApplication(), getMediaServiceClass()).setAction(action);
  }

  public void registerPlaylistListener(PlaylistListener<I> listener) {
    playlistListeners.add(listener);
  }

  public void unRegisterPlaylistListener(PlaylistListener<I> listener) {
    playlistListeners.remove(listener);
  }

  public void registerProgressListener(ProgressListener listener) {
    progressListeners.add(listener);
  }

  public void unRegisterProgressListener(ProgressListener listener) {
    progressListeners.remove(listener);
  }

  public PlaylistItemChange<I> getCurrentItemChange() {
    return currentItemChange;
  }

  public PlaybackState getCurrentPlaybackState() {
    return currentPlaybackState;
  }

  public MediaProgress getCurrentProgress() {
    return currentProgress;
  }

  /** Called by the playlist service. */
  public void onPlaylistItemChanged(I currentItem, boolean hasNext, boolean hasPrevious) {
    currentItemChange = new PlaylistItemChange<>(currentItem, hasNext, hasPrevious);
    for (PlaylistListener<I> listener : playlistListeners) {
      if (listener.onPlaylistItemChanged(currentItem, hasNext, hasPrevious)) {
        return;
      }
    }
  }

  /** Called by the playlist service. */
  public void onPlaybackStateChanged(PlaybackState playbackState) {
    currentPlaybackState = playbackState;
    for (PlaylistListener<I> listener : playlistListeners) {
      if (listener.onPlaybackStateChanged(playbackState)) {
        return;
      }
    }
  }

  /** Called by the playlist service. */
  public void onProgressUpdated(MediaProgress progress) {
    currentProgress = progress;
    for (ProgressListener listener : progressListeners) {
      if (listener.onProgressUpdated(progress)) {
        return;
      }
    }
  }
}
