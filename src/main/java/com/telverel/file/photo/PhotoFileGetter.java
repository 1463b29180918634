package com.telverel.file.photo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Finds an image's file and its thumbnail's file from its MediaStore id.
 */
public class PhotoFileGetter {
    /**
     * The image's DATA path, or null when MediaStore has no such image.
     */
    public static String getFilePathWithID(Context context, String id, boolean unused) {
        return queryPath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, id);
    }

    /**
     * The DATA path of the image's thumbnail, or null when it has none.
     */
    public static String getThumbnailPathWithID(Context context, String id, boolean unused) {
        return queryPath(context, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID, id);
    }

    private static String queryPath(Context context, Uri uri, String column, String idColumn, String id) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column},
                idColumn + "=?", new String[]{id}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
            cursor.close();
        }
        Log.d("AWSENDER", "PhotoFileGetter::queryPath " + uri + " id = " + id + " path = " + path);
        return path;
    }
}
