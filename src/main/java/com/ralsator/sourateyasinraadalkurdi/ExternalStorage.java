/*
 * Checks external storage with one static state query.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.os.Environment;

public class ExternalStorage {
    /**
     * True when the external storage, where downloads are cached, is mounted for writing.
     */
    public static boolean isAvailable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
