/*
 * Stand-in for the watch system's big-data reporter com.huawei.bd.Reporter (not served by any
 * registry): only the members the app calls. Each event is written as one log line.
 */
package com.huawei.bd;

import android.content.Context;
import android.util.Log;

public class Reporter {
    private static final String TAG = "BdReporter";

    public static boolean e(Context context, int eventId, String eventMsg) {
        Log.i(TAG, "e " + eventId + " " + eventMsg);
        return context != null;
    }

    public static boolean e(Context context, int eventId, String eventMsg, int priority) {
        Log.i(TAG, "e " + eventId + " " + eventMsg + " priority " + priority);
        return context != null;
    }
}
