/*
 * Checks MainActivity's logging of readings to an HTML table. It covers the menu items that start
 * and stop logging, the storage permission requested first, and rows built from broadcasts.
 * Nothing reaches disk while logging runs; the file is written only when logging stops or the
 * activity finishes. A rotation keeps the logged rows out of the saved instance state yet still
 * carries them to the new activity.
 */
package com.user.derekpoon.batterymanager;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        Phone.finish(mController);
    }

    /**
     * The permission is set before the activity starts so that its checks see the chosen state,
     * and the sticky broadcast gives it a first reading.
     */
    private void start(boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Phone.send(Phone.battery(80, 300, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        mController = Phone.start(MainActivity.class, null);
    }

    /**
     * Reads the private menu item fields "log_start" and "log_stop" by reflection. Exactly one of
     * the two must be visible, and a visible stop item means logging is on.
     */
    private boolean logging() {
        MenuItem logStart = ReflectionHelpers.getField(mController.get(), "log_start");
        MenuItem logStop = ReflectionHelpers.getField(mController.get(), "log_stop");
        assertEquals(logStart.isVisible(), !logStop.isVisible());
        return logStop.isVisible();
    }

    private static File[] logFiles() {
        // Log files are looked for in the parent of the public Downloads directory. A matching
        // name is "Measurement_", then a group of four digits, five groups of two digits, and
        // ".html".
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile()
                .listFiles((dir, name) -> name.matches("Measurement_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.html"));
    }

    /**
     * Measures the saved instance state as the number of bytes it takes when written to a Parcel.
     */
    private int savedStateSize() {
        Bundle state = new Bundle();
        mController.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        return parcel.dataSize();
    }

    private static String rows(String html) {
        // Keeps the text after "</head>" (the +7 skips its seven characters). It replaces each
        // time cell (two digits, two digits, four digits, then digits, colons and dots) with
        // <td>time</td> so the rows compare exactly.
        return html.substring(html.indexOf("</head>") + 7).replaceAll("<td>\\d\\d \\d\\d \\d{4} [\\d:.]+</td>", "<td>time</td>");
    }

    @Test
    public void logsEachFullSetOfReadingsToAnHtmlTable() throws IOException {
        start(true);
        assertFalse(logging());
        shadowOf(mController.get()).clickMenuItem(R.id.action_open);
        assertEquals("Logging begins.", ShadowToast.getTextOfLatestToast());
        assertTrue(logging());

        // Rows record current, temperature, voltage and level as received, with no scaling, e.g.
        // 612, 312, 3987, 79.
        Phone.send(Phone.battery(79, 312, 3987, BatteryManager.BATTERY_PLUGGED_USB), 612);
        Phone.send(Phone.battery(78, 315, 3975, BatteryManager.BATTERY_PLUGGED_USB), 598);
        // An empty array shows that no log file exists while logging is still running.
        assertArrayEquals(new File[0], logFiles());
        shadowOf(mController.get()).clickMenuItem(R.id.action_close);
        assertEquals("Logging stops.", ShadowToast.getTextOfLatestToast());
        assertFalse(logging());

        String html = new String(Files.readAllBytes(logFiles()[0].toPath()), "UTF-8");
        assertTrue(html.startsWith("<!DOCTYPE html><html><body><table style=width:100%><tr> <th>Time</th><th>Current (mA)</th>"));
        assertEquals("<tr><td>time</td><td>612</td><td>312</td><td>3987</td><td>79</td></tr>"
                + "<tr><td>time</td><td>598</td><td>315</td><td>3975</td><td>78</td></tr></table></body></html>", rows(html));
    }

    @Test
    public void asksForThePermissionFirstAndDoesNotLogWithoutIt() {
        start(false);
        // With the permission denied, the click requests WRITE_EXTERNAL_STORAGE, logging stays off
        // and no toast appears.
        shadowOf(mController.get()).clickMenuItem(R.id.action_open);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(mController.get()).getLastRequestedPermission().requestedPermissions);
        assertFalse(logging());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Simulates the user granting the request under request code 6523; the activity then asks
        // for logging to be started again.
        mController.get().onRequestPermissionsResult(6523, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Please log again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingSurvivesARotationAndFinishingWritesTheFile() throws IOException {
        start(true);
        shadowOf(mController.get()).clickMenuItem(R.id.action_open);
        // Measured after logging starts, so the comparison below isolates any growth that one new
        // reading would cause.
        int savedStateSize = savedStateSize();
        Phone.send(Phone.battery(79, 312, 3987, BatteryManager.BATTERY_PLUGGED_USB), 612);
        //the log is kept out of the saved state, which would outgrow the binder's limit
        assertEquals(savedStateSize, savedStateSize());
        mController.recreate();
        assertTrue(logging());
        Phone.send(Phone.battery(78, 315, 3975, BatteryManager.BATTERY_PLUGGED_USB), 598);
        assertArrayEquals(new File[0], logFiles());

        // Here it is finishing the activity, with no close click, that writes the file.
        mController.get().finish();
        Phone.finish(mController);
        String html = new String(Files.readAllBytes(logFiles()[0].toPath()), "UTF-8");
        //the new activity's registration reads the battery once more
        assertEquals("<tr><td>time</td><td>612</td><td>312</td><td>3987</td><td>79</td></tr>"
                + "<tr><td>time</td><td>612</td><td>312</td><td>3987</td><td>79</td></tr>"
                + "<tr><td>time</td><td>598</td><td>315</td><td>3975</td><td>78</td></tr></table></body></html>", rows(html));
    }

    @Test
    public void aRowTakesEachReadingFromOneBroadcast() throws IOException {
        start(true);
        shadowOf(mController.get()).clickMenuItem(R.id.action_open);
        // Broadcasts whose current is Integer.MIN_VALUE add no row. The single row therefore holds
        // the third broadcast's values alone, not a mix taken from several broadcasts.
        Phone.send(Phone.battery(79, 312, 3987, BatteryManager.BATTERY_PLUGGED_USB), Integer.MIN_VALUE);
        Phone.send(Phone.battery(78, 315, 3975, BatteryManager.BATTERY_PLUGGED_USB), Integer.MIN_VALUE);
        Phone.send(Phone.battery(77, 318, 3962, BatteryManager.BATTERY_PLUGGED_USB), 598);
        shadowOf(mController.get()).clickMenuItem(R.id.action_close);

        String html = new String(Files.readAllBytes(logFiles()[0].toPath()), "UTF-8");
        assertEquals("<tr><td>time</td><td>598</td><td>318</td><td>3962</td><td>77</td></tr></table></body></html>", rows(html));
    }
}
