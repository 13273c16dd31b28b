/*
 * Routes measurement messages to MainActivity: each message's what code selects one MainActivity
 * update, mostly passing the integer reading in arg1. The technology reading instead arrives as a
 * string in the message's data bundle, and a registration message requests a fresh measurement and
 * stamps the reading time.
 */
package com.user.derekpoon.batterymanager;

import android.os.Handler;
import android.os.Message;

import java.util.Calendar;
import java.util.Locale;

class IncomingHandler extends Handler {
    /**
     * Every case calls back into this activity.
     */
    private MainActivity mMainActivity;

    IncomingHandler(MainActivity mainActivity){
        mMainActivity = mainActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Measurement.MSG_SET_CURRENT:
                mMainActivity.handleCurrentInput(msg.arg1);
                break;

            case Measurement.MSG_SET_TEMPERATURE:
                mMainActivity.handleTempInput(msg.arg1);
                break;

            case Measurement.MSG_SET_VOLTAGE:
                mMainActivity.handleVoltageInput(msg.arg1);
                break;

            case Measurement.MSG_SET_LEVEL:
                mMainActivity.handleLevelInput(msg.arg1);
                break;

            case Measurement.MSG_SET_SCALE:
                mMainActivity.setBatteryScale(msg.arg1);
                break;

            case Measurement.MSG_SET_HEALTH:
                mMainActivity.handleHealthInput(msg.arg1);
                break;

            case Measurement.MSG_SET_PLUGGED:
                mMainActivity.handlePluggedInput(msg.arg1);
                break;

            case Measurement.MSG_SET_STATUS:
                mMainActivity.handleStatusInput(msg.arg1);
                break;

            case Measurement.MSG_SET_TECHNOLOGY:
                // The %n puts the label and the technology string on separate lines.
                mMainActivity.getTechTextView().setText(String.format(Locale.getDefault(), "Tech:%n%s", msg.getData().getString(Measurement.MSG_TECHNOLOGY_KEY)));
                break;

            case Measurement.MSG_REGISTER_CLIENT:
                Measurement.getInstantaneousMeasurement(mMainActivity.getApplicationContext());
                // Stores the current wall-clock milliseconds as the last reading time.
                mMainActivity.setLastReadingTime(Calendar.getInstance().getTimeInMillis());
                System.out.println("init");

            // Unmatched codes go to the base Handler; the registration case has no break, so it
            // also reaches here.
            default:
                super.handleMessage(msg);
        }
    }
}
