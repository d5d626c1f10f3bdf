package com.cysavo.smeeth.logic;

import android.util.Log;

/**
 * The app's log: every line goes to logcat under one tag.
 */
public class Logger {

    private static final String TAG = "smeeth";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
