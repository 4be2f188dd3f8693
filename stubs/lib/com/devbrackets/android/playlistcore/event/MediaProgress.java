package com.devbrackets.android.playlistcore.event;

/**
 * Stand-in for the PlaylistCore 1 library, which is not served: only the members this app calls.
 * Where playback stands: position and duration in milliseconds, and how much is buffered.
 */
public class MediaProgress {
  private final long position;
  private final int bufferPercent;
  private final long duration;

  public MediaProgress(long position, int bufferPercent, long duration) {
    this.position = position;
    this.bufferPercent = bufferPercent;
    this.duration = duration;
  }

  public long getPosition() {
    return position;
  }

  public long getDuration() {
    return duration;
  }

  public int getBufferPercent() {
    return bufferPercent;
  }

  /** The buffered part from 0 to 1. */
  public float getBufferPercentFloat() {
    return bufferPercent / 100f;
  }
}
