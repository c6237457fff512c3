/*
 * Schedules, shows, cancels and clears Android local notifications for a Unity game. A static call
 * from the game decodes its Base64 arguments, records the notification id in shared preferences
 * and sets a wake-up alarm; the alarm's broadcast comes back to this receiver's onReceive, which
 * builds and posts the notification. cancelPendingLocalNotifications reads the stored ids to
 * cancel those alarms, while clearLocalNotifications removes notifications already shown. Each
 * static entry point uses UnityPlayer.currentActivity as its context.
 */
package com.dravavan.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class LocalNotifications extends BroadcastReceiver {

    public static void scheduleLocalNotification(String name, String title, String label, String iconName, String activityClass, int seconds) {
        Activity activity = UnityPlayer.currentActivity;
        Log.i("LocalNotifications", "Scheduling Notification for " + seconds + " seconds from now; name: " + getArgString(name) + ", title: " + getArgString(title) + ", label: " + getArgString(label));
        // The id is the hash of the decoded name, so scheduling the same name again reuses the id,
        // and FLAG_CANCEL_CURRENT below replaces the earlier alarm's pending intent.
        int notificationId = getArgString(name).hashCode();
        // The request code is kept so that cancelPendingLocalNotifications can cancel the alarm,
        // even after the game's process has ended.
        SharedPreferences prefs = activity.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
        // The stored set is copied before adding, because the set returned by getStringSet must
        // not be modified; adding an id that is already present changes nothing.
        Set<String> notificationIds = new HashSet<>(prefs.getStringSet("notifIds", new HashSet<String>()));
        notificationIds.add(Integer.toString(notificationId));
        prefs.edit().putStringSet("notifIds", notificationIds).apply();

        Intent notificationIntent = new Intent(activity, LocalNotifications.class);
        notificationIntent.putExtra("title", getArgString(title));
        notificationIntent.putExtra("label", getArgString(label));
        notificationIntent.putExtra("iconName", getArgString(iconName));
        notificationIntent.putExtra("activityClass", getArgString(activityClass));
        notificationIntent.putExtra("notifId", notificationId);

        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Calendar date = Calendar.getInstance();
        // Calendar.getInstance is the current time, so a value of 3600 puts the alarm one hour
        // ahead; RTC_WAKEUP wakes the device at that wall-clock time.
        date.add(Calendar.SECOND, seconds);
        // The request code is the notification id, so each name gets its own pending intent;
        // cancelling must rebuild an intent for this class with the same request code.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), PendingIntent.getBroadcast(activity, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        Bundle bundle = intent.getExtras();

        Class<?> activityClass;
        try {
            // The activity to open is named in the extras; if that class cannot be loaded, no
            // notification is shown.
            activityClass = context.getClassLoader().loadClass((String)bundle.get("activityClass"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        ApplicationInfo appInfo;
        try {
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Without a notifId extra, a random id from 1 to 10000 is used.
        int notificationId = intent.getIntExtra("notifId", (int)(Math.random() * 10000) + 1);
        Intent launchIntent = new Intent(context, activityClass);
        // Using the notification id as request code keeps the launch intents of different
        // notifications apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent, 0);

        // The app icon is the default; from Lollipop on, the drawable named by iconName is used
        // instead, and getIdentifier gives 0 when no such drawable exists.
        int iconId = appInfo.icon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final String iconName = (String)bundle.get("iconName");
            iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        }

        final String title = (String)bundle.get("title");
        final String label = (String)bundle.get("label");
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(label)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        // Posting with an id already on screen replaces that notification.
        notificationManager.notify(notificationId, notification);
    }

    public static void cancelPendingLocalNotifications() {
        Log.i("LocalNotifications", "Canceling notifications");
        Activity activity = UnityPlayer.currentActivity;
        // No extras are set, since pending intents are matched by component and request code, not
        // by extras.
        Intent notificationIntent = new Intent(activity, LocalNotifications.class);

        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = activity.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
        for (String notificationId : prefs.getStringSet("notifIds", new HashSet<String>())) {
            alarmManager.cancel(PendingIntent.getBroadcast(activity, Integer.parseInt(notificationId), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        }
        // The stored ids are dropped only after every alarm in the set has been cancelled.
        prefs.edit().remove("notifIds").apply();
    }

    public static void clearLocalNotifications() {
        Log.i("LocalNotifications", "Clearing notifications");
        Activity activity = UnityPlayer.currentActivity;
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // This removes only notifications already shown; alarms still pending are left in place.
        notificationManager.cancelAll();
    }

    // Arguments are passed in as Base64-encoded UTF-16 text.
    private static String getArgString(String base64Input) {
        // Decoding yields UTF-16 bytes; the "UTF-16" charset reads a byte-order mark if present
        // and otherwise assumes big-endian, and text stays empty if the charset were unsupported.
        byte[] data = Base64.decode(base64Input, Base64.DEFAULT);
        String text = "";
        try {
            text = new String(data, "UTF-16");
        } catch (UnsupportedEncodingException ex) { }
        return text;
    }
}
