/*
 * Opens MainActivity's settings dialog from the menu and checks how its sliders and check boxes
 * map to saved preferences. Accepting writes them, and a restarted activity shows them again.
 * Cancelling writes nothing and leaves the running monitors as they were, and a rotation rebuilds
 * the dialog with its unsaved values. setUp starts the activity on an 80 %, 30.0 °C, 4.000 V, 500
 * mA reading, and tearDown destroys it.
 */
package com.user.derekpoon.batterymanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest {
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        Phone.send(Phone.battery(80, 300, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        mController = Phone.start(MainActivity.class, null);
    }

    @After
    public void tearDown() {
        Phone.finish(mController);
    }

    private AlertDialog openSettings() {
        shadowOf(mController.get()).clickMenuItem(R.id.action_setting);
        // Idling the main looper runs the work the click queued, so the dialog is showing before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Phone.finish runs the pause, stop and destroy steps unless the activity is already
     * destroyed. The new activity then builds its state from the saved preferences alone.
     */
    private void restart() {
        mController.get().finish();
        Phone.finish(mController);
        mController = Phone.start(MainActivity.class, null);
    }

    @Test
    public void acceptSavesTheSettingsAndTheNextStartShowsThem() {
        AlertDialog dialog = openSettings();
        assertEquals("Alert Settings", text(dialog, R.id.alertTitle));
        assertEquals("Temperature threshold : 40.0 °C", text(dialog, R.id.temperatureThresholdValue));
        ((SeekBar) dialog.findViewById(R.id.temperatureThreshold)).setProgress(35);
        assertEquals("Temperature threshold : 35.0 °C", text(dialog, R.id.temperatureThresholdValue));
        ((CheckBox) dialog.findViewById(R.id.temperatureCheckBox)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.voltageThreshold)).setProgress(42);
        ((CheckBox) dialog.findViewById(R.id.usbStartupCheckBox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // Voltage progress 42 is saved as 4200, shown after the restart as 4.200 V. The charger
        // startup box was left unchecked and saves false, which the true fallback of getBoolean
        // makes visible.
        assertEquals(350, preferences().getInt("Temperature", 0));
        assertTrue(preferences().getBoolean("Temperature_Enabled", false));
        assertEquals(4200, preferences().getInt("Voltage", 0));
        assertTrue(preferences().getBoolean(MainActivity.KEY_NAME_USB_STARTUP, false));
        assertFalse(preferences().getBoolean(MainActivity.KEY_NAME_CHARGER_STARTUP, true));

        // After the restart the old dialog's widgets are gone, so the values checked next can only
        // come from the saved preferences.
        restart();
        dialog = openSettings();
        assertEquals("Temperature threshold : 35.0 °C", text(dialog, R.id.temperatureThresholdValue));
        assertEquals(35, ((SeekBar) dialog.findViewById(R.id.temperatureThreshold)).getProgress());
        assertTrue(((CheckBox) dialog.findViewById(R.id.temperatureCheckBox)).isChecked());
        assertEquals("Voltage Threshold : 4.200 V", text(dialog, R.id.voltageThresholdValue));
        assertTrue(((CheckBox) dialog.findViewById(R.id.usbStartupCheckBox)).isChecked());
    }

    @Test
    public void cancelLeavesTheSavedSettingsAndTheMonitors() {
        AlertDialog dialog = openSettings();
        ((SeekBar) dialog.findViewById(R.id.temperatureThreshold)).setProgress(30);
        ((CheckBox) dialog.findViewById(R.id.acStartupCheckBox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // With a 0 fallback, reading 400 shows that the preference already held 400 (the 40.0 °C
        // default) without this test writing it, and the cancelled 30 did not replace it.
        assertEquals(400, preferences().getInt("Temperature", 0));
        assertFalse(preferences().getBoolean(MainActivity.KEY_NAME_CHARGER_STARTUP, true));
        // 350 would pass the cancelled 30.0 °C threshold, so an icon that stays still shows the
        // monitor kept its old value.
        Phone.send(Phone.battery(80, 350, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        assertFalse(((AnimationDrawable) mController.get().findViewById(R.id.temperature_icon).getBackground()).isRunning());
    }

    @Test
    public void anOpenDialogKeepsItsUnsavedValuesAcrossARotation() {
        AlertDialog dialog = openSettings();
        ((SeekBar) dialog.findViewById(R.id.currentThreshold)).setProgress(15);
        ((CheckBox) dialog.findViewById(R.id.levelCheckBox)).setChecked(true);
        // recreate() destroys the activity along with its dialog and builds new ones from the
        // saved instance state.
        mController.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different dialog object that is showing proves the dialog was rebuilt, not kept.
        assertTrue(restored != dialog && restored.isShowing());
        // Current progress 15 shows as 1500 mA, one hundred times the progress.
        assertEquals("Charging current threshold : 1500 mA", text(restored, R.id.currentThresholdValue));
        assertEquals(15, ((SeekBar) restored.findViewById(R.id.currentThreshold)).getProgress());
        assertTrue(((CheckBox) restored.findViewById(R.id.levelCheckBox)).isChecked());
        // The preference still holds 2000, so the unsaved 1500 crossed the rotation without being
        // written to preferences.
        assertEquals(2000, preferences().getInt("Current", 0));
    }
}
