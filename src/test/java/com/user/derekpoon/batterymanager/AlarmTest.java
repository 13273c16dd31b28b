/*
 * Drives MainActivity through sticky battery broadcasts and checks the alarm each monitor raises:
 * a looping sound, the animated icon of that monitor, and the text of notification 123. Each test
 * saves one monitor's threshold and its "_Enabled" flag before the activity starts. It then sends
 * readings on each side of the threshold and checks that the alarm switches on and back off.
 */
package com.user.derekpoon.batterymanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Set by start(); tearDown passes it to Phone.finish so that each test's activity is destroyed
     * before the next test runs.
     */
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        Phone.finish(mController);
    }

    /**
     * The preferences are committed before Phone.start because the activity reads them when it is
     * created, and commit() writes them synchronously. The first broadcast (50 %, 30.0 °C, 4.000
     * V, 500 mA) is sticky, so the activity picks it up on registration. It lies inside every
     * threshold these tests use, so no alarm is on at start.
     */
    private void start(String monitor, int threshold) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCE, Context.MODE_PRIVATE).edit()
                .putInt(monitor, threshold).putBoolean(monitor + "_Enabled", true).commit();
        Phone.send(Phone.battery(50, 300, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        mController = Phone.start(MainActivity.class, null);
    }

    private MediaPlayer alarm() {
        // Reads the activity's private field named "alarm" by reflection, so renaming that field
        // breaks these tests at run time, not at compile time.
        return ReflectionHelpers.getField(mController.get(), "alarm");
    }

    private boolean sounding() {
        return alarm().isPlaying();
    }

    private boolean animating(int icon) {
        return ((AnimationDrawable) mController.get().findViewById(icon).getBackground()).isRunning();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 123 must have been posted; getNotification gives null for an id with no
        // notification, and this line would then throw.
        return shadowOf(manager).getNotification(123).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aTemperaturePastItsThresholdSoundsTheAlarmUntilItIsBackWithinLimits() {
        start("Temperature", 350);
        assertFalse(sounding());

        // 360 is 36.0 °C, past the 350 threshold, and only the temperature icon animates.
        Phone.send(Phone.battery(50, 360, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        assertTrue(sounding());
        assertTrue(alarm().isLooping());
        assertTrue(animating(R.id.temperature_icon));
        assertFalse(animating(R.id.voltage_icon));

        Phone.send(Phone.battery(50, 340, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        assertFalse(sounding());
        assertFalse(animating(R.id.temperature_icon));

        // While paused, the activity still reacts to broadcasts, and the notification text follows
        // the alarm state both ways.
        mController.pause();
        Phone.send(Phone.battery(50, 360, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        assertTrue(sounding());
        assertEquals("Battery alarm!", notificationText());
        Phone.send(Phone.battery(50, 340, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        assertFalse(sounding());
        assertEquals("Battery Manager is running.", notificationText());
        mController.resume();
    }

    @Test
    public void theVoltageAlarmsBelowItsLowerLimit() {
        // Only the upper voltage limit is saved here. Since 2950 mV alarms and 3700 mV does not,
        // the lower limit in effect lies at or above 2950 and below 3700.
        start("Voltage", 4500);
        Phone.send(Phone.battery(50, 300, 2950, BatteryManager.BATTERY_PLUGGED_USB), 500);
        assertTrue(sounding());
        assertTrue(animating(R.id.voltage_icon));
        Phone.send(Phone.battery(50, 300, 3700, BatteryManager.BATTERY_PLUGGED_USB), 500);
        assertFalse(sounding());
        assertFalse(animating(R.id.voltage_icon));
    }

    @Test
    public void theLevelAlarmsAtItsThreshold() {
        start("Level", 90);
        Phone.send(Phone.battery(90, 300, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        assertTrue(sounding());
        assertTrue(animating(R.id.level_icon));
    }

    @Test
    public void theChargingCurrentAlarmsAboveItsThreshold() {
        start("Current", 1000);
        // The current comes from the second argument of Phone.send, the value BatteryManager
        // reports, not from the intent: 1200 mA is over 1000, and 800 is under it.
        Phone.send(Phone.battery(50, 300, 4000, BatteryManager.BATTERY_PLUGGED_USB), 1200);
        assertTrue(sounding());
        assertTrue(animating(R.id.current_icon));
        Phone.send(Phone.battery(50, 300, 4000, BatteryManager.BATTERY_PLUGGED_USB), 800);
        assertFalse(sounding());
        assertFalse(animating(R.id.current_icon));
    }
}
