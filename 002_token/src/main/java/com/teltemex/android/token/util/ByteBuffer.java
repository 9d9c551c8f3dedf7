/*
 * Hands out a byte array as consecutive chunks of at most a fixed size, advancing a read position
 * after each chunk.
 */
package com.teltemex.android.token.util;

import java.util.Arrays;

public class ByteBuffer {
    private final byte[] mBytes;
    private final int mMaxChunkSize;
    private int mCurrPointer = 0;
    private int mRemainingBytes = 0;

    public ByteBuffer(byte[] bytes, int maxChunkSize) {
        mBytes = bytes;
        mMaxChunkSize = maxChunkSize;
        mRemainingBytes = bytes.length;
    }

    /**
     * Returns null once exhausted; e.g. 10 bytes with max 4 give chunks of 4, 4, then 2.
     */
    public byte[] getNextChunk() {
        if (mRemainingBytes == 0) return null;
        final int amountToRead = mRemainingBytes > mMaxChunkSize ? mMaxChunkSize : mRemainingBytes;
        final byte[] retval = Arrays.copyOfRange(mBytes, mCurrPointer, mCurrPointer+amountToRead);
        mRemainingBytes -= amountToRead;
        mCurrPointer += amountToRead;
        return retval;
    }

    public boolean hasData() {
        return mRemainingBytes > 0;
    }
}
