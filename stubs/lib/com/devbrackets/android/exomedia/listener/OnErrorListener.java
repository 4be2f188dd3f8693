package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for the ExoMedia 2 library, which is not served: only the members this app calls.
 * Told when the media can't be loaded or played.
 */
public interface OnErrorListener {

  /** Returns true when the error has been handled. */
  boolean onError();
}
