package com.priterex.android.essentialkit.a;

import android.util.Log;

/**
 * Logging of the library: a debug, b error, c warning.
 */
public class c {

    private static final String TAG = "EssentialKit";

    public static void a(String message) {
        Log.d(TAG, message);
    }

    public static void b(String message) {
        Log.e(TAG, message);
    }

    public static void c(String message) {
        Log.w(TAG, message);
    }
}
