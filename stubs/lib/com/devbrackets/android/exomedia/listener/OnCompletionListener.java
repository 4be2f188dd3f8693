package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for the ExoMedia 2 library, which is not served: only the members this app calls.
 * Told when the media has played to its end.
 */
public interface OnCompletionListener {

  void onCompletion();
}
