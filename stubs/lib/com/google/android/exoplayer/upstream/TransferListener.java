package com.google.android.exoplayer.upstream;

/**
 * Stand-in for the ExoPlayer r1 library, which is not served: only the members this app uses.
 * Hears of the transfers a DataSource makes.
 */
public interface TransferListener {

  void onTransferStart();

  void onBytesTransferred(int bytesTransferred);

  void onTransferEnd();
}
