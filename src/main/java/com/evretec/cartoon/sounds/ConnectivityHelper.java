package com.evretec.cartoon.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for components that hold no Context. AudioCacheService hands over the
 * application context when it is created.
 */
final class ConnectivityHelper {

    static Context context;

    private ConnectivityHelper() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isOnline() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
