package com.selretro.utils;

import android.graphics.Bitmap;

public class ImageUtil {

    /** A null bitmap (bytes that were not an image) stays null. */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        if (bitmap == null) {
            return null;
        }
        // filter true smooths the scaled image at some extra cost.
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }
}
