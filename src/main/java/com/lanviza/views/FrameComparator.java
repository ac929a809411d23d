/*
 * Detects whether a bitmap differs from a reference frame. It stores one hash per pixel row of the
 * reference, then rehashes each row of the candidate and compares. Rows are read one at a time
 * into a reused buffer.
 */
package com.lanviza.views;

import android.graphics.Bitmap;

import java.util.Arrays;

public class FrameComparator {

    private int width;
    private int height;
    private int[] rowHashes;

    public FrameComparator(Bitmap frontBuffer) {

        width = frontBuffer.getWidth();
        height = frontBuffer.getHeight();

        rowHashes = new int[height];

        int[] row = new int[width];

        for (int i = 0; i < height; i++) {

            frontBuffer.getPixels(row, 0, width, 0, i, width, 1);

            int rowHash = Arrays.hashCode(row);
            rowHashes[i] = rowHash;

        }

    }

    /**
     * Null or differently sized bitmaps count as changed. Otherwise the first row whose hash
     * differs returns true. Rows with equal hashes are treated as equal, so a hash collision
     * reports no change.
     */
    public boolean isChangedFrom(Bitmap backBuffer) {

        if (backBuffer == null) {
            return true;
        }

        if (width != backBuffer.getWidth() || height != backBuffer.getHeight()) {
            return true;
        }

        int[] row = new int[width];

        for (int i = 0; i < height; i++) {

            backBuffer.getPixels(row, 0, width, 0, i, width, 1);

            int rowHash = Arrays.hashCode(row);

            if (rowHash != rowHashes[i]) {
                return true;
            }

        }

        return false;
    }

    /**
     * Combines the row hashes, so frames with identical row hashes give equal values.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(rowHashes);
    }

}
