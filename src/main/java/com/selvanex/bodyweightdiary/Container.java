package com.selvanex.bodyweightdiary;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * State shared across the activity's restarts.
 */
public class Container {
    public static Context overallCtx;
    // The weight-guess tab is shown while this is true.
    public static boolean music_is_ok = true;
    // True while the weight guess's sound and vibration are switched off.
    public static boolean musicOff = false;
    public static Music music;
    // Address of a screen-hit counter; empty: none.
    public static String hc = "";
    public static String lastActivity = "";

    // Sends one hit for the screen to hc off the UI thread; failures are ignored.
    public static void doHC(final String screen) {
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            hc + "?screen=" + URLEncoder.encode(screen, "UTF-8")).openConnection();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }.start();
    }
}
