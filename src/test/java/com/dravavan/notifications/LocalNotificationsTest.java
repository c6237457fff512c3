/*
 * Exercises LocalNotifications the way a Unity game drives it, against Robolectric's alarm and
 * notification shadows. Each test starts from a fresh activity stored in
 * UnityPlayer.currentActivity and schedules named reminders with Base64 arguments built by arg. It
 * then inspects the scheduled alarms, or calls fireAllAlarms to check what was posted, skipped,
 * cancelled or cleared.
 */
package com.dravavan.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void startGame() {
        // The plug-in reaches the system through UnityPlayer.currentActivity, so it must be set
        // before any LocalNotifications call; the shadows come from this same activity's services.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** As the game's C# passes every string: Base64 of UTF-16 text. */
    static String arg(String text) {
        // Java's UTF_16 charset writes big-endian bytes after a byte-order mark, and
        // Base64.DEFAULT wraps lines and ends with a newline, so each argument carries both.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_16), Base64.DEFAULT);
    }

    private static void schedule(String name, String activityClass, int seconds) {
        LocalNotifications.scheduleLocalNotification(arg(name), arg("Daily reward"), arg("Come back"),
                arg("icon"), arg(activityClass), seconds);
    }

    private void fireAllAlarms() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // Firing only sends each saved broadcast; idling the main looper runs the receiver so
        // notifications are posted before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void schedulesAnRtcWakeupAlarmThatBroadcastsTheDecodedArguments() {
        // Reading the clock before and after the call brackets the trigger time: 3600 seconds must
        // become now plus 3,600,000 ms, however long the call took.
        long earliest = Calendar.getInstance().getTimeInMillis() + 3600_000;
        schedule("daily", Activity.class.getName(), 3600);
        long latest = Calendar.getInstance().getTimeInMillis() + 3600_000;

        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= earliest && alarm.triggerAtTime <= latest);
        // The PendingIntent targets LocalNotifications itself, and its extras hold the decoded
        // plain text rather than the Base64 arguments.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotifications.class.getName(), intent.getComponent().getClassName());
        assertEquals("Daily reward", intent.getStringExtra("title"));
        assertEquals("Come back", intent.getStringExtra("label"));
        assertEquals("icon", intent.getStringExtra("iconName"));
        assertEquals(Activity.class.getName(), intent.getStringExtra("activityClass"));
    }

    @Test
    public void schedulingTheSameNameAgainLeavesOneAlarmAtTheLaterTime() {
        schedule("daily", Activity.class.getName(), 60);
        schedule("daily", Activity.class.getName(), 7200);

        // A trigger beyond now + 3,600,000 ms can only be the 7200-second request (about now +
        // 7,200,000), since the 60-second one would fall near now + 60,000.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.getScheduledAlarms().get(0).triggerAtTime > Calendar.getInstance().getTimeInMillis() + 3600_000);
    }

    @Test
    public void aFiredAlarmPostsTheNotification() {
        schedule("daily", Activity.class.getName(), 60);
        fireAllAlarms();

        // The notification is looked up by the name's hashCode as its id.
        Notification notification = shown.getNotification("daily".hashCode());
        assertEquals("Daily reward", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The iconName argument is resolved as a drawable in the com.dravavan package, which must
        // exist for the non-zero check to hold.
        int icon = UnityPlayer.currentActivity.getResources().getIdentifier("icon", "drawable", "com.dravavan");
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Activity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anActivityClassThatCannotBeLoadedPostsNothing() {
        // The named activity class cannot be loaded when the alarm fires, and the test expects no
        // notification to be posted at all.
        schedule("daily", "com.example.MissingActivity", 60);
        fireAllAlarms();

        assertEquals(0, shown.size());
    }

    @Test
    public void cancelPendingLocalNotificationsLeavesNoAlarm() {
        schedule("daily", Activity.class.getName(), 60);
        schedule("weekly", Activity.class.getName(), 600);
        LocalNotifications.cancelPendingLocalNotifications();

        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void clearLocalNotificationsRemovesEveryShownNotification() {
        schedule("daily", Activity.class.getName(), 60);
        schedule("weekly", Activity.class.getName(), 600);
        fireAllAlarms();
        // The two names give two different ids, so both notifications are shown before clearing.
        assertEquals(2, shown.size());

        LocalNotifications.clearLocalNotifications();
        assertEquals(0, shown.size());
    }
}
