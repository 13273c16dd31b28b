/*
 * Checks MainActivity's Minimize menu item, which moves the task to the back and posts
 * notification 123, titled Battery Manager. Tapping the notification reopens the activity, and
 * regaining window focus cancels it. An alarm already on at startup changes the notification's
 * text.
 */
package com.user.derekpoon.batterymanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MinimizeTest {
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        Phone.finish(mController);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void minimizePostsTheNotificationThatReopensTheAppUntilTheWindowHasFocus() {
        Phone.send(Phone.battery(80, 300, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        mController = Phone.start(MainActivity.class, null);
        shadowOf(mController.get()).clickMenuItem(R.id.action_minimize);

        assertTrue(shadowOf(mController.get()).isTaskMovedToBack());
        Notification notification = notifications().getNotification(123);
        assertEquals("Battery Manager", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Battery Manager is running.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Window focus returning stands for the user coming back to the activity, and the
        // notification is removed at that point.
        mController.windowFocusChanged(true);
        assertNull(notifications().getNotification(123));
    }

    @Test
    public void minimizeWhileAnAlarmIsOnPostsTheAlarmText() {
        // 450 is 45.0 °C, above the 40.0 °C default threshold, and no preferences are written, so
        // the alarm comes from the default temperature monitor.
        Phone.send(Phone.battery(80, 450, 4000, BatteryManager.BATTERY_PLUGGED_USB), 500);
        mController = Phone.start(MainActivity.class, null);
        shadowOf(mController.get()).clickMenuItem(R.id.action_minimize);

        assertEquals("Battery alarm!", notifications().getNotification(123).extras.getString(Notification.EXTRA_TEXT));
    }
}
