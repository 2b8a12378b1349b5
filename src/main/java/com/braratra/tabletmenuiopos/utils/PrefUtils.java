/*
 * Keeps two settings in the private preferences file tabletmenu: the active host and the app
 * password, which falls back to a built-in default. Saves use apply, so a read straight after a
 * save already sees the new value.
 */
package com.braratra.tabletmenuiopos.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    /**
     * The app password until the user changes it.
     */
    private static final String DEFAULT_APP_PASSWORD = "1234";

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("tabletmenu", Context.MODE_PRIVATE);
    }

    public String getActiveHost(Context context) {
        // An empty string means no host has been activated yet.
        return getPrefs(context).getString("active_host", "");
    }

    public void saveActiveHost(String host, Context context) {
        getPrefs(context).edit().putString("active_host", host).apply();
    }

    public String getAppPassword(Context context) {
        return getPrefs(context).getString("app_password", DEFAULT_APP_PASSWORD);
    }

    public void saveAppPassword(Context context, String password) {
        getPrefs(context).edit().putString("app_password", password).apply();
    }
}
