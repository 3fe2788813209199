/*
 * Reads the server connection settings from the app's default SharedPreferences. When a key was
 * never stored, it falls back to a built-in default. Each call fetches the preferences again, so a
 * saved change is seen on the next call.
 */
package com.ct.xb.idcardscan;

import android.content.Context;
import android.preference.PreferenceManager;

public class ServerConfig {
    public static String getServerIp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ip", "203.0.113.10");
    }

    public static int getServerPort(Context context) {
        // getInt throws ClassCastException if "port" was stored as some other type, such as a
        // String.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("port", 7443);
    }

    public static String getAccount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("acc", "admin");
    }

    public static String getPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pwd", "YOUR_PASSWORD");
    }

    public static boolean isWssEnabled(Context context) {
        // Defaults to true when "wss" was never saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wss", true);
    }
}
