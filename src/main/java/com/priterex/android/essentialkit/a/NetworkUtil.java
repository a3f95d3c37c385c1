package com.priterex.android.essentialkit.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device state helpers.
 */
public class NetworkUtil {

    /**
     * @return 1 when the device has a connected network, else 0.
     */
    public static int getConnectionState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected() ? 1 : 0;
    }
}
