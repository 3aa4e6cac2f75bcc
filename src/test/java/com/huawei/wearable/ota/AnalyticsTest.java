/*
 * Checks the analytics lines the app writes to the Android log, read back through Robolectric's
 * ShadowLog, when a check finds nothing newer and when a running download is paused. Each test
 * drives a fresh Device through the app's states and then matches whole messages under the
 * BdReporter and IMonitorEx tags. logged keeps settling the device until a match appears or five
 * seconds of real time pass.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertTrue;

import com.huawei.wearable.ota.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Big-data and HiView events. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Device device;

    @Before
    public void setUp() {
        // The Device constructor also sets Wi-Fi and an 80% battery on USB, which is where the
        // "wlan" and "battery":80 fields below come from.
        device = new Device(Device.START_BUILD);
    }

    private boolean logged(String tag, String regex) {
        // String.matches must match the whole message, so the patterns escape dots and braces.
        return device.waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.matches(regex)), 5000);
    }

    @Test
    public void noNewVersion() {
        // The device already runs the newest catalog build, so the check ends in state 1 with code
        // 1000.
        device.setBuild(Device.NEW_BUILD);
        device.openMain(1, 1000);
        assertTrue(logged("BdReporter", "e 1 \\{\"err\":1000,\"local\":\"WATCH-1\\.0\\.0\\.101\"\\} priority 5"));
        assertTrue(logged("IMonitorEx", "sendEvent 907117008 \\{ErrorType=1, Errcode=1000\\}"));
        assertTrue(logged("IMonitorEx", "sendEvent 907117004 \\{errorType=1000, url=https://query\\.update\\.example/"
                + "ring/v2/CheckEx\\.action\\?.*, networkType=2, statusCode=200, serverIp=, "
                + "result=check success but no new version, apkVersion=1\\.0\\.0\\}"));
    }

    @Test
    public void downloadPause() {
        MainActivity main = device.openNewVersion();
        // The server is throttled so the download is still running when pause is tapped.
        Device.server().setRate(40 * 1024);
        // an unbound watch's tap allows mobile data
        device.tap(main, R.id.btn_download_and_Install);
        assertTrue(logged("BdReporter", "e 3 \\{\"beginSize\":0,\"networkType\":\"wlan\",\"allowMobile\":true,"
                + "\"battery\":80\\} priority 25"));
        device.tap(main, R.id.tv_pause_and_resume);
        device.waitForState(7, 1011);
        // endSize is matched as any number because the byte count at pause depends on timing.
        assertTrue(logged("BdReporter", "e 4 \\{\"err\":1011,\"endSize\":\\d+,\"battery\":80\\} priority 25"));
        assertTrue(logged("IMonitorEx", "sendEvent 907117005 \\{errorType=1011, versionId=WATCH-1\\.0\\.0\\.101, "
                + "networkType=2, serverIp=, errorCode=1011, md5=, url=https://query\\.update\\.example/firmware/"
                + "WATCH-1\\.0\\.0\\.101/, apkVersion=1\\.0\\.0\\}"));
    }
}
