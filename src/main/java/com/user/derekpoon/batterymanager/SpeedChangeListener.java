/*
 * Callback contract with a single method that passes a new float speed.
 */
package com.user.derekpoon.batterymanager;

interface SpeedChangeListener {
    void onSpeedChanged(float speed);
}
