/*
 * Runs the check that a newly opened main screen starts against this test's catalog copy. It
 * covers a new version and its details, an up-to-date build, the changelog fallback, a size
 * formatted in the default locale, and failures: a busy server, no network, a server that is down,
 * an empty build string and a userdebug build. Each test waits for the stored state and error code
 * pair, then reads the screen's text views or DataBase. tearDown destroys the screen, and it calls
 * Device.server() so a server stopped by serverUnreachable is running again for the next test.
 */
package com.huawei.wearable.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.huawei.wearable.ota.provider.DataBase;
import com.huawei.wearable.ota.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    private Device device;

    /**
     * The controller is kept so tearDown can pause, stop and destroy the screen this test opened.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        device = new Device(Device.START_BUILD);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        Device.server();
    }

    private MainActivity open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @Test
    public void newVersionIsShown() {
        open();
        device.waitForState(6, 1000);
        // The state is stored before the screen shows the download block, so the views need their
        // own wait.
        device.waitFor(() -> screen.get().findViewById(R.id.ll_download_info).getVisibility() == View.VISIBLE, 5000);
        assertEquals(Device.NEW_BUILD, text(R.id.tv_version_id));
        assertEquals("200 KB", text(R.id.tv_size_value));
        assertEquals("延长电池续航。\n修复 Wi-Fi 重连问题。", text(R.id.tv_changelog));
        assertEquals("Download", text(R.id.btn_download_and_Install));
        // The stored package size stays in bytes, while the screen shows its own formatted label.
        assertEquals(205107L, DataBase.readPackageSize());
    }

    @Test
    public void upToDate() {
        device.setBuild(Device.NEW_BUILD);
        open();
        device.waitForState(1, 1000);
        assertTrue(device.waitFor(() -> text(R.id.tv_check_txt).isEmpty()
                && screen.get().findViewById(R.id.progress_circle).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void changeLogWithoutChineseFeaturesKeepsTheEnglishOne() throws Exception {
        File changelog = new File(device.catalog, Device.NEW_BUILD + "/changelog.xml");
        String xml = new String(Files.readAllBytes(changelog.toPath()), "UTF-8");
        // (?s) lets .*? cross line breaks; every language element with code="0" loses its body,
        // and $1$2 keeps its opening and closing tags.
        Files.write(changelog.toPath(), xml.replaceAll("(?s)(code=\"0\">).*?(</language>)", "$1$2").getBytes("UTF-8"));
        open();
        device.waitForState(6, 1000);
        assertEquals("Longer battery life.\nFixes Wi-Fi reconnection.", DataBase.readChangelogEN());
    }

    @Test
    public void sizeIsShownInTheWatchLanguage() throws Exception {
        // The package becomes 50 * 1024 = 51200 zero bytes, shown as "50,00 KB" with the German
        // decimal comma.
        Files.write(new File(device.catalog, Device.NEW_BUILD + "/update.zip").toPath(), new byte[50 * 1024]);
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so the finally block restores it before other tests run.
        Locale.setDefault(Locale.GERMANY);
        try {
            open();
            device.waitForState(6, 1000);
            assertTrue(device.waitFor(() -> text(R.id.tv_size_value).equals("50,00 KB"), 5000));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void busyServerIsAServerError() throws Exception {
        // An empty file named busy is created in this test's catalog copy; the check ends in state
        // 1 with code 1001.
        new File(device.catalog, "busy").createNewFile();
        open();
        device.waitForState(1, 1001);
    }

    @Test
    public void noNetwork() {
        device.noNetwork();
        open();
        device.waitForState(1, 1004);
        assertTrue(device.waitFor(() -> text(R.id.tv_check_txt).equals("No network. Connect and try again."), 5000));
    }

    @Test
    public void serverUnreachable() {
        // The server is stopped and its reference cleared, so the check cannot connect until
        // tearDown starts it again.
        Device.serverDown();
        open();
        device.waitForState(1, 1016);
    }

    @Test
    public void unreadableRequestIsAServerError() {
        // An empty build string is sent as the local version and ends in 1001.
        device.setBuild("");
        open();
        device.waitForState(1, 1001);
    }

    @Test
    public void rootedBuildIsRefused() {
        // The Device constructor resets the type to "user", so this build type lasts only for this
        // test.
        ShadowBuild.setType("userdebug");
        open();
        device.waitForState(1, 1017);
    }
}
