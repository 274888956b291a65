/*
 * Builds a one-line text summary of the active network: offline when no capabilities are reported,
 * otherwise the network, its VPN, Wi-Fi and cellular transports, and MTU.
 */
package com.priroria.firstmission;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

final class NetworkStatus {
    static String describe(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            if (capabilities == null) return "network=offline";
            // MTU is read only on API 29 and above with link properties present; otherwise it
            // prints unavailable.
            return "network_default=" + network
                    + " vpn=" + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    + " wifi=" + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    + " cellular=" + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    + " mtu=" + (properties != null && Build.VERSION.SDK_INT >= 29 ? properties.getMtu() : "unavailable");
        } catch (RuntimeException error) {
            // Runtime failures, such as a null service or a SecurityException, become their class
            // name instead of propagating.
            return "network_status=" + error.getClass().getSimpleName();
        }
    }
}
