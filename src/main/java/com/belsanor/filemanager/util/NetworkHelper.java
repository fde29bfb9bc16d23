package com.belsanor.filemanager.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.belsanor.filemanager.FileManagerApplication;

/**
 * Network facts about the device itself.
 */
public final class NetworkHelper {

    private NetworkHelper() {
    }

    /**
     * The device's Wi-Fi address as told by WifiManager, e.g. "192.168.1.5", or null when there is
     * none. Needs ACCESS_WIFI_STATE.
     */
    public static String getLocalIPv4Address() {
        final WifiManager wifi = (WifiManager) FileManagerApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The int holds the address with its first octet in the lowest byte.
        final int ip = wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }
}
