/*
 * Stand-in for SafeDK's Logger (an ad-monitoring SDK that no registry serves). Only the member
 * the module calls: d writes the message to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
