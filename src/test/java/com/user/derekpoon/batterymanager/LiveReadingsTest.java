/*
 * Checks how MainActivity turns battery broadcasts into its text panels and gauges. It covers the
 * sticky reading shown at startup, each later broadcast updating the screen, missing readings
 * shown as "Not available", and poor health drawn in animated red. It also checks that the
 * Measurement service registers its battery receiver and releases it.
 */
package com.user.derekpoon.batterymanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveReadingsTest {
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        // The service test never starts an activity, so the controller can be null here.
        if (mController != null) Phone.finish(mController);
    }

    private String text(int id) {
        return ((TextView) mController.get().findViewById(id)).getText().toString();
    }

    private float gauge(int id) {
        return ((GaugeView) mController.get().findViewById(id)).getTargetValue();
    }

    @Test
    public void showsTheStickyReadingThenEachLaterBroadcast() {
        // Temperature arrives in tenths of a degree and voltage in millivolts: 312 shows as 31.2
        // °C and 4123 as 4.123 V, and the gauges take the same scaled values. AC gives a Charging
        // status because Phone.battery derives the status from the plugged value.
        Phone.send(Phone.battery(80, 312, 4123, BatteryManager.BATTERY_PLUGGED_AC), 750);
        mController = Phone.start(MainActivity.class, null);

        assertEquals("Charging current\n750 mA", text(R.id.current_display));
        assertEquals("Temperature\n31.2 °C", text(R.id.temp_display));
        assertEquals("Voltage\n4.123 V", text(R.id.voltage_display));
        assertEquals("Level\n80 %", text(R.id.level_display));
        assertEquals("Status:\nCharging", text(R.id.status));
        assertEquals("Health:\nGood", text(R.id.health));
        assertEquals("Source:\nAC", text(R.id.powerSource));
        assertEquals("Tech:\nLi-ion", text(R.id.tech));
        assertEquals(750f, gauge(R.id.current_meter), 0);
        assertEquals(31.2f, gauge(R.id.temp_meter), 0.001);
        assertEquals(4.123f, gauge(R.id.voltage_meter), 0.001);
        assertEquals(80f, gauge(R.id.level_meter), 0);

        // A negative current relabels the panel "Discharging current" and keeps the sign in the
        // text, while the gauge takes the magnitude, 420. A plugged value of 0 shows the source as
        // Battery.
        Phone.send(Phone.battery(79, 300, 3950, 0), -420);
        assertEquals("Discharging current\n-420 mA", text(R.id.current_display));
        assertEquals("Level\n79 %", text(R.id.level_display));
        assertEquals("Status:\nDischarging", text(R.id.status));
        assertEquals("Source:\nBattery", text(R.id.powerSource));
        assertEquals(420f, gauge(R.id.current_meter), 0);
        assertEquals(3.95f, gauge(R.id.voltage_meter), 0.001);
    }

    @Test
    public void aMissingReadingShowsNotAvailableAndPoorHealthTurnsRed() {
        Intent battery = Phone.battery(80, 300, 4000, 0)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        battery.removeExtra(BatteryManager.EXTRA_TEMPERATURE);
        battery.removeExtra(BatteryManager.EXTRA_STATUS);
        // Integer.MIN_VALUE is what BatteryManager reports when the current property is
        // unavailable, so the current shows as missing along with the two removed extras.
        Phone.send(battery, Integer.MIN_VALUE);
        mController = Phone.start(MainActivity.class, null);

        assertEquals("Temperature\nNot available", text(R.id.temp_display));
        assertEquals("Current\nNot available", text(R.id.current_display));
        assertEquals("Status:\nNot available", text(R.id.status));
        // A missing temperature leaves its gauge at 0.
        assertEquals(0f, gauge(R.id.temp_meter), 0);
        assertEquals("Health:\nOverheat", text(R.id.health));
        TextView health = (TextView) mController.get().findViewById(R.id.health);
        assertEquals(Color.RED, health.getCurrentTextColor());
        assertNotNull(health.getAnimation());
    }

    @Test
    public void aDestroyedServiceStopsListeningToTheBattery() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The count is taken relative to the receivers already registered, so the check holds
        // whatever else the application has registered.
        int receivers = app.getRegisteredReceivers().size();
        ServiceController<Measurement> service = Robolectric.buildService(Measurement.class).create();
        assertEquals(receivers + 1, app.getRegisteredReceivers().size());
        service.destroy();
        assertEquals(receivers, app.getRegisteredReceivers().size());
    }
}
