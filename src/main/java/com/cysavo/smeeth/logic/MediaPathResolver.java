/*
 * Turns a picked URI into a file system path. Document ids on primary storage are joined to the
 * storage root, and media documents are looked up by row in MediaStore and read from the data
 * column. File URIs give their own path, and any other URI is queried directly, with its own path
 * as the last fallback.
 */
package com.cysavo.smeeth.logic;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/** The file path behind a picked media document (content://…/document/video:12 and the like). */
public class MediaPathResolver {

    public static String resolve(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // For example, id "primary:DCIM/a.jpg" gives the storage root plus "/DCIM/a.jpg".
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            Uri content;
            switch (split[0]) {
                case "image":
                    content = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "audio":
                    content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                case "video":
                    content = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                default:
                    content = null;
                    break;
            }
            // For example, "video:12" queries row 12 of the video collection; a non-numeric id or
            // an unknown type falls through to the checks below.
            if (content != null && split.length > 1 && split[1].matches("\\d+")) {
                return dataColumn(context, ContentUris.withAppendedId(content, Long.parseLong(split[1])));
            }
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return dataColumn(context, uri);
    }

    private static String dataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            // provider without a data column
        }
        // Reached when the cursor is null or empty, or when the query throws, for instance because
        // the provider has no data column.
        return uri.getPath();
    }
}
