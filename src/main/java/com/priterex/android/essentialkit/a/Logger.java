/*
 * Sends the library's messages to Android's log under one shared tag, at debug, error or warning
 * level.
 */
package com.priterex.android.essentialkit.a;

import android.util.Log;

/**
 * Logging of the library.
 */
public class Logger {

    private static final String TAG = "EssentialKit";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }
}
