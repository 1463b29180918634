package com.telverel.file.photo;

import android.content.Context;

/**
 * TODO [photos]
 */
public class PhotoFileGetter {
    public static String getFilePathWithID(Context context, String id, boolean unused) {
        return null;
    }

    public static String getThumbnailPathWithID(Context context, String id, boolean unused) {
        return null;
    }
}
