package com.mivorio.dev905565.app1037057;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context at hand. init is called once with the application
 * context when the app starts.
 */
final class NetworkUtils {
    /**
     * Null until init runs, so every check here needs init first.
     */
    static Context context;

    private NetworkUtils() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only a connected Wi-Fi network counts; mobile and other types answer false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Downloads only need a connection. */
    static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network.
        return manager.getActiveNetworkInfo();
    }
}
