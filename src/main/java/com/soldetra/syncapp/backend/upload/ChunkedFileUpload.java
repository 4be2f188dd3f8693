/*
 * Uploads a file, and optionally a downscaled image and a thumbnail held as byte arrays, as
 * fixed-size content blocks, then asks the server to assemble a file from the resulting block
 * references. Every upload takes two streams over identical bytes. The first pass reads stream2 to
 * the end, hashing each chunk and batching server lookups for blocks that already exist. The
 * second pass walks stream1 chunk by chunk, uploading missing blocks and skipping known ones. Both
 * streams must therefore start at the same position. One progress listener spans all three
 * uploads, so the reported percentage covers the combined size.
 */
package com.soldetra.syncapp.backend.upload;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldetra.syncapp.backend.authentication.SMAccountManager;
import com.soldetra.syncapp.backend.error.PublicAPIError;
import com.soldetra.syncapp.backend.error.RetryAbortError;
import com.soldetra.syncapp.backend.restclient.SMHTTP;
import com.soldetra.syncapp.backend.restclient.SMRestClient;
import com.soldetra.syncapp.data.model.FileObject;
import com.soldetra.syncapp.util.ByteStreams;
import com.soldetra.syncapp.util.DownscaledPair;
import com.soldetra.syncapp.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChunkedFileUpload {
    private static final String TAG = Log.getLogTag(ChunkedFileUpload.class);

    private final Context context;

    public ChunkedFileUpload(Context context) {
        this.context = context;
    }

    /**
     * Takes both streams and the optional image pair from fileInformation, and fails before any
     * transfer if no auth token is available. It returns whatever createFileFromBlocks returns for
     * the new file under parent. The streams are not closed here, unlike in uploadCameraFile.
     */
    public String uploadFile(FileObject parent, @NonNull LocalFileInformation.FileInformation fileInformation,
                             long streamLength, String filename, long ctimeMicros, long mtimeMicros,
                             final ProgressCallback progressCallback, SMHTTP.RetryCheckCallback retryCheckCallback)
            throws PublicAPIError, IOException {
        InputStream stream1 = fileInformation.getStream();
        InputStream stream2 = fileInformation.getStream2();
        DownscaledPair downscaledPair = fileInformation.getDownscaledPair();
        String authtoken = SMAccountManager.get().getAuthToken();
        if (authtoken == null) {
            throw new PublicAPIError("Couldn't log in");
        }

        SMRestClient.BlockRefs blockRefs = uploadFileBlocks(stream1, stream2, streamLength, filename, progressCallback,
                downscaledPair, retryCheckCallback);

        Log.checkTimeMicros(TAG, "uploadFile.ctimeMicros", ctimeMicros);
        Log.checkTimeMicros(TAG, "uploadFile.mtimeMicros", mtimeMicros);
        return SMRestClient.createFileFromBlocks(authtoken, parent, filename,
                ctimeMicros, mtimeMicros, retryCheckCallback, blockRefs);
    }

    /**
     * Uses a fresh UploadCheckCallback as the retry check.
     */
    public String uploadCameraFile(
            @NonNull String localFile, String devicePath, String filename,
            long ctimeMicros, long mtimeMicros, @NonNull DownscaledPair bitmaps,
            final ProgressCallback progressCallback)
            throws PublicAPIError, IOException {
        return uploadCameraFile(localFile, devicePath, filename, ctimeMicros, mtimeMicros,
                bitmaps, progressCallback, new UploadCheckCallback());
    }

    public String uploadCameraFile(
            @NonNull String localFile, String devicePath, String filename,
            long ctimeMicros, long mtimeMicros, @NonNull DownscaledPair bitmaps,
            final ProgressCallback progressCallback, SMHTTP.RetryCheckCallback retryCheckCallback)
            throws PublicAPIError, IOException {

        Log.checkTimeMicros(TAG, "uploadCameraFile.ctimeMicros", ctimeMicros);
        Log.checkTimeMicros(TAG, "uploadCameraFile.mtimeMicros", mtimeMicros);

        File file = new File(localFile);
        // Opening two independent streams on the same file lets hashing and uploading each read
        // from byte 0.
        InputStream stream1 = new FileInputStream(file);
        InputStream stream2 = new FileInputStream(file);

        try {
            String authtoken = SMAccountManager.get().getAuthToken();
            if (authtoken == null) {
                throw new PublicAPIError("Couldn't log in");
            }

            SMRestClient.BlockRefs blockRefs = uploadFileBlocks(stream1, stream2, file.length(), filename,
                    progressCallback, bitmaps, retryCheckCallback);

            Log.d(TAG, "Creating file from blocks");
            return SMRestClient.createCameraUploadFromBlocks(authtoken, devicePath, filename,
                    ctimeMicros, mtimeMicros, retryCheckCallback, blockRefs);
        } finally {
            try {
                stream1.close();
                stream2.close();
            } catch (IOException e) {
                Log.e(TAG, "Error in finally", e);
            }
        }
    }

    // main file length plus downscaled and thumbnail sizes
    private long getTotalUploadLength(long mainFileLength, DownscaledPair pair) {
        // For example, a 10,000,000-byte file with a 200,000-byte downscaled image and a
        // 20,000-byte thumbnail gives 10,220,000. A null pair yields just the main length.
        long totalLength = mainFileLength;
        if (pair != null) {
            if (pair.downscaled != null) {
                totalLength += pair.downscaled.length;
            }
            if (pair.thumbnail != null) {
                totalLength += pair.thumbnail.length;
            }
        }
        return totalLength;
    }

    private SMRestClient.BlockRefs uploadFileBlocks(@NonNull InputStream stream1, @NonNull InputStream stream2,
                                       long mainFileLength,
                                       @NonNull String filename,
                                       ProgressCallback callback,
                                       @Nullable DownscaledPair downscaledPair,
                                       SMHTTP.RetryCheckCallback retryCheckCallback)
            throws IOException, PublicAPIError {
        long totalLength = getTotalUploadLength(mainFileLength, downscaledPair);

        // A single listener is shared across all three uploadBlocks calls, so its offset keeps
        // growing from the main file into the images. Its percentage therefore reaches 100 only
        // after the thumbnail.
        ChunkedProgressListener progresslistener = new ChunkedProgressListener(context, totalLength, callback);

        // The main file goes first, then the downscaled image, then the thumbnail. Each completed
        // chunk advances the shared listener.
        ArrayList<String> mainRefs = uploadBlocks(stream1, stream2, mainFileLength, progresslistener,
                "uploadCameraFile mainfile " + filename, retryCheckCallback);
        List<String> downscaledRefs = null;
        List<String> thumbRefs = null;

        if (downscaledPair != null) {
            if (downscaledPair.downscaled != null) {
                // The hashing pass consumes one stream, so each byte array is wrapped twice.
                downscaledRefs = uploadBlocks(
                        new ByteArrayInputStream(downscaledPair.downscaled),
                        new ByteArrayInputStream(downscaledPair.downscaled),
                        downscaledPair.downscaled.length, progresslistener,
                        "uploadCameraFile downscaled " + filename, retryCheckCallback);
            }

            if (downscaledPair.thumbnail != null) {
                thumbRefs = uploadBlocks(
                        new ByteArrayInputStream(downscaledPair.thumbnail),
                        new ByteArrayInputStream(downscaledPair.thumbnail),
                        downscaledPair.thumbnail.length, progresslistener,
                        "uploadCameraFile thumbnail " + filename, retryCheckCallback);
            }
        }

        // A null list marks an image variant that was absent.
        return new SMRestClient.BlockRefs(mainRefs, downscaledRefs, thumbRefs);
    }

    /**
     * Three parallel lists indexed by chunk position. The hashes are filled one per chunk, and
     * contentIds catches up in batches, so contentIds.size() marks the first hash still waiting
     * for lookup.
     */
    class ChunkInfo {
        public final ArrayList<String> hashes = new ArrayList<>();
        public final ArrayList<String> contentIds = new ArrayList<>();
        @NonNull
        public final List<Chunk> chunks;

        public ChunkInfo(long streamLength) {
            chunks = Chunk.createChunks(streamLength);
        }
    }

    @NonNull
    private ChunkInfo findExistingBlocks(String authtoken, @NonNull InputStream stream2, long streamLength,
                                         String logreason, SMHTTP.RetryCheckCallback retryCheckCallback)
            throws PublicAPIError, IOException {
        // Hash each chunk and ask the server which blocks already exist
        Log.d(TAG, logreason + " Preparing block hashes for batch check");
        ChunkInfo chunkinfo = new ChunkInfo(streamLength);
        int nanosec = 0;
        for (Chunk chunk : chunkinfo.chunks) {
            // Limiting the stream to the chunk size makes hashing consume exactly one chunk,
            // leaving stream2 positioned at the next one.
            InputStream limitedStream = ByteStreams.limit(stream2, chunk.getSize());
            String hash = Crypto.sha256_b64(limitedStream);
            chunkinfo.hashes.add(hash);

            // short pause between hashes, growing up to half a millisecond
            if (nanosec < 500_000) {
                // The 10,001 ns steps stop once the value passes 500,000. After 50 steps it holds
                // 500,050, which stays inside the 0–999,999 range that Thread.sleep accepts for
                // nanoseconds.
                nanosec += 10_001;
            }
            try {
                Thread.sleep(0, nanosec);
            } catch (InterruptedException e) {
                // pass, no biggie
            }

            Log.v(TAG, logreason + " Prepare chunk: " + chunk + " Hash: " + hash);

            // look up content ids in batches of 40 hashes, plus the remainder at the end
            if (chunkinfo.hashes.size() - chunkinfo.contentIds.size() < 40 &&
                    chunkinfo.hashes.size() != chunkinfo.chunks.size()) {
                continue;
            }
            List<String> sublist = chunkinfo.hashes.subList(chunkinfo.contentIds.size(), chunkinfo.hashes.size());
            // Content ids are appended in the same order as the hashes, which keeps index i
            // matched to chunk i.
            chunkinfo.contentIds.addAll(SMRestClient.contentIdsFromBlockHashes(authtoken, sublist, retryCheckCallback));
        }
        // Catches a server reply whose length differs from the number of hashes sent, which would
        // otherwise shift every later chunk onto the wrong id.
        if (chunkinfo.contentIds.size() != chunkinfo.hashes.size()) {
            throw new RuntimeException("oops: " + chunkinfo.contentIds.size() + ", " + chunkinfo.hashes.size());
        }
        return chunkinfo;
    }

    @NonNull
    private ArrayList<String> uploadBlocks(@NonNull InputStream stream1, @NonNull InputStream stream2, long streamLength,
                                           @NonNull ChunkedProgressListener progressListener,
                                           String reason, SMHTTP.RetryCheckCallback retryCheckCallback)
            throws PublicAPIError, IOException {
        // The token is fetched again on every call, so the main file and each image variant use
        // whatever token is current.
        String authtoken = SMAccountManager.get().getAuthToken();
        if (authtoken == null) {
            throw new PublicAPIError("Couldn't log in");
        }

        ArrayList<String> contentIds = new ArrayList<>();
        // A zero-length stream returns an empty list without contacting the server.
        if (streamLength > 0) {

            // This call reads stream2 to the end before stream1 is touched.
            ChunkInfo chunkinfo = findExistingBlocks(authtoken, stream2, streamLength,
                    reason, retryCheckCallback);

            for (int index = 0; index < chunkinfo.chunks.size(); index++) {
                Chunk chunk = chunkinfo.chunks.get(index);
                String hash = chunkinfo.hashes.get(index);
                String contentId = chunkinfo.contentIds.get(index);
                // A null or empty id means the server lacks this block, so its bytes must be sent.
                if (contentId == null || contentId.length() <= 0) {
                    // The chunk is read into memory once because stream1 cannot rewind. Each retry
                    // then resends the same bytes from a fresh ByteArrayInputStream.
                    byte[] chunkBytes = ByteStreams.toByteArray(ByteStreams.limit(stream1, chunk.getSize()));

                    for (int retry = 1; retry <= 4; retry++) {
                        try {
                            InputStream limitedStream = new ByteArrayInputStream(chunkBytes);
                            contentId = SMRestClient.uploadBlock(authtoken, limitedStream, hash, chunk.getSize(),
                                    progressListener, retryCheckCallback);
                            break;
                        } catch (RetryAbortError e) {
                            throw e;
                        } catch (PublicAPIError e) {
                            if (retry >= 4) {
                                throw e;
                            }
                            Log.d(TAG, "Error uploading; retry " + retry + " out of 4", e);
                            // The waits are 1 << 2 = 4 s after attempt 1, 16 s after attempt 2 and
                            // 64 s after attempt 3. The fourth failure is thrown instead.
                            int sleepSeconds = (1 << (retry * 2));
                            long sleepMillis = sleepSeconds * 1000;
                            try {
                                Thread.sleep(sleepMillis);
                            } catch (InterruptedException ie) {
                                // pass, no biggie
                            }
                        }
                    }
                    Log.v(TAG, reason + " Chunk uploaded: " + chunk + " link " + contentId);
                    contentIds.add(contentId);
                    // The listener's offset moves only after the whole chunk, because
                    // transferred() reports bytes relative to the current request.
                    progressListener.addAmountTransferred(chunk.getSize());
                } else {
                    contentIds.add(contentId);
                    // skip ahead to the next chunk because this chunk was already
                    // uploaded
                    long skippedBytes;
                    try {
                        // Skipping keeps stream1 aligned with the chunk index even though this
                        // chunk is not read.
                        skippedBytes = stream1.skip(chunk.getSize());
                    } catch (IOException e) {
                        throw new PublicAPIError(e);
                    }

                    // InputStream.skip may skip fewer bytes than requested. A short skip would
                    // misalign every later chunk with its hash, so it fails immediately.
                    if (skippedBytes != chunk.getSize()) {
                        RuntimeException e = new RuntimeException(String.format(
                                "Skipped %s bytes, but only %s were actually skipped",
                                chunk.getSize(), skippedBytes));

                        Log.wtf(TAG, e);
                        throw e;
                    }
                    progressListener.addAmountTransferred(chunk.getSize());
                }
            }

            // A positive length always produces at least one chunk, so an empty list here would
            // mean the chunk list disagrees with the length.
            if (contentIds.size() == 0) {
                throw new PublicAPIError("File had zero chunks. This shouldn't happen");
            }
        } else {
            Log.d(TAG, reason + " Creating empty file");
        }
        return contentIds;
    }

    /**
     * Receives an integer percentage of the combined upload size, computed by
     * ChunkedProgressListener.
     */
    public static abstract class ProgressCallback {
        public abstract void onProgress(int percentProgress);
    }
}
