// Stand-in for Splunk MINT (crash reporting service): logs locally through android.util.Log.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";

    /**
     * The key is ignored and nothing is sent, whereas MINT starts a session reported to its
     * service.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started");
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "exception", e);
    }

    public static void logExceptionMessage(String key, String message, Throwable e) {
        Log.e(TAG, key + ": " + message, e);
    }

    public static void transactionStart(String name) {
        Log.i(TAG, "transaction start: " + name);
    }

    public static void transactionStop(String name) {
        Log.i(TAG, "transaction stop: " + name);
    }

    public static void transactionCancel(String name, String reason) {
        Log.i(TAG, "transaction cancel: " + name + " (" + reason + ")");
    }
}
