/*
 * Runs as a started and bound service that forwards battery readings to a registered client over
 * Messengers. Clients register by sending MSG_REGISTER_CLIENT with a replyTo messenger, which goes
 * into a static list shared by the handler and the static helpers. A receiver for
 * ACTION_BATTERY_CHANGED, registered on the application context from onCreate to onDestroy, calls
 * handleMeasurement whenever that list is not empty, and it sends one message per reading to the
 * client at index 0. getInstantaneousMeasurement reads the last battery broadcast so a reading can
 * be sent right away.
 */
package com.user.derekpoon.batterymanager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class Measurement extends Service {
    /**
     * Sent as the current when the platform cannot report it, before Lollipop.
     */
    public static final int INVALID_VALUE = -1000000;
    /**
     * These what codes are matched by the client's handler; numeric readings travel in arg1.
     */
    public static final int MSG_REGISTER_CLIENT = 10;
    public static final int MSG_UNREGISTER_CLIENT = 20;
    public static final int MSG_SET_CURRENT = 100;
    public static final int MSG_SET_TEMPERATURE = 200;
    public static final int MSG_SET_VOLTAGE = 300;
    public static final int MSG_SET_LEVEL = 400;
    public static final int MSG_SET_SCALE = 500;
    public static final int MSG_SET_HEALTH = 600;
    public static final int MSG_SET_PLUGGED = 700;
    public static final int MSG_SET_STATUS = 800;
    public static final int MSG_SET_TECHNOLOGY = 900;
    public static final String MSG_TECHNOLOGY_KEY = "Technology";

    /**
     * Static, so the same client list is seen by the handler, the receiver and the static helpers.
     */
    private static ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private final BatteryChangedReceiver mReceiver = new BatteryChangedReceiver();

    public class BatteryChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // handleMeasurement reads index 0, so nothing is sent until a client has registered.
            if (mClients.size() != 0) handleMeasurement(context, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Listen for battery changes and forward them to the registered client
        IntentFilter mIntentFilter =  new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registered on the application context, so onDestroy unregisters from that same context.
        getApplicationContext().registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // The new messenger is appended, and the reply goes to the client at index 0,
                    // which the activity treats as a request for an immediate reading.
                    mClients.add(msg.replyTo);
                    try {
                        mClients.get(0).send(Message.obtain(null, MSG_REGISTER_CLIENT));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    break;

                case MSG_UNREGISTER_CLIENT:
                    // Removes the entry matching the sender's replyTo; removing a messenger not in
                    // the list leaves it unchanged.
                    mClients.remove(msg.replyTo);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Each value comes from the battery intent's extras, with -1 when an extra is missing, and
     * goes to the client at index 0. A failed send skips the remaining numeric messages, while the
     * technology message is sent in its own try.
     */
    private static void handleMeasurement(Context context, Intent intent){
        try {
            //health, power source and charging status
            mClients.get(0).send(Message.obtain(null, MSG_SET_HEALTH, intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1), 0));
            mClients.get(0).send(Message.obtain(null, MSG_SET_PLUGGED, intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1), 0));
            mClients.get(0).send(Message.obtain(null, MSG_SET_STATUS, intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1), 0));

            //battery level
            mClients.get(0).send(Message.obtain(null, MSG_SET_LEVEL, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), 0));
            // The scale is sent so the client can turn the raw level into a percentage.
            mClients.get(0).send(Message.obtain(null, MSG_SET_SCALE, intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1), 0));
            //battery temperature
            mClients.get(0).send(Message.obtain(null, MSG_SET_TEMPERATURE, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1), 0));
            //battery voltage
            mClients.get(0).send(Message.obtain(null, MSG_SET_VOLTAGE, intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1), 0));

            //current
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BatteryManager batteryManager = (BatteryManager) context.getSystemService(BATTERY_SERVICE);
                // The current reported by BatteryManager is forwarded unchanged in arg1.
                mClients.get(0).send(Message.obtain(null, MSG_SET_CURRENT, batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW), 0));
            } else {
                mClients.get(0).send(Message.obtain(null, MSG_SET_CURRENT, INVALID_VALUE, 0));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // A string cannot go in arg1, so the technology is placed in a Bundle under
        // MSG_TECHNOLOGY_KEY.
        Bundle b = new Bundle();
        b.putString(MSG_TECHNOLOGY_KEY, intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
        Message msg = Message.obtain(null, MSG_SET_TECHNOLOGY);
        msg.setData(b);
        try {
            mClients.get(0).send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //Read measurement from the system
    public static void getInstantaneousMeasurement(Context context){
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);

        handleMeasurement(context, batteryStatus);
    }

}
