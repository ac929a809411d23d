/*
 * Turns OpenGL frame reads into Android bitmaps, and moves bitmaps to and from JPEG, PNG, Base64
 * and files. glReadPixels returns RGBA bytes with the bottom row first. flipVertically therefore
 * first reorders the channels through fixByteOrder, then swaps rows, so the array fits the ARGB,
 * top-row-first layout that Bitmap.createBitmap expects. flipVertically and fixByteOrder change
 * the array they are given, while toArgb works on a copy. The encoding helpers return null on
 * failure, and the file helpers drop errors.
 */
package com.lanviza.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLException;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.lanviza.LogTags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BitmapUtils {

    public static final int DEFAULT_JPEG_QUALITY = 80;


    /**
     * Reads a w-by-h block whose lower-left corner in GL window coordinates is (x, y). Returns
     * null if the read throws GLException. Must run on the thread that owns the current GL
     * context.
     */
    public static Bitmap captureGlPixels(int x, int y, int w, int h, GL10 gl) {

        int bitmapBuffer[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        int[] pixels;

        try {

            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            pixels = flipVertically(bitmapBuffer, w, h);

        } catch (GLException e) {
            return null;
        }

        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);

    }

    /**
     * Ignores the alpha byte, so fully transparent pixels with zero colour count as black. The
     * centre pixel is tested first, so a frame with a coloured centre returns without reading any
     * row. Otherwise the rows are read one at a time into a single row buffer.
     */
    public static boolean isBlack(Bitmap bmp) {

        // Fast check
        int pixel = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
        if ((pixel & 0x00ffffff) != 0) {
            return false;
        }

        int[] row = new int[bmp.getWidth()];

        for (int i = 0; i < bmp.getHeight(); i++) {

            bmp.getPixels(row, 0, row.length, 0, i, bmp.getWidth(), 1);

            for (int x = 0; x < bmp.getWidth(); x++) {
                if ((row[x] & 0x00ffffff) != 0) {
                    return false;
                }
            }

        }

        Log.d(LogTags.TAG, "All pixels are black");

        return true;

    }

    public static int[] fixByteOrder(int[] bitmapBuffer) {

        // Returns the array unchanged unless the platform is little-endian.
        if (ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN) {
            return bitmapBuffer;
        }

        // (on le) swap the red and blue bytes, keeping alpha and green in place

        int bufferSize = bitmapBuffer.length;

        for (int i = 0; i < bufferSize; i++) {

            // Example: opaque red is read as bytes FF 00 00 FF, giving the int 0xFF0000FF. Blue
            // becomes 0x00 and red becomes 0x00FF0000. Keeping 0xFF000000 from the masked pixel
            // yields 0xFFFF0000, which is opaque red in ARGB.
            int texturePixel = bitmapBuffer[i];
            int blue = (texturePixel >> 16) & 0xff;
            int red = (texturePixel << 16) & 0x00ff0000;
            int pixel = (texturePixel & 0xff00ff00) | red | blue;

            bitmapBuffer[i] = pixel;
        }

        return bitmapBuffer;

    }

    /**
     * Only the top height/2 rows are swapped with their mirror rows. For height 5, rows 0 and 4
     * swap, rows 1 and 3 swap, and row 2 stays. The temporary buffer holds one row during each
     * swap, and its initial fill is overwritten before it is read. The array must hold at least
     * width*height entries.
     */
    public static int[] flipVertically(int[] pixelsBuffer, int width, int height) {

        // flip it vertically
        pixelsBuffer = fixByteOrder(pixelsBuffer);

        int rowOffset1, rowOffset2;

        int pitch = width;

        int tempBuffer[] = new int[pitch];
        for (int j = 0; j < pitch; j++) {
            tempBuffer[j] = 0xffff00ff;
        }

        for (int i = 0; i < (height >> 1); i++) {
            rowOffset1 = i * width;
            rowOffset2 = (height - i - 1) * width;
            System.arraycopy(pixelsBuffer, rowOffset1, tempBuffer, 0, width);
            System.arraycopy(pixelsBuffer, rowOffset2, pixelsBuffer, rowOffset1, width);
            System.arraycopy(tempBuffer, 0, pixelsBuffer, rowOffset2, width);
        }

        return pixelsBuffer;

    }

    /**
     * Converts a raw GL frame (rows bottom-up, RGBA bytes) to ARGB pixels in a new array, so the
     * same frame can be converted again.
     */
    public static int[] toArgb(int[] rawPixels, int width, int height) {

        return flipVertically(rawPixels.clone(), width, height);

    }

    public static void saveJpeg(Bitmap bitmap, String path) {

        saveJpegWithQuality(bitmap, path, DEFAULT_JPEG_QUALITY);

    }

    /**
     * Compression and file errors are swallowed, so the caller cannot tell whether the file was
     * written.
     */
    public static void saveJpegWithQuality(Bitmap bitmap, String path, int quality) {

        try {
            FileOutputStream fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.close();
        } catch (Exception e) {
        }

    }

    /**
     * PNG is lossless, so compress ignores the quality argument of 0. Returns null on
     * OutOfMemoryError or on any other exception.
     */
    public static byte[] toPngBytes(Bitmap bitmap) {

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
            byte[] bytes = baos.toByteArray();
            return bytes;

        } catch (OutOfMemoryError oom) {
            return null;
        } catch (Exception e) {
            return null;
        }

    }

    public static byte[] toJpegBytes(Bitmap bitmap, int quality) {

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] bytes = baos.toByteArray();
            return bytes;

        } catch (OutOfMemoryError oom) {
            return null;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Uses the drawable's intrinsic size. createBitmap throws when that width or height is not
     * positive, as with drawables that report -1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;

    }

    /**
     * The filtered result is sized to the bounding box of the rotated image, so turning a 100x50
     * bitmap by 90 degrees gives 50x100.
     */
    public static Bitmap rotateBitmap(Bitmap original, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

    }

    /**
     * Flag 0 is Base64.DEFAULT. Malformed input makes decode throw IllegalArgumentException.
     */
    public static Drawable decodeBase64Drawable(Resources resources, String base64) {

        byte[] bytes = Base64.decode(base64, 0);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        Drawable drawable = new BitmapDrawable(resources, inputStream);
        return drawable;

    }

    /**
     * Null or all-black frames are only logged. The file name uses the current time in
     * milliseconds. Because saveJpeg hides failures, the logged size is 0 when nothing was
     * written.
     */
    public static void saveScreenshot(Bitmap bitmap) {
        if (bitmap == null || isBlack(bitmap)) {
            Log.d(LogTags.TAG, "The bitmap is null or black");
        } else {

            File file = new File(Environment.getExternalStorageDirectory(),
                    "/images/image-" + System.currentTimeMillis() + ".jpg");
            saveJpeg(bitmap, file.getAbsolutePath());
            Log.d(LogTags.TAG, file.getAbsolutePath() + " size: " + file.length());

        }
    }

}
