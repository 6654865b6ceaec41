/*
 * Chains the three screens the way the app does. Each click's started Intent is taken from
 * Robolectric's shadow and used to build the next activity, so the firmware extra, the static CAN
 * ID and the connection choice carry over. It prints instead of asserting, and fails only if a
 * wait times out or a view is missing.
 */
package com.eldetix.k3firmwaretool;

import static com.eldetix.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher would, under Robolectric, against the firmware server at
 * MainActivity.FirmwareDir, and prints what each screen shows: the firmware list, then (tapping the
 * first firmware) the modules, then (tapping the first module) the firmware's details. No test: run
 * it by name, as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the manifest's launcher activity; get(0) throws if the package declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The launcher intent becomes the start intent, but the class built here is always
        // MainActivity.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ListView firmwareList = main.findViewById(R.id.list_firmware);
        // The list fills asynchronously from the server, so at least one row must be awaited
        // before printing.
        idleUntil(() -> firmwareList.getAdapter().getCount() > 0);
        System.out.println("== " + main.getTitle() + ": firmware ==");
        for (int i = 0; i < firmwareList.getAdapter().getCount(); i++) {
            // Passing null asks for a new row view rather than a recycled one.
            View item = firmwareList.getAdapter().getView(i, null, firmwareList);
            System.out.println(text(item, R.id.txt_firmware_name) + "  " + text(item, R.id.txt_date));
        }

        // Fires the list's item-click listener for position 0 without a row view.
        firmwareList.performItemClick(null, 0, 0);
        Activity modules = Robolectric.buildActivity(ModuleSelectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView moduleList = modules.findViewById(R.id.list_module);
        System.out.println("== modules ==");
        for (int i = 0; i < moduleList.getAdapter().getCount(); i++) {
            System.out.println(moduleList.getAdapter().getItem(i));
        }

        moduleList.performItemClick(null, 0, 0);
        Activity details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(modules).getNextStartedActivity()).setup().get();
        TextView currentVersion = details.findViewById(R.id.text_current_version);
        idleUntil(() -> currentVersion.length() > 0);
        // usedDevice is whatever MainActivity left it: 2 unless the serial radio was picked
        // earlier in this run.
        System.out.println("== details (" + (MainActivity.usedDevice == 1 ? "serial port" : "CH340 USB") + ") ==");
        for (int id : new int[]{R.id.text_name, R.id.text_version, R.id.text_detail, R.id.text_current_version}) {
            System.out.println(text(details.getWindow().getDecorView(), id));
        }
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
