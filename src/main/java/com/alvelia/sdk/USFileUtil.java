/*
 * Turns a picked file's Uri into a filesystem path: file Uris give their own path, content Uris
 * are looked up in the resolver's _data column, and any other scheme gives null.
 */
package com.alvelia.sdk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/*
 * 选中文件的路径
 */
class USFileUtil {
    static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                int index = cursor.getColumnIndex("_data");
                // Gives null when the provider has no _data column or returns no rows; only the
                // first row is read.
                return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
            } finally {
                cursor.close();
            }
        }
        return null;
    }
}
