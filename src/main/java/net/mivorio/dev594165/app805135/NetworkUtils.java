/*
 * Static checks on the ConnectivityManager's active network, which it gets from
 * AudioApplication.getContext(), so callers pass no Context.
 */
package net.mivorio.dev594165.app805135;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network state, from the ConnectivityManager. */
public class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        // A connected mobile network returns false here but true from isNetworkAvailable.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when a network is connected. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and no active network both come back as null, which the callers treat as
        // offline.
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }
}
