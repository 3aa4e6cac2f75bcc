/*
 * Checks what the app reports to the watch's cloud service and to the update server. Cloud status
 * uploads are looked up by state number through reported, which returns the first matching record
 * or null; update server reports are parsed as JSON. setUp fixes the serial before the device is
 * built, so reports carry a known id that the log must hide.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.ui.MainActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/** Reports to the watch's cloud and to the OTA server. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private Device device;

    @Before
    public void setUp() {
        // Set before the device is created, so every report carries this serial.
        ShadowBuild.setSerial("SN0042");
        device = new Device(Device.START_BUILD);
    }

    /**
     * Returns the first upload whose state field equals the argument, or null; later uploads of
     * the same state are not seen.
     */
    private JSONObject reported(String state) {
        for (JSONObject status : Device.cloudStates()) {
            if (state.equals(status.optString("state"))) {
                return status;
            }
        }
        return null;
    }

    @Test
    public void checkStatesAndTheNewVersionNoticeReachTheCloud() throws Exception {
        // Opening the screen at 6/1000 runs the check whose uploads and notice are read below.
        device.openMain(6, 1000);
        assertTrue(device.waitFor(() -> reported("6") != null && !Device.cloudRequests("sendNotice").isEmpty(),
                5000));
        // State 3 carries error_code as a number, while state 6 sends it as the string "1000".
        assertEquals(1000, reported("3").getInt("error_code"));
        JSONObject found = reported("6");
        assertEquals("1000", found.getString("error_code"));
        assertEquals(Device.START_BUILD, found.getJSONObject("check_filter").getJSONObject("rules")
                .getString("Firmware"));
        JSONObject notice = Device.cloudRequests("sendNotice").get(0);
        assertEquals(2015, notice.getInt("type"));
        assertEquals("A new watch system version is available", notice.getString("title"));
        // The notice is sent with an empty dstHuids array.
        assertEquals(0, notice.getJSONArray("dstHuids").length());
    }

    @Test
    public void downloadReportsItsProgress() throws Exception {
        MainActivity main = device.openNewVersion();
        Device.server().setRate(100 * 1024);
        device.tap(main, R.id.btn_download_and_Install);
        assertTrue(device.waitFor(() -> reported("8") != null, 10000));
        int progress = reported("8").getInt("download_progress");
        // Read while the download runs, so the progress must be below 100.
        assertTrue(progress >= 0 && progress < 100);
    }

    @Test
    public void emptyRepliesAreRetriedThenSentAsync() {
        MainActivity main = device.openNewVersion();
        // Without a network the download stops at 7/1004 and its state upload keeps failing.
        device.noNetwork();
        device.tap(main, R.id.btn_download_and_Install);
        device.waitForState(7, 1004);
        assertTrue(device.waitFor(() -> ShadowLog.getLogsForTag("HwWearableManager").stream()
                .anyMatch(l -> l.msg.startsWith("requestDataJsonAsync uploadWatchStatus importantUpdateState")), 10000));
        // Ten state-7 uploads are expected: the retries made before the asynchronous send logged
        // above.
        List<JSONObject> tries = Device.cloudStates().stream().filter(s -> "7".equals(s.optString("state")))
                .collect(Collectors.toList());
        assertEquals(10, tries.size());
    }

    @Test
    public void updateReportsCarryTheUpdateLogWithTheDeviceIdMaskedInTheLog() throws Exception {
        MainActivity main = device.openNewVersion();
        device.tap(main, R.id.btn_download_and_Install);
        assertTrue(device.waitFor(() -> Device.server().reports().size() == 2, 10000));
        JSONObject report = new JSONObject(Device.server().reports().get(0));
        assertEquals("1", report.getString("operateType"));
        JSONObject log = report.getJSONObject("updateLog");
        assertEquals("SN0042", log.getString("deviceId"));
        assertEquals("WearOta", log.getString("appid"));
        assertEquals("1.0.0", log.getString("clientversion"));
        assertEquals(Device.START_BUILD, log.getString("firmeware"));
        assertEquals(DataBase.readFirmwareServerVersionID(), log.getString("versionID"));
        assertEquals("2", new JSONObject(Device.server().reports().get(1)).getString("operateType"));

        // The app logs each report's content; both lines must exist, and the first shows the id as
        // eight asterisks and never the serial itself.
        List<String> logged = ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.contains(
                "update report content")).collect(Collectors.toList());
        assertEquals(2, logged.size());
        assertTrue(logged.get(0).contains("\"deviceId\":\"********\""));
        assertFalse(logged.get(0).contains("SN0042"));
    }

    @Test
    public void failedReportMakesTheNextWifiConnectionCheck() {
        MainActivity main = device.openNewVersion();
        device.tap(main, R.id.btn_download_and_Install);
        assertTrue(device.waitFor(device::rebootPending, 10000));
        // With the server down, the report sent after the reboot fails and the stored report
        // result turns false.
        Device.serverDown();
        device.reboot();
        assertTrue(device.waitFor(() -> !DataBase.getReportResult(), 10000));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("finally update report fail")));

        Device.server();
        // Once the server answers again, a connectivity broadcast makes the app check, and the
        // server logs the device as up to date on NEW_BUILD.
        device.broadcastConnectivity();
        assertTrue(device.waitFor(() -> Device.server().events().contains("check from " + Device.NEW_BUILD
                + ": up to date"), 10000));
    }
}
