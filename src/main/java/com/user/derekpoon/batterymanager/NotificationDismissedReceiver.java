/*
 * Broadcast receiver whose onReceive ignores its context and intent and does nothing.
 */
package com.user.derekpoon.batterymanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
