/*
 * Stand-in for the phone, the app's host: not the app's code. On Robolectric it plays the part that Android and
 * the battery play: the sticky ACTION_BATTERY_CHANGED broadcast, the current, the Measurement service created
 * and handed to bindService, the alarm sound's media info. Run as the start (README), it starts the launcher
 * activity and prints the main screen for a broadcast of the -D values given, then for a second broadcast.
 */
package com.user.derekpoon.batterymanager;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final int[] SCREEN = {R.id.current_display, R.id.voltage_display, R.id.temp_display,
            R.id.level_display, R.id.status, R.id.health, R.id.powerSource, R.id.tech, R.id.capacity, R.id.model,
            R.id.os, R.id.remain};
    private static final int[] GAUGES = {R.id.current_meter, R.id.voltage_meter, R.id.temp_meter, R.id.level_meter};

    static Intent battery(int level, int temperature, int voltage, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0
                        ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    }

    //The battery's broadcast, with the current that BatteryManager reads at that time
    static void send(Intent battery, int current) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((BatteryManager) app.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, current);
        app.sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
    }

    //Android's part in starting an activity of the app: the service it binds and the sound decoder
    static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.kwahmah02_alarm1), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Measurement service = Robolectric.setupService(Measurement.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Measurement.class),
                service.onBind(null));
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    //Closes the activity as Android would, so that it unregisters from the Measurement service
    static void finish(ActivityController<? extends Activity> controller) {
        if (controller.get().isDestroyed()) return;
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder();
        for (int id : SCREEN) {
            screen.append(((TextView) activity.findViewById(id)).getText().toString().replace('\n', ' ')).append('\n');
        }
        for (int id : GAUGES) {
            screen.append(activity.getResources().getResourceEntryName(id)).append(": ")
                    .append(((GaugeView) activity.findViewById(id)).getTargetValue()).append('\n');
        }
        return screen.toString();
    }

    @Test
    public void startFromTheLauncher() throws ClassNotFoundException {
        Intent battery = battery(Integer.getInteger("level", 80), Integer.getInteger("temperature", 300),
                Integer.getInteger("voltage", 4000), Integer.getInteger("plugged", BatteryManager.BATTERY_PLUGGED_USB))
                .putExtra(BatteryManager.EXTRA_SCALE, Integer.getInteger("scale", 100))
                .putExtra(BatteryManager.EXTRA_HEALTH, Integer.getInteger("health", BatteryManager.BATTERY_HEALTH_GOOD))
                .putExtra(BatteryManager.EXTRA_STATUS, Integer.getInteger("status", BatteryManager.BATTERY_STATUS_CHARGING))
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, System.getProperty("technology", "Li-ion"));
        send(battery, Integer.getInteger("current", 500));

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller =
                start(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        System.out.println("== Main screen\n" + screen(controller.get()));

        send(battery(50, 250, 3700, 0), -400);
        System.out.println("== After a second broadcast (battery, 50, 25.0 °C, 3.700 V, -400 mA)\n"
                + screen(controller.get()));
        finish(controller);
    }
}
