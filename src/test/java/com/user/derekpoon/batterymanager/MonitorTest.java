package com.user.derekpoon.batterymanager;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Plain JUnit tests of Monitor, with no Android runtime. An enabled monitor alarms at or above its
 * upper threshold, and at or below its lower threshold when it has one. Only the saved enabled
 * value, not the transient one, switches alarming on.
 */
public class MonitorTest {

    @Test
    public void alarmsFromTheUpperThresholdUpWhenEnabled() {
        Monitor monitor = new Monitor("Temperature", 400, "Temperature_Enabled", true);
        monitor.setReading(399);
        assertFalse(monitor.getAlarmState());
        monitor.setReading(400);
        assertTrue(monitor.getAlarmState());
        // A reading near the smallest int is far below the upper threshold, so the alarm clears.
        monitor.setReading(Integer.MIN_VALUE + 1);
        assertFalse(monitor.getAlarmState());
    }

    @Test
    public void alarmsFromTheLowerThresholdDownWhenEnabled() {
        Monitor monitor = new Monitor("Voltage", 4500, "Voltage_Enabled", true, "Voltage_Lower", 3000);
        monitor.setReading(3001);
        assertFalse(monitor.getAlarmState());
        monitor.setReading(3000);
        assertTrue(monitor.getAlarmState());
        monitor.setReading(4500);
        // The upper threshold still applies when a lower one is also set.
        assertTrue(monitor.getAlarmState());
    }

    @Test
    public void neverAlarmsWhenDisabledAndFollowsTheEnabledValue() {
        Monitor monitor = new Monitor("Voltage", 4500, "Voltage_Enabled", false, "Voltage_Lower", 3000);
        monitor.setReading(5000);
        assertFalse(monitor.getAlarmState());
        monitor.setReading(2000);
        assertFalse(monitor.getAlarmState());
        // The transient enabled value alone does not start alarming.
        monitor.setEnabled_transientValue(true);
        monitor.setReading(2000);
        assertFalse(monitor.getAlarmState());
        monitor.setEnabled_value(true);
        monitor.setReading(2000);
        assertTrue(monitor.getAlarmState());
    }
}
