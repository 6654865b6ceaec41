/*
 * Checks MainActivity against the file-serving MockWebServer: the loaded rows, the toast when the
 * list is missing, and the connection radios. It also checks that a firmware tap and then a module
 * tap start the next screens with the firmware extra and the CAN ID.
 */
package com.eldetix.k3firmwaretool;

import static com.eldetix.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldetix.TestSupport;
import com.eldetix.download.entity.Firmware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final MockWebServer server = TestSupport.startFirmwareServer();

    private ListView loadedList(MainActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.list_firmware);
        // The served firmware.json is expected to hold two entries; the wait also covers the
        // asynchronous load.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    @Test
    public void listShowsEachFirmwareNameAndDate() throws Exception {
        ListView list = loadedList(Robolectric.setupActivity(MainActivity.class));

        View item = list.getAdapter().getView(1, null, list);
        assertEquals("K3_MCU_1.2.0.bin", ((TextView) item.findViewById(R.id.txt_firmware_name)).getText().toString());
        assertEquals("2026-09-15", ((TextView) item.findViewById(R.id.txt_date)).getText().toString());
    }

    @Test
    public void listThatCannotLoadShowsToast() throws Exception {
        // The list request then goes to /missing/firmware.json, which the dispatcher answers with
        // 404.
        MainActivity.FirmwareDir = server.url("/missing").toString();
        Robolectric.setupActivity(MainActivity.class);

        idleUntil(() -> "Failed to load the firmware list".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void connectionChoiceSetsUsedDevice() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Serial is picked first because 2 is the initial value, so the second assertion can only
        // pass if picking USB really changes it back.
        activity.findViewById(R.id.radio_usart).performClick();
        assertEquals(1, MainActivity.usedDevice);
        activity.findViewById(R.id.radio_usb).performClick();
        assertEquals(2, MainActivity.usedDevice);
    }

    @Test
    public void firmwareThenModuleOpensDetailsWithCanId() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = loadedList(main);
        // Row 0 is expected to be the first firmware, whose name the last assertion checks after
        // it has passed through both screens.
        list.performItemClick(null, 0, 0);
        Intent modulesIntent = shadowOf(main).getNextStartedActivity();
        // getNextStartedActivity only records the Intent, so the next screen is built by hand
        // below.
        assertEquals(ModuleSelectActivity.class.getName(), modulesIntent.getComponent().getClassName());

        ModuleSelectActivity modules = Robolectric.buildActivity(ModuleSelectActivity.class, modulesIntent).setup().get();
        ListView moduleList = modules.findViewById(R.id.list_module);
        assertEquals("Right motor", moduleList.getAdapter().getItem(2));
        // Taps row 2, which the assertion above shows is the right motor, and which is expected to
        // carry CAN ID 3.
        moduleList.performItemClick(null, 2, 2);

        assertEquals(3, ModuleSelectActivity.selectDevCANID);
        Intent detailsIntent = shadowOf(modules).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        assertEquals("K3_MCU_1.1.0.bin", ((Firmware) detailsIntent.getSerializableExtra("firmware_data")).getName());
    }
}
