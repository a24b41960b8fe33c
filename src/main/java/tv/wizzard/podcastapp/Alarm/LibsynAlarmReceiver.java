/*
 * Handles a fired alarm: when the broadcast carries the episode extra, it clears the alarm through
 * LibsynAlarmManager, picks the episode to play, sets the music stream volume and starts
 * MediaPlayerService with the playback details. A broadcast without that extra is ignored.
 */
package tv.wizzard.podcastapp.Alarm;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;

public class LibsynAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long episodeId, destId;
        int volume;
        boolean snooze;
        Bundle extras = intent.getExtras();
        // Alarms carry the episode extra
        if (extras != null && extras.containsKey("libsyn_alarm_episode")) {
            // Cancel existing Alarm Clock instance
            LibsynAlarmManager libsynAlarmManager = new LibsynAlarmManager();
            // Cancelling first removes the notification, saves the inactive flag and drops the
            // PendingIntent, so no alarm shows as pending even when no item is found to play.
            libsynAlarmManager.cancelAlarm(context);
            episodeId = intent.getLongExtra("libsyn_alarm_episode", 0);
            destId = intent.getLongExtra("libsyn_alarm_destination", 0);
            volume = intent.getIntExtra("libsyn_alarm_volume", 100);
            snooze = intent.getBooleanExtra("libsyn_alarm_snooze", false);
            ShowManager showManager = ShowManager.get();
            Show show = showManager.getShow(destId);
            Item item = null;
            // An episode id of 0 or less plays the newest audio item of the destination show
            // instead of a chosen episode.
            if (episodeId <= 0) {
                item = ItemManager.get().getNewestAudioItem(destId);
            } else {
                item = ItemManager.get().getItem(episodeId);
            }
            if (item != null) {
                // Set volume for alarm
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The extra is a percentage of the stream maximum, rounded down: 50 with a maximum
                // of 15 gives 750 / 100 = 7.
                volume = (volume * maxVol) / 100;
                // Flags 0 sets the level without showing the volume UI or playing a sound.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                // Create intent and start MediaPlayerService
                Intent playIntent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
                playIntent.setAction("tv.wizzard.podcastapp.PLAY");
                playIntent.putExtra("libsyn_playbackitem_uri", item.getPlaybackUri());
                playIntent.putExtra("libsyn_playbackitem_itemid", item.getItemId());
                playIntent.putExtra("libsyn_playbackitem_show_title", show.getTitle());
                playIntent.putExtra("libsyn_playbackitem_item_title", item.getTitle());
                playIntent.putExtra("libsyn_playbackitem_item_imageurl", item.getThumb());
                playIntent.putExtra("libsyn_playbackitem_destid", destId);
                playIntent.putExtra("libsyn_playback_snooze", snooze);
                // From Android 8 a service started from a broadcast in the background must be
                // started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LibsynApp.getContext().startForegroundService(playIntent);
                } else {
                    LibsynApp.getContext().startService(playIntent);
                }
            }
        }
    }
}
