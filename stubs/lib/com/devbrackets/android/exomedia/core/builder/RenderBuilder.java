package com.devbrackets.android.exomedia.core.builder;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.TransferListener;

import java.io.IOException;

/**
 * Stand-in for the ExoMedia 2 library, which is not served: only the members this app calls.
 * Says where a player reads its media: from the DataSource that createDataSource gives, or,
 * when that is null, straight from the uri.
 */
public class RenderBuilder {
  protected final Context context;
  protected final String userAgent;
  protected final String uri;

  public RenderBuilder(Context context, String userAgent, String uri) {
    this.context = context;
    this.userAgent = userAgent;
    this.uri = uri;
  }

  protected DataSource createDataSource(Context context, TransferListener transferListener, String userAgent) {
    return null;
  }

  /** Sets the player's data source (MediaDataSource needs API 23; older players read the uri). */
  public void buildRenderers(MediaPlayer player) throws IOException {
    DataSource source = createDataSource(context, null, userAgent);
    if (source == null || Build.VERSION.SDK_INT < 23) {
      player.setDataSource(context, Uri.parse(uri));
    } else {
      player.setDataSource(new SourceAdapter(source, Uri.parse(uri)));
    }
  }

  /** Serves the player's random reads from a DataSource, reopening it when the player jumps. */
  private static class SourceAdapter extends MediaDataSource {
    private final DataSource source;
    private final Uri uri;
    private long position = -1;
    private long size = -2;

    SourceAdapter(DataSource source, Uri uri) {
      this.source = source;
      this.uri = uri;
    }

    @Override
    public synchronized int readAt(long at, byte[] buffer, int offset, int count) throws IOException {
      if (size >= 0 && at >= size) {
        return -1;
      }
      if (at != position) {
        close();
        long left = source.open(uri, at);
        if (size == -2) {
          size = left < 0 ? -1 : at + left;
        }
        position = at;
      }
      int read = source.read(buffer, offset, count);
      if (read > 0) {
        position += read;
      }
      return read;
    }

    @Override
    public synchronized long getSize() throws IOException {
      if (size == -2) {
        readAt(0, new byte[0], 0, 0);
      }
      return size;
    }

    @Override
    public synchronized void close() throws IOException {
      if (position != -1) {
        position = -1;
        source.close();
      }
    }
  }
}
