/*
 * Schedules, cancels and checks one alarm broadcast through the system AlarmManager and keeps an
 * ongoing notification in step with it. setAlarm, cancelAlarm and isAlarmActive build the same
 * intent, ACTION_ALARM limited to this package with request code 0, so they refer to one
 * PendingIntent. setAlarm saves the details to preferences, posts the notification and arms a
 * wakeup alarm; cancelAlarm clears the saved active flag, removes the notification and cancels the
 * PendingIntent. isAlarmActive answers from the PendingIntent alone, while scheduleAlarm re-arms
 * from the saved details when their active flag is set.
 */
package tv.wizzard.podcastapp.Alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.AlarmDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

public class LibsynAlarmManager {
    public static final String ACTION_ALARM = "tv.wizzard.android.podcastapp.ALARM";

    /**
     * Details are saved before the time check, so a time that cannot be converted still persists
     * them but schedules nothing and posts no notification.
     */
    public void setAlarm(Context context, AlarmDetails alarmDetails) {
        alarmDetails.saveToPrefs();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int time = AlarmDetails.convertToDayMinutes(alarmDetails.getTimeOfDay());
        if (time < 0) return;
        Calendar calendar = Calendar.getInstance();
        // The trigger is the saved minute stamp itself, so the next-day stamp AlarmFragment
        // computes for a time already past today is kept.
        calendar.setTimeInMillis(alarmDetails.getTimeOfDay() * 60000);
        // The package makes the broadcast reach the manifest receiver on Android 8+.
        Intent intent = new Intent(ACTION_ALARM).setPackage(context.getPackageName());
        intent.putExtra("libsyn_alarm_episode", alarmDetails.getEpisodeId());
        intent.putExtra("libsyn_alarm_destination", alarmDetails.getDestId());
        intent.putExtra("libsyn_alarm_volume", alarmDetails.getVolume());
        intent.putExtra("libsyn_alarm_snooze", alarmDetails.isSnooze());
        createAlarmNotification(context, time, alarmDetails.getDestId());
        // Request code 0 with an intent carrying only the action and package matches the lookups in
        // cancelAlarm and isAlarmActive, because extras are ignored when intents are compared.
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, set may defer the alarm for batching, so setExact asks for the
            // exact minute.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * time is a minute of the day; read as milliseconds after the epoch in UTC it gives that clock
     * time, so 450 becomes 450 * 60000 ms and formats as 07:30 AM. The title comes from the
     * destination show.
     */
    private void createAlarmNotification(Context context, int time, long showId) {
        Show show = ShowManager.get().getShow(showId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LibsynApp.ALARM_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_alarm_clock)
                .setContentTitle(show.getTitle());
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time * 60 * 1000);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        CharSequence message = "Alarm set for " + DateFormat.format("hh:mm a", calendar).toString();
        builder.setContentText(message);
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("pageDescriptor", new AlarmDescriptor());
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAlarm uses the same id, so a later set replaces this notification and a cancel
        // removes it.
        notificationManager.notify(R.integer.libsyn_alarm_notification_id, builder.build());
    }

    public void cancelAlarm(Context context) {
        AlarmDetails alarmDetails = new AlarmDetails();
        alarmDetails.readFromPrefs();
        alarmDetails.setAlarmActive(false);
        alarmDetails.saveToPrefs();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.integer.libsyn_alarm_notification_id);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_ALARM).setPackage(context.getPackageName());
        // FLAG_NO_CREATE returns null instead of making a PendingIntent when none is pending;
        // cancelling the PendingIntent itself is what makes isAlarmActive report false afterwards.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,  intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Reflects only whether the PendingIntent exists, so it can differ from the active flag saved
     * in preferences.
     */
    public boolean isAlarmActive(Context context) {
        Intent intent = new Intent(ACTION_ALARM).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    /**
     * Does nothing unless the saved details are marked active.
     */
    public void scheduleAlarm(Context context) {
        AlarmDetails alarmDetails = new AlarmDetails();
        alarmDetails.readFromPrefs();
        if (alarmDetails.isAlarmActive()) {
            setAlarm(context, alarmDetails);
        }
    }
}
