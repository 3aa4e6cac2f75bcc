/*
 * Runs the legacy version check on its own thread and stores the message it posts to a handler on
 * the main looper, then checks the what code and payload. A new version gives what 4 with the
 * version info; an up-to-date build and a busy server give what 1 with codes 1000 and 1001. The
 * redirect test writes a redirect map into the catalog and reads the server's event log.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.wearable.ota.protocol.XmlManager;
import com.huawei.wearable.ota.service.UpdateProcessor;
import com.huawei.wearable.ota.util.Utility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The legacy check against Check.action. */
@RunWith(RobolectricTestRunner.class)
public class LegacyCheckTest {
    private Device device;

    /**
     * Copy of the posted message; stays null until the handler runs, which check polls for.
     */
    private Message result;

    @Before
    public void setUp() {
        device = new Device(Device.START_BUILD);
    }

    private void check() {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles the original after
                // handleMessage returns.
                result = Message.obtain(msg);
            }
        };
        new Thread(new UpdateProcessor.CheckNewVersion(handler, Utility.getCheckUrl())).start();
        assertTrue(device.waitFor(() -> result != null, 10000));
    }

    @Test
    public void newVersionComesWithItsInfo() {
        check();
        assertEquals(4, result.what);
        XmlManager.NewVersionInfoXML info = (XmlManager.NewVersionInfoXML) result.obj;
        assertEquals(Device.NEW_BUILD, info.COMPONENTS.get(0).version);
        assertEquals("https://query.update.example/firmware/" + Device.NEW_BUILD + "/", info.COMPONENTS.get(0).url);
    }

    @Test
    public void upToDate() {
        device.setBuild(Device.NEW_BUILD);
        check();
        assertEquals(1, result.what);
        assertEquals(1000, result.obj);
    }

    @Test
    public void busyServerIsAServerError() throws Exception {
        // This marker file makes the server answer as busy.
        new File(device.catalog, "busy").createNewFile();
        check();
        assertEquals(1, result.what);
        assertEquals(1001, result.obj);
    }

    @Test
    public void redirectIsFollowed() throws Exception {
        // Each line maps a host to the URL it redirects to; the server logs the redirect first,
        // then the check at its target.
        Files.write(new File(device.catalog, "redirects.txt").toPath(),
                "query.update.example https://ota.example/ring/v2/Check.action\n".getBytes());
        check();
        assertEquals(4, result.what);
        assertEquals("check from query.update.example: redirect to https://ota.example/ring/v2/Check.action",
                Device.server().events().get(0));
        assertEquals("check from " + Device.START_BUILD + ": new version " + Device.NEW_BUILD,
                Device.server().events().get(1));
    }
}
