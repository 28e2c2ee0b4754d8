package com.mivorio.dev905565.app1037057;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context at hand. init is called once with the application
 * context when the app starts.
 */
final class NetworkUtils {
    static Context context;

    private NetworkUtils() {
    }

    static void init(Context appContext) {
        context = appContext;
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
