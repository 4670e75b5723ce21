/*
 * Logs String.format-formatted messages at error level under one tag.
 */
package com.rallato.coloring;

import android.util.Log;

public class L {

    public static String TAG = "Coloring";

    public static void e(String mes, Object... args) {
        Log.e(TAG, String.format(mes, args));
    }
}
