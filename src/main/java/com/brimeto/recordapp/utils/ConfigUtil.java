/*
 * Singleton that picks app-specific directories for saved files and cache. It uses app storage on
 * external media when that media is mounted or built in, and internal storage otherwise;
 * getCachePath supplies the directory for compressed MP3 output.
 */
package com.brimeto.recordapp.utils;

import android.content.Context;
import android.os.Environment;

public class ConfigUtil {
    private static final ConfigUtil ourInstance = new ConfigUtil();

    public static ConfigUtil getInstance() {
        return ourInstance;
    }

    private ConfigUtil() {
    }

    public String getStoragePath(Context context) {
        String storagePath;
        // External storage is chosen when it is mounted, or when it is not removable; only
        // removable, unmounted media falls back to internal files.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            storagePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        } else {
            storagePath = context.getFilesDir().getAbsolutePath();
        }
        return storagePath;
    }

    public String getCachePath(Context context) {
        String cachePath;
        // Same test as getStoragePath, but choosing between the external and internal cache
        // directories.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getAbsolutePath();
        } else {
            cachePath = context.getCacheDir().getAbsolutePath();
        }
        return cachePath;
    }
}
