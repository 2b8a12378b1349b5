/*
 * Wi-Fi helpers that report whether Wi-Fi carries the active connection, along with the current
 * SSID and IPv4 address. They also join one of four fixed networks chosen by radio button id. When
 * Wi-Fi is off, joining takes two calls: connectNewWifi stores the id in enablingWifiID, switches
 * Wi-Fi on and returns, and a later call made once Wi-Fi reports enabled finishes the join. A
 * network already configured is reused by its quoted SSID, and one that is not configured is added
 * as an open network.
 */
package com.braratra.tabletmenuiopos.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.braratra.tabletmenuiopos.R;

import java.util.List;

public class NetworkUtils {
    /**
     * The radio button id of a network chosen while Wi-Fi was off, or -1 when none waits.
     */
    public static int enablingWifiID = -1;

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null and reads as not connected, and a connected mobile network
        // also gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    public static String getCurrentSsid(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        // Removes the double quotes the SSID comes wrapped in, so "TMK01" becomes TMK01.
        return info.getSSID().replace("\"", "");
    }

    public static String getIpAddr(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        // An address of zero means none is assigned and yields null; otherwise the int is
        // formatted as dotted IPv4.
        if (info == null || info.getIpAddress() == 0) {
            return null;
        }
        return Formatter.formatIpAddress(info.getIpAddress());
    }

    public static void connectNewWifi(Context context, int wifiID) {
        String ssid;
        if (wifiID == R.id.wifi_1) {
            ssid = "tabletmenukaart";
        } else if (wifiID == R.id.wifi_2) {
            ssid = "TMK01";
        } else if (wifiID == R.id.wifi_3) {
            ssid = "TMK02";
        } else if (wifiID == R.id.wifi_4) {
            ssid = "TMK3";
        } else {
            // Any other id, -1 included, leaves Wi-Fi untouched.
            return;
        }

        WifiManager wifiManager = getWifiManager(context);
        // MainActivity's WifiReceiver calls back here once Wi-Fi reports enabled.
        if (!wifiManager.isWifiEnabled()) {
            enablingWifiID = wifiID;
            wifiManager.setWifiEnabled(true);
            return;
        }

        String quotedSsid = "\"" + ssid + "\"";
        int networkId = -1;
        // Configured SSIDs are stored with quotes, so the match uses the quoted form, and if two
        // configs match the later one wins.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quotedSsid.equals(config.SSID)) {
                    networkId = config.networkId;
                }
            }
        }
        // With no saved config, one with no key management (an open network) is added, and the id
        // that addNetwork returns is used.
        if (networkId == -1) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = quotedSsid;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            networkId = wifiManager.addNetwork(config);
        }

        // Passing true to enableNetwork disables the other configured networks, so the reconnect
        // can only pick this one.
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }
}
