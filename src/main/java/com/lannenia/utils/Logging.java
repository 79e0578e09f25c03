/*
 * Sends verbose log messages under one fixed tag, optionally with a throwable's stack trace.
 */
package com.lannenia.utils;

import android.util.Log;

public class Logging {
    private static final String TAG = "SMSServer";

    public static void Log(String message, Throwable e) {
        Log.v(TAG, message, e);
    }

    public static void Log(String message) {
        Log.v(TAG, message);
    }
}
