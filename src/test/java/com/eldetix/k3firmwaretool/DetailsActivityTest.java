/*
 * Drives DetailsActivity over both connection types, with the simulated MCU behind the serial-port
 * and CH340 driver classes and the file-serving MockWebServer behind the downloads. Each test
 * opens the screen through open, which first destroys any previous one. The tests then wait on the
 * main looper with idleUntil for version text or a toast. close also runs after every test to free
 * the activity and undo a pending garble.
 */
package com.eldetix.k3firmwaretool;

import static com.eldetix.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.eldetix.TestSupport;
import com.eldetix.download.entity.Firmware;
import com.eldetix.usb_util.MyApp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import mcu.SimulatedMcu;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    /**
     * The values MainActivity.usedDevice takes: 1 for the serial port, 2 for CH340.
     */
    private static final int[] CONNECTIONS = {1, 2};

    @Rule
    public final MockWebServer server = TestSupport.startFirmwareServer();
    private ActivityController<DetailsActivity> controller;

    @After
    public void close() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        // The field is static, so without this a pending garble would leak into the next test.
        SimulatedMcu.garbledPackage = -1;
    }

    private DetailsActivity open(int usedDevice, String firmwareName) {
        close();
        // Set before building, as MainActivity's radio group would set it before this screen
        // opens.
        MainActivity.usedDevice = usedDevice;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("firmware_data", new Firmware(firmwareName, "2026-09-15", "1.2.0", "Faster CAN bus replies"));
        controller = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
        return controller.get();
    }

    private static String text(DetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowFirmwareAndMcuVersionOverBothConnections() throws Exception {
        for (int usedDevice : CONNECTIONS) {
            DetailsActivity activity = open(usedDevice, "K3_MCU_1.2.0.bin");

            assertEquals("K3_MCU_1.2.0.bin", text(activity, R.id.text_name));
            assertEquals("1.2.0", text(activity, R.id.text_version));
            assertEquals("Faster CAN bus replies", text(activity, R.id.text_detail));
            // The simulated MCU reports 1.0.0 unless the mcu.version system property says
            // otherwise.
            idleUntil(() -> text(activity, R.id.text_current_version).equals("current version:1.0.0"));
        }
    }

    @Test
    public void upgradeCompletesOverBothConnections() throws Exception {
        for (int usedDevice : CONNECTIONS) {
            DetailsActivity activity = open(usedDevice, "K3_MCU_1.2.0.bin");
            idleUntil(() -> text(activity, R.id.text_current_version).equals("current version:1.0.0"));

            Button upgrade = activity.findViewById(R.id.btn_upgrade);
            upgrade.performClick();
            // Checked right after the click, before the looper runs, so the button must be
            // disabled at once.
            assertFalse(upgrade.isEnabled());

            idleUntil(() -> "upgrade complete".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("current version:1.2.0", text(activity, R.id.text_current_version));
            assertEquals("100%", text(activity, R.id.text_progress));
            // Clears the toast so that the next connection's wait cannot pass on this one's
            // "upgrade complete".
            ShadowToast.reset();
        }
    }

    @Test
    public void checksumErrorOnTheLastPackageResendsItAndCompletes() throws Exception {
        DetailsActivity activity = open(2, "K3_MCU_1.2.0.bin");
        // The garble affects only package frames. The simulated MCU answers package 5 as failed
        // once and then clears the setting, so completion shows the app resent that package.
        SimulatedMcu.garbledPackage = 5; // K3_MCU_1.2.0.bin: 5300 bytes, packages 0 to 5

        activity.findViewById(R.id.btn_upgrade).performClick();

        idleUntil(() -> "upgrade complete".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mcuThatDoesNotAnswerFreesTheButtonAfterFiveSeconds() throws Exception {
        Button upgrade = open(2, "K3_MCU_1.2.0.bin").findViewById(R.id.btn_upgrade);
        // With the driver closed, the CH340 driver's reads return -1 and its writes are refused,
        // so the MCU never answers.
        MyApp.driver.CloseDevice();

        upgrade.performClick();

        // The test expects a countdown on the disabled button, then the button freed with its
        // label back and MyApp.driver set to null.
        idleUntil(() -> upgrade.getText().toString().equals("20"));
        assertFalse(upgrade.isEnabled());
        idleUntil(() -> upgrade.isEnabled());
        assertEquals("Upgrade", upgrade.getText().toString());
        assertNull(MyApp.driver);
    }

    @Test
    public void missingFirmwareOrServerErrorShowsDownloadFailed() throws Exception {
        // There is no such file under stubs/firmware, so the dispatcher answers 404.
        Button upgrade = open(2, "K3_MCU_9.9.9.bin").findViewById(R.id.btn_upgrade);
        upgrade.performClick();
        idleUntil(() -> "Download failed, please check the network".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(upgrade.isEnabled());

        ShadowToast.reset();
        // From here on, responses come in queue order instead of from files: the next request gets
        // a 200 with body "firmware", and the one after it gets a 500.
        server.setDispatcher(new QueueDispatcher());
        server.enqueue(new MockResponse().setBody("firmware"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("Internal Server Error"));
        open(2, "K3_MCU_1.2.0.bin").findViewById(R.id.btn_upgrade).performClick();
        idleUntil(() -> "Download failed, please check the network".equals(ShadowToast.getTextOfLatestToast()));
    }
}
