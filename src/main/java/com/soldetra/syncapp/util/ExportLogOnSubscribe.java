/*
 * When subscribed, copies one source file to SM_ExportedLog.txt in a destination directory, emits
 * the copied file and completes, or reports the failure through onError. The caller must set
 * source and destination before subscribing.
 */
package com.soldetra.syncapp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import rx.Observable;
import rx.Subscriber;

final class ExportLogOnSubscribe implements Observable.OnSubscribe<File> {
    File source, destination;

    @Override
    public void call(Subscriber<? super File> subscriber) {
        // The directory is created if missing; if it neither exists nor can be made, nothing is
        // copied.
        if (destination.exists() || destination.mkdirs()) {
            FileChannel inChannel = null, outChannel;
            Exception error = null;

            File expFile = new File(destination.getPath() + File.separator + "SM_ExportedLog.txt");

            try {
                inChannel = new FileInputStream(source).getChannel();
                outChannel = new FileOutputStream(expFile).getChannel();
            } catch (FileNotFoundException e) {
                // If the output file cannot be opened, the input channel that is already open is
                // closed before reporting.
                if (inChannel != null) {
                    try {
                        inChannel.close();
                    } catch (IOException ignored) {
                    }
                }
                subscriber.onError(e);
                return;
            }
            // The exported file is made readable by all users, not only the owner.
            expFile.setReadable(true, false);

            // Errors during the copy or while closing the channels are passed to onError.
            try {
                // The whole file goes to one transferTo call starting at offset 0.
                long amount = inChannel.transferTo(0, inChannel.size(), outChannel);
                Log.d("transfer", "amount: " + amount);
            } catch (Exception e) {
                Log.e("FileUtils", "transfer error", e);
                error = e;
            } finally {
                try {
                    inChannel.close();
                    outChannel.close();
                } catch (IOException | NullPointerException e) {
                    // A copy error takes priority over a close error, so onError reports the first
                    // failure.
                    if (error == null) {
                        error = e;
                    }
                }
            }

            if (error != null) {
                subscriber.onError(error);
                return;
            }
            subscriber.onNext(expFile);
            subscriber.onCompleted();
        } else {
            subscriber.onError(new IOException("cannot make destination directories"));
        }
    }
}
