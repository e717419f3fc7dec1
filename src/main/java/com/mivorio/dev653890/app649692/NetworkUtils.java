package com.mivorio.dev653890.app649692;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class NetworkUtils {
    private static volatile Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The application context from init, else the current application. Null when neither is
     * known, and every check then fails open.
     */
    static Context getContext() {
        if (appContext == null) {
            try {
                appContext = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                return null;
            }
        }
        return appContext;
    }

    public static boolean isAvailable() {
        Context context = getContext();
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads may start with a connected network and "auto_download" on; with
     * "wifi_only_downloads" on, the network must also be unmetered.
     */
    public static boolean isDownloadAllowed() {
        Context context = getContext();
        if (context == null) {
            return true;
        }
        if (!isAvailable()) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("auto_download", true)) {
            return false;
        }
        if (prefs.getBoolean("wifi_only_downloads", false)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return !cm.isActiveNetworkMetered();
        }
        return true;
    }
}
