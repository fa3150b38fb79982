package com.selrivio.myapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells from the system's connectivity whether downloads can run.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    /**
     * Gives the checker the app's context; the cache service does so when it is created.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo network = activeNetwork();
        return (network != null) && network.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        return (network != null) && network.isConnected() && (network.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
