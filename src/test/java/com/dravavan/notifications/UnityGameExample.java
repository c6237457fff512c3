/*
 * Runs the whole notification cycle once as a demonstration rather than a check. It schedules one
 * reminder with the shared arg encoding and fires its alarm. It then prints each posted
 * notification's title and text, clears them, and prints how many remain.
 */
package com.dravavan.notifications;

import static com.dravavan.notifications.LocalNotificationsTest.arg;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Does Unity's part, as a game's C# does it: run with mvn -B test -Dtest=UnityGameExample. */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Must be set before scheduling, because the plug-in reads its activity from this field.
        UnityPlayer.currentActivity = game;
        LocalNotifications.scheduleLocalNotification(arg("daily"), arg("Daily reward"), arg("Your chest is ready"),
                arg("icon"), arg(Activity.class.getName()), 3600);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // Only one reminder was scheduled, so the first scheduled alarm is the one to fire.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // Delivers the fired broadcast so the notification exists before it is listed.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowNotificationManager shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        for (Notification notification : shown.getAllNotifications()) {
            System.out.println("Posted: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        LocalNotifications.clearLocalNotifications();
        // After clearLocalNotifications this count is expected to be 0, as the clearing test
        // asserts.
        System.out.println("Notifications left after clearLocalNotifications: " + shown.size());
    }
}
