/*
 * On each broadcast it receives, reads the current charging source and launches MainActivity in a
 * new task if the device is on AC or USB power and that source's startup preference is enabled.
 */
package com.user.derekpoon.batterymanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentStartup = new Intent(context, MainActivity.class);
        // A receiver context is not an Activity, so the launch needs its own task.
        intentStartup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A null receiver registers nothing and returns the last sticky battery status.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Stays 0 without battery status, or becomes -1 without the extra; neither matches USB or
        // AC, so nothing launches.
        int plugged = 0;
        if (batteryIntent != null) {
         plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;

        SharedPreferences mSharedPreferences = context.getSharedPreferences(MainActivity.PREFERENCE,Context.MODE_PRIVATE);
        // Both preferences default to false, so nothing launches until one is stored as true.
        boolean start_AC = mSharedPreferences.getBoolean(MainActivity.KEY_NAME_CHARGER_STARTUP,false);
        boolean start_USB = mSharedPreferences.getBoolean(MainActivity.KEY_NAME_USB_STARTUP,false);

        if ((start_AC && acCharge) || (start_USB && usbCharge))
            context.startActivity(intentStartup);

    }
}
