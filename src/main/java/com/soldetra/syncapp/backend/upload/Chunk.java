/*
 * Splits a byte length into consecutive fixed-size pieces of 4 MiB, each recording its start
 * offset and size, with a shorter last piece holding any remainder; the upload code hashes and
 * sends these pieces in list order.
 */
package com.soldetra.syncapp.backend.upload;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Chunk
{

    private Long offset;
    private Long size;
    /**
     * 4 MiB, which is 4,194,304 bytes.
     */
    private static final Integer CHUNK_SIZE = 4*1024*1024;

    @NonNull
    @Override
    public String toString()
    {
        return "<Chunk offset=" + offset + " size=" + size + ">";
    }

    /**
     * For 10 MiB, the remainder is 2 MiB and the division gives 2, so the count becomes 3: offsets
     * 0, 4 MiB and 8 MiB, with sizes 4, 4 and 2 MiB. An exact multiple gets no short piece, and a
     * length of 0 gives an empty list.
     */
    @NonNull
    public static List<Chunk> createChunks(long fileLength)
    {
        long lastChunkSize = fileLength % CHUNK_SIZE;
        long numChunks = fileLength / CHUNK_SIZE;
        if (lastChunkSize > 0) {
            numChunks++;
        }

        List<Chunk> chunks = new ArrayList<>();
        for (int chunkNum = 0; chunkNum < numChunks; chunkNum++) {
            long chunkSize = CHUNK_SIZE;
            if (lastChunkSize > 0 && chunkNum == (numChunks - 1)) {
                chunkSize = lastChunkSize;
            }
            Chunk chunk = new Chunk();
            // The long cast keeps offsets beyond 2 GiB from overflowing int arithmetic.
            chunk.setOffset((long) chunkNum * CHUNK_SIZE);
            chunk.setSize(chunkSize);
            chunks.add(chunk);
        }
        return chunks;
    }

    public void setOffset(Long offset)
    {
        this.offset = offset;
    }

    public Long getSize()
    {
        return size;
    }

    public void setSize(Long size)
    {
        this.size = size;
    }
}
