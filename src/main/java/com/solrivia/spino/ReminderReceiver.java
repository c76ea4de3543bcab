/*
 * Keeps the set of scheduled reminder ids in SharedPreferences, so that replace can cancel the
 * previous alarms before it schedules the new list. Each alarm is a broadcast back to this
 * receiver that carries its title and body, and onReceive turns the broadcast into a notification.
 */
package com.solrivia.spino;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Schedules the practice reminders as alarms and posts each one's notification when it fires. */
public class ReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "reminders";

    /**
     * The reminder id is the request code. The same id therefore gives the same PendingIntent, and
     * FLAG_UPDATE_CURRENT replaces its extras. Cancelling matches on id and component only, so a
     * bare intent is enough.
     */
    private static PendingIntent alarm(Context context, int id, Intent intent) {
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Cancels every reminder scheduled before and schedules one alarm for each item. */
    static void replace(Context context, JSONArray items) throws JSONException {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences("spino-reminders", Context.MODE_PRIVATE);
        // Ids are stored as strings because preferences hold only string sets.
        for (String id : preferences.getStringSet("ids", new HashSet<>()))
            alarms.cancel(alarm(context, Integer.parseInt(id), new Intent(context, ReminderReceiver.class)));
        Set<String> scheduled = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            int id = item.getInt("id");
            Intent intent = new Intent(context, ReminderReceiver.class).putExtra("id", id)
                .putExtra("title", item.optString("title")).putExtra("body", item.optString("body"));
            // "at" is wall-clock epoch milliseconds. With RTC_WAKEUP the alarm wakes the device,
            // and set lets the system deliver it inexactly.
            alarms.set(AlarmManager.RTC_WAKEUP, item.getLong("at"), alarm(context, id, intent));
            scheduled.add(Integer.toString(id));
        }
        // The stored set becomes exactly the new ids. An empty items array cancels every reminder
        // and stores an empty set.
        preferences.edit().putStringSet("ids", scheduled).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Channels exist only from API 26, and creating the same channel again is harmless.
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        // When notifications are blocked, for example because the permission was denied, the fired
        // reminder is dropped.
        if (!manager.areNotificationsEnabled()) return;
        // The notification id is the reminder id, so a reminder that fires again replaces its
        // earlier notification instead of stacking.
        manager.notify(intent.getIntExtra("id", 0), new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("body"))
            .setAutoCancel(true).build());
    }
}
