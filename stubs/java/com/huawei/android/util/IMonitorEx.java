/*
 * Stand-in for the watch system's com.huawei.android.util.IMonitorEx event monitor (not served by
 * any registry): only the members the app calls. Each call writes one log line; sendEvent logs
 * the event id with every parameter set on the stream.
 */
package com.huawei.android.util;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class IMonitorEx {
    private static final String TAG = "IMonitorEx";

    public static EventStreamEx openEventStream(int eventId) {
        Log.i(TAG, "openEventStream " + eventId);
        return new EventStreamEx(eventId);
    }

    public static boolean sendEvent(EventStreamEx stream) {
        Log.i(TAG, "sendEvent " + stream.eventId + " " + stream.params);
        return true;
    }

    public static void closeEventStream(EventStreamEx stream) {
        Log.i(TAG, "closeEventStream " + stream.eventId);
    }

    public static class EventStreamEx {
        private final int eventId;

        private final Map<String, Object> params = new LinkedHashMap<>();

        EventStreamEx(int eventId) {
            this.eventId = eventId;
        }

        public EventStreamEx setParam(EventStreamEx stream, String key, int value) {
            stream.params.put(key, value);
            Log.i(TAG, "setParam " + stream.eventId + " " + key + "=" + value);
            return stream;
        }

        public EventStreamEx setParam(EventStreamEx stream, String key, String value) {
            stream.params.put(key, value);
            Log.i(TAG, "setParam " + stream.eventId + " " + key + "=" + value);
            return stream;
        }
    }
}
