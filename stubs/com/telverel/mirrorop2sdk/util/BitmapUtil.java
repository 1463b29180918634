/*
 * Part of the sender SDK's API, written here because the SDK cannot be had. Unlike the rest of
 * this folder it does the real work: it scales a screen image into a JPEG thumbnail.
 */
package com.telverel.mirrorop2sdk.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
    private static BitmapUtil sBitmapUtil = null;

    public static synchronized BitmapUtil getInstance() {
        if (sBitmapUtil == null)
            sBitmapUtil = new BitmapUtil();
        return sBitmapUtil;
    }

    /**
     * The bitmap scaled to width x height, as JPEG bytes.
     */
    public byte[] transformBitmap(Bitmap bitmap, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        if (scaled != bitmap)
            scaled.recycle();
        return out.toByteArray();
    }
}
