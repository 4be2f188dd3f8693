/*
 * Returns a cold Observable that, on each subscription, appends the lines of several text files to
 * one destination file and emits that file once every input has been read. Inputs are read one
 * after another in array order and missing ones are skipped. The first I/O failure ends the work
 * through onError without emitting the file.
 */
package com.soldetra.syncapp.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import rx.Observable;
import rx.Subscriber;

public class FileUtils {
    public static Observable<File> mergeFilesAndExport(final File[] files, final String destinationPath) {
        return Observable.create(
            new Observable.OnSubscribe<File>() {
                @Override
                public void call(Subscriber<? super File> subscriber) {
                    File outFile = new File(destinationPath);
                    File parent = outFile.getParentFile();

                    // Missing parent directories are created; if that fails, opening the writer
                    // below fails and is reported.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }


                    FileWriter fstream = null;
                    BufferedWriter out = null;
                    try {
                        // Append mode keeps any existing content at destinationPath, so
                        // subscribing again appends the inputs a second time.
                        fstream = new FileWriter(outFile, true);
                        out = new BufferedWriter(fstream);
                    } catch (IOException e) {
                        subscriber.onError(e);
                        return;
                    }


                    for (File f : files) {
                        if (!f.exists()) {
                            Log.w("FileUtils", "one of the provided files doesn't exist, skip");
                            continue;
                        }
                        System.out.println("merging: " + f.getName());
                        FileInputStream fis = null;


                        try {
                            fis = new FileInputStream(f);
                            BufferedReader in = new BufferedReader(new InputStreamReader(fis));

                            String aLine;
                            // Copying line by line rewrites each line ending as the platform
                            // separator and ends the output with one even when a source lacked it;
                            // the reader uses the default charset.
                            while ((aLine = in.readLine()) != null) {
                                if (out != null) {
                                    out.write(aLine);
                                    out.newLine();
                                }
                            }

                            in.close();
                        } catch (IOException e) {
                            // On a read error the writer is closed, flushing what was already
                            // merged, before onError; the input stream is still closed in finally.
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                            subscriber.onError(e);
                            return;
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }

                    }

                    if (out != null) {
                        try {
                            // Closing flushes the buffered writer, so a failure here means the
                            // merged output may be incomplete, and it is reported instead of
                            // emitted.
                            out.close();
                        } catch (IOException e) {
                            subscriber.onError(e);
                            return;
                        }
                    }
                    subscriber.onNext(outFile);
                    subscriber.onCompleted();
                }
            });
    }

}
