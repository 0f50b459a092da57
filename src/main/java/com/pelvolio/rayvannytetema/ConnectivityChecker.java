package com.pelvolio.rayvannytetema;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection; it asks the platform once given a context.
 */
final class ConnectivityChecker {

    private static ConnectivityManager connectivityManager;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
