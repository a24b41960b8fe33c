/*
 * Drives the Alarm page end to end inside MainActivity. setAlarm fills in the page's rows by
 * clicking them or calling their listeners: time, episode, snooze switch, volume and the Set
 * button. The tests then read the result from Robolectric's shadows: the AlarmManager entry, the
 * fire intent's extras, the ongoing notification, and the MediaPlayerService start that the alarm
 * broadcast causes. Other tests rebuild the page from the saved alarm, rotate the episode pickers,
 * and check that cancelling clears both the alarm and its notification. Each test calls
 * installShows and openAlarm before setAlarm, because the helpers depend on mActivity and mList.
 */
package tv.wizzard.podcastapp.Alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Settings.ScreensTestCase;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.EpisodeSelectorFragment;
import tv.wizzard.podcastapp.Views.ShowEpisodeSelectorFragment;

public class AlarmCatalogBuildTest extends ScreensTestCase {
    private MainActivity mActivity;
    private ListView mList;

    /**
     * Each call builds a new row view from the adapter, with no convertView. Clicks on it reach
     * the listeners that getView attached, and text read after a change reflects the current state
     * only if row is called again.
     */
    private View row(int position) {
        return mList.getAdapter().getView(position, null, mList);
    }

    /**
     * Calling this again makes a new activity and page. The rows are then rebuilt from whatever
     * alarm was saved, which the rebuild and cancel tests rely on.
     */
    private void openAlarm() {
        mActivity = mainActivity();
        AlarmFragment page = openPage(mActivity, AlarmFragment.class);
        mList = page.getView().findViewById(R.id.mainListView);
    }

    /** The scheduled alarm clock broadcast, or null (BackendService schedules its own poll). */
    private ShadowAlarmManager.ScheduledAlarm alarmClock() {
        // shadowOf on the PendingIntent gives back the Intent it was made from, so the alarm is
        // recognised by its action rather than by its time.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (LibsynAlarmManager.ACTION_ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }

    /** Time a minute before now, episode 100102 of show 1001, snooze on, volume 50, then Set. */
    private int setAlarm() {
        Calendar now = Calendar.getInstance();
        // Sets the time to one minute before now, wrapping across midnight. At 08:30, 510 + 1439 =
        // 1949, and 1949 % 1440 = 509, which is 08:29. At 00:00 the result is 1439, which is
        // 23:59.
        int minutes = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 1439) % 1440;
        // Row positions are fixed by the page's layout: 1 is the time, 3 the episode, 4 the snooze
        // switch, 5 the volume and 7 the Set/Cancel button.
        row(1).performClick(); // time row opens the picker
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateTime(minutes / 60, minutes % 60);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(3).performClick(); // episode row opens the show/episode picker
        // Lets the dialog fragment's transaction run so that it can be found by its tag.
        ShadowLooper.idleMainLooper();
        ShowEpisodeSelectorFragment selector = (ShowEpisodeSelectorFragment) mActivity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        // Calls the selector's listener directly instead of clicking through the show and episode
        // lists.
        selector.selectorListener.onEpisodeSelected(100102, 1001);
        ((Switch) row(4).findViewById(R.id.settingSwitch)).setChecked(true);
        SeekBar volume = row(5).findViewById(R.id.alarmVolumeSeekBar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(volume).getOnSeekBarChangeListener();
        // fromUser is true and tracking stops afterwards, so this acts like a user's drag that
        // ends at 50.
        l.onProgressChanged(volume, 50, true);
        l.onStopTrackingTouch(volume);
        row(7).performClick(); // Set Alarm
        // Runs the work that the Set click posted to the main looper before the caller makes its
        // checks.
        ShadowLooper.idleMainLooper();
        return minutes;
    }

    @Test
    public void setSchedulesTomorrowWithNoticeAndNotification() throws Exception {
        installShows(1001);
        openAlarm();
        // The button reads Set until an alarm is scheduled.
        assertEquals("Set Alarm", rowText(row(7)));
        int minutes = setAlarm();

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alarm Clock (BETA)", shadowOf(notice).getTitle().toString());
        assertEquals("Cancel Alarm", rowText(row(7)));
        // a time already past today fires tomorrow, not at once
        ShadowAlarmManager.ScheduledAlarm alarm = alarmClock();
        // The stamp is counted in minutes. Adding 1440 moves it one day later, and multiplying by
        // 60000 turns it into the milliseconds that AlarmManager stores.
        long expected = (AlarmDetails.convertToMinuteStamp(minutes) + 1440) * 60000;
        assertEquals(expected, alarm.triggerAtTime);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(app().getPackageName(), fire.getPackage());
        assertEquals(100102, fire.getLongExtra("libsyn_alarm_episode", 0));
        assertEquals(50, fire.getIntExtra("libsyn_alarm_volume", 0));
        assertTrue(fire.getBooleanExtra("libsyn_alarm_snooze", false));

        // Takes the first notification posted. The test expects only the alarm's notification to
        // be present at this point.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(LibsynApp.ALARM_CHANNEL_ID, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shadowOf(n).getContentText().toString().startsWith("Alarm set for "));
        assertNotNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(LibsynApp.ALARM_CHANNEL_ID));
    }

