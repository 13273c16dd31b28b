/*
 * Covers MainActivitybak, a variant of MainActivity that labels the source "Power:". It writes
 * each log row to the file as the row arrives and adds the closing tags only when logging closes.
 * Minimizing posts notification 123, whose content intent points back to this activity.
 */
package com.user.derekpoon.batterymanager;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivitybakTest {
    private ActivityController<MainActivitybak> mController;

    @After
    public void tearDown() {
        Phone.finish(mController);
    }

    /**
     * Grants the storage permission and sends the sticky 80 %, 31.2 °C, 4.123 V, 750 mA reading
     * before the activity starts.
     */
    private MainActivitybak start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Phone.send(Phone.battery(80, 312, 4123, BatteryManager.BATTERY_PLUGGED_USB), 750);
        mController = Phone.start(MainActivitybak.class, null);
        return mController.get();
    }

    private static File logFile() {
        // Index 0 throws if no matching file exists, so callers use this only after logging has
        // opened.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile()
                .listFiles((dir, name) -> name.startsWith("Measurement_") && name.endsWith(".html"))[0];
    }

    @Test
    public void showsTheReadingsStreamsTheLogAndMinimizes() throws IOException {
        MainActivitybak activity = start();
        assertEquals("Charging current\n750 mA", ((TextView) activity.findViewById(R.id.current_display)).getText().toString());
        assertEquals("Power:\nUSB", ((TextView) activity.findViewById(R.id.powerSource)).getText().toString());
        assertEquals(4.123f, ((GaugeView) activity.findViewById(R.id.voltage_meter)).getTargetValue(), 0.001);

        shadowOf(activity).clickMenuItem(R.id.action_open);
        // The file already exists once logging opens, before any reading arrives.
        File log = logFile();
        Phone.send(Phone.battery(79, 315, 3975, BatteryManager.BATTERY_PLUGGED_USB), 598);
        // The sticky reading from before opening is not logged; the row holds the later broadcast,
        // with each value after a space. The file has no closing tags yet.
        String html = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(html, html.matches("<!DOCTYPE html><html><body><table .*</head>"
                + "<tr><td>\\d\\d \\d\\d \\d{4} [\\d:]+</td><td> 598</td><td> 315</td><td> 3975</td><td> 79</td></tr>"));
        shadowOf(activity).clickMenuItem(R.id.action_close);
        html = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(html.endsWith("<td> 79</td></tr></table></body></html>"));

        // Minimize posts notification 123, whose content intent reopens MainActivitybak.
        shadowOf(activity).clickMenuItem(R.id.action_minimize);
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(123);
        assertEquals("Battery Manager is running.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivitybak.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aRowTakesEachReadingFromOneBroadcast() throws IOException {
        shadowOf(start()).clickMenuItem(R.id.action_open);
        // A voltage of -1 keeps a broadcast out of the log, so only the third broadcast, with
        // every reading present, makes a row.
        Phone.send(Phone.battery(79, 315, -1, BatteryManager.BATTERY_PLUGGED_USB), 598);
        Phone.send(Phone.battery(78, 318, -1, BatteryManager.BATTERY_PLUGGED_USB), 587);
        Phone.send(Phone.battery(77, 321, 3962, BatteryManager.BATTERY_PLUGGED_USB), 576);

        String html = new String(Files.readAllBytes(logFile().toPath()), "UTF-8");
        assertTrue(html, html.matches(".*</head><tr><td>[\\d :]+</td><td> 576</td><td> 321</td><td> 3962</td><td> 77</td></tr>"));
    }
}
