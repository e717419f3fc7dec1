package com.mivorio.dev653890.app649692;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

public class CacheSettings {

    /**
     * Caching is on with the "cache_enabled" preference (default true) while the storage holding
     * the cache directory is mounted. Without a context it fails open.
     */
    public static boolean isCacheEnabled() {
        Context context = NetworkUtils.getContext();
        if (context == null) {
            return true;
        }
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cache_enabled", true)) {
            return false;
        }
        return context.getExternalFilesDir(null) == null
                || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