    @Test
    public void receiverPlaysEpisodeAtVolumeAndSnoozeRearmsFromNow() throws Exception {
        installShows(1001);
        openAlarm();
        setAlarm();
        PendingIntent operation = alarmClock().operation;
        while (shadowOf(app()).getNextStartedService() != null) ;
        // The queue of started services has just been emptied, so the next service started after
        // the broadcast is the one the alarm caused.
        operation.send();
        ShadowLooper.idleMainLooper();

        Intent play = shadowOf(app()).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals("tv.wizzard.podcastapp.PLAY", play.getAction());
        assertEquals(100102, play.getLongExtra("libsyn_playbackitem_itemid", 0));
        assertTrue(play.getBooleanExtra("libsyn_playback_snooze", false));
        AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The volume percentage is scaled by the stream's maximum using integer division. With a
        // maximum of 15, 50 * 15 / 100 gives 7.
        assertEquals(50 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Once the alarm has fired, it no longer counts as active.
        assertFalse(new LibsynAlarmManager().isAlarmActive(app()));

        // the notification's Snooze action
        Intent snooze = new Intent(app(), MediaPlayerService.class).setAction("tv.wizzard.podcastapp.PLAY").putExtra("libsyn_snooze_invoked", true);
        // Starts the service with the same intent that the Snooze action sends, then delivers one
        // start command to it.
        Robolectric.buildService(MediaPlayerService.class, snooze).create().startCommand(0, 1);
        // now is in whole minutes, so the re-armed alarm is expected nine minutes after the start
        // of the current minute, whatever the second is.
        long now = System.currentTimeMillis() / 60000;
        assertEquals((now + 9) * 60000, alarmClock().triggerAtTime);
        assertTrue(new LibsynAlarmManager().isAlarmActive(app()));
    }

    /** The list of the picker dialog shown last, once its loader has delivered. */
    private ListView pickerList(MainActivity activity) throws Exception {
        // Each of the ten rounds sleeps for real time, so that background work can finish, and
        // then runs whatever it posted to the main looper.
        for (int n = 0; n < 10; n++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        return d.getDialog().findViewById(R.id.mainListView);
    }

    @Test
    public void episodePickersKeepTheirListsWhenRotatedAndCountOnlyAShownHeader() throws Exception {
        installShows(1001);
        // Uses a controller so the activity can be recreated and cycled through its lifecycle
        // later in the test.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = c.get();
        mList = openPage(mActivity, AlarmFragment.class).getView().findViewById(R.id.mainListView);
        row(3).performClick();
        pickerList(c.get());
        c.recreate();   // the retained show picker gets a new list view
        ListView shows = pickerList(c.get());
        // Only show 1001 is installed, so the show picker holds a single row.
        assertEquals(1, shows.getAdapter().getCount());
        // Tapping the one show opens its episode picker in place of the show picker.
        shows.performItemClick(null, 0, 0);
        pickerList(c.get());
        c.recreate();
        ListView episodes = pickerList(c.get());
        assertEquals(2, episodes.getAdapter().getCount());   // "Most Recent Episode" and the audio episode
        c.pause().stop().restart().resume();   // the loader delivers again to the same list
        assertEquals(2, pickerList(c.get()).getAdapter().getCount());

        // An empty default label gives a picker with no header row. Its only row is the audio
        // episode, so position 0 picks 100101.
        EpisodeSelectorFragment noDefault = EpisodeSelectorFragment.newInstance(1001, "");
        long[] picked = new long[1];
        noDefault.selectorListener = (itemId, destId) -> picked[0] = itemId;
        noDefault.show(c.get().getSupportFragmentManager(), "Dialog Fragment");
        ListView plain = pickerList(c.get());
        assertEquals(1, plain.getAdapter().getCount());
        plain.performItemClick(null, 0, 0);
        assertEquals(100101, picked[0]);
    }

    @Test
    public void alertNotificationsUseTheirChannel() {
        // Posts one alert and checks that it goes to the alerts channel and that the channel
        // exists.
        new tv.wizzard.podcastapp.Network.AlertNotificationHelper().createNotification("Morning Signal", "New episode");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(LibsynApp.ALERTS_CHANNEL_ID, shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertNotNull(nm.getNotificationChannel(LibsynApp.ALERTS_CHANNEL_ID));
    }

    @Test
    public void cancelAfterRebuildCancels() throws Exception {
        installShows(1001);
        openAlarm();
        setAlarm();
        openAlarm(); // rows rebuilt from the saved alarm: the catalog episode row has no show id
        assertEquals("Cancel Alarm", rowText(row(7)));
        row(7).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling removes the broadcast from AlarmManager, the active flag and the
        // notification.
        assertNull(alarmClock());
        assertFalse(new LibsynAlarmManager().isAlarmActive(app()));
        assertEquals("Set Alarm", rowText(row(7)));
        assertTrue(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void pendingAlarmWithoutTimeIsCancelledOnBuild() throws Exception {
        installShows(1001);
        openAlarm();
        setAlarm();
        // Stores -1 as the time of day, leaving a pending alarm that has no time.
        Utils.saveLongPreference(-1, "LibsynAlarmTimeOfDay");
        openAlarm();
        // The page still builds all eight rows, but it cancels the pending alarm and offers Set
        // again.
        assertEquals(8, mList.getAdapter().getCount());
        assertEquals("Set Alarm", rowText(row(7)));
        assertFalse(new LibsynAlarmManager().isAlarmActive(app()));
    }
}
