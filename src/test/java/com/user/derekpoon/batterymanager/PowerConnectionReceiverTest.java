/*
 * Checks that connecting power starts MainActivity only for sources whose startup flag is saved:
 * the charger flag for AC, the USB flag for USB. Each plug-in sends a sticky battery broadcast
 * carrying the plugged value before ACTION_POWER_CONNECTED, so that value is in place when the
 * connection is handled.
 */
package com.user.derekpoon.batterymanager;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PowerConnectionReceiverTest {

    //Plugs the battery in and returns the activity that the app started, if any
    private static Intent plugIn(int plugged) {
        Application app = RuntimeEnvironment.getApplication();
        Phone.send(Phone.battery(50, 300, 4000, plugged), 500);
        // Earlier starts are cleared, so any activity returned was started by this connection
        // alone.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Idling runs the receiver before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void save(boolean charger, boolean usb) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCE, Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.KEY_NAME_CHARGER_STARTUP, charger)
                .putBoolean(MainActivity.KEY_NAME_USB_STARTUP, usb).commit();
    }

    @Test
    public void startOnUsbSavedInTheSettingsStartsTheAppWhenUsbIsPluggedIn() {
        // The flag is set through the settings dialog, showing that the Accept button's save
        // reaches the receiver after the activity is gone.
        Phone.send(Phone.battery(50, 300, 4000, 0), -300);
        ActivityController<MainActivity> controller = Phone.start(MainActivity.class, null);
        shadowOf(controller.get()).clickMenuItem(R.id.action_setting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.usbStartupCheckBox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.get().finish();
        Phone.finish(controller);

        Intent started = plugIn(BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // activity, such as a receiver.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void startsOnlyForTheSourceThatIsSet() {
        // With nothing saved, neither AC nor USB starts the app.
        assertNull(plugIn(BatteryManager.BATTERY_PLUGGED_AC));
        assertNull(plugIn(BatteryManager.BATTERY_PLUGGED_USB));
        save(false, true);
        assertNull(plugIn(BatteryManager.BATTERY_PLUGGED_AC));
        // Wireless power does not start the app here, even with the USB flag on.
        assertNull(plugIn(BatteryManager.BATTERY_PLUGGED_WIRELESS));
        save(true, false);
        // The charger flag answers to AC only; USB stays off once its own flag is cleared.
        assertEquals(MainActivity.class.getName(), plugIn(BatteryManager.BATTERY_PLUGGED_AC).getComponent().getClassName());
        assertNull(plugIn(BatteryManager.BATTERY_PLUGGED_USB));
    }
}
