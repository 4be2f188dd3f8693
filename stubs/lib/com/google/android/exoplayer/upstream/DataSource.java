package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for the ExoPlayer r1 library, which is not served: only the members this app uses.
 * A source of media bytes read from a position onwards.
 */
public interface DataSource {

  /** Opens the media at uri from position (bytes); returns the bytes left to read, or -1 if unknown. */
  long open(Uri uri, long position) throws IOException;

  /** Reads up to length bytes into buffer; returns the count read, or -1 at the end of the media. */
  int read(byte[] buffer, int offset, int length) throws IOException;

  void close() throws IOException;
}
