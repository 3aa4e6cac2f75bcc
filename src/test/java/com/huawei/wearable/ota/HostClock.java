package com.huawei.wearable.ota;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep returns at once, so a worker thread that waits (the Wi-Fi wait,
 * retries, progress loops) runs ahead of everything else. On the watch the thread really waits:
 * here it waits a fiftieth of the time, then the clock moves on by the whole time as before.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostClock extends ShadowPausedSystemClock {
    private static final long SCALE = 50;

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis / SCALE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
