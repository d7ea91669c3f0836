/*
 * Prepares pictures for the display: scales a decoded bitmap with filtering and encodes it as JPEG
 * at quality 100; a null bitmap yields null or an empty array rather than an exception.
 */
package com.ralveza.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    /**
     * Scales to width x height. A null bitmap (a path that didn't decode) is passed on as null.
     */
    public static Bitmap scaleImageTo(Bitmap bitmap, int width, int height) {
        if (bitmap == null)
            return null;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The JPEG file bytes that the display stores or shows; empty for a null bitmap.
     */
    public static byte[] bitmapToByte(Bitmap bitmap) {
        if (bitmap == null)
            return new byte[0];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
}
