/*
 * Drives MediaPlayerService end to end under Robolectric. Each test loads a show into ItemManager
 * with refresh and registers episode durations with the shadowed MediaPlayer through media. It
 * then binds the service with startService and starts playback from the detail screen, the play
 * helper, a raw start command or a notification action. Time moves only when advance idles the
 * main looper, so state assertions come after an advance long enough for preparation or the timer
 * involved. mPlayer is replaced whenever the app creates a player, so a test keeps the old shadow
 * in a local to check that it reached END. media must follow refresh because it reads the item
 * from ItemManager.
 */
package tv.wizzard.podcastapp.Player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;

public class PlaybackTest extends PlayerTestCase {
    @Test
    public void playPauseResumeStopFromDetail() throws Exception {
        refresh(1001);
        media(100101, 1830);
        startService();
        ItemPagerActivity activity = openDetail(new ListDescriptor(0, 1001), 100101).get();
        View play = activity.findViewById(R.id.playImageButton);
        play.performClick();
        // The click only begins preparation. Media registered by media carries a 200 ms
        // preparation delay, so the state turns to playing only after advance moves the looper
        // past it.
        assertTrue(mService.isPreparing());
        advance(500);
        assertTrue(mService.isPlaying());
        assertTrue(mPlayer.isReallyPlaying());
        assertTrue(ItemManager.get().getItem(100101).isPlaying());
        // lastPlayed counts whole seconds of playback. About 3 s of looper time minus the
        // preparation delay leaves it at 2, and the next 500 ms takes it to 3.
        advance(2500);
        assertEquals(2, ItemManager.get().getItem(100101).getLastPlayed());
        advance(500);
        assertEquals(3, ItemManager.get().getItem(100101).getLastPlayed());

        // The same button toggles, so this second click pauses. The two paused seconds that follow
        // leave lastPlayed at 3.
        play.performClick();
        assertTrue(mService.isPaused());
        advance(2000);
        assertEquals(3, ItemManager.get().getItem(100101).getLastPlayed());
        // A third click resumes from 3 s, so one more second of looper time puts progress at 4.
        play.performClick();
        advance(1000);
        assertTrue(mService.isPlaying());
        assertEquals(4, mService.getProgress());

        // stop releases the player, which puts its shadow in END rather than a paused or stopped
        // player state.
        mService.stop();
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        assertEquals(ShadowMediaPlayer.State.END, mPlayer.getState());
    }

    @Test
    public void anotherEpisodeReleasesThePausedPlayer() throws Exception {
        refresh(1001);
        media(100101, 1830);
        media(100102, 540);
        startService();
        play(100101, new ListDescriptor(0, 1001));
        // Kept before the second play because mPlayer is reassigned when the service creates a
        // player for the next episode.
        ShadowMediaPlayer paused = mPlayer;
        mService.pause();
        play(100102, new ListDescriptor(0, 1001));
        // Switching episodes must release the paused player rather than keep it held.
        assertEquals(ShadowMediaPlayer.State.END, paused.getState());
        assertTrue(mService.isPlaying());

        // the alarm starts its episode the same way
        paused = mPlayer;
        mService.pause();
        Item alarm = ItemManager.get().getItem(100101);
        // Sends the same ACTION_PLAY start command an alarm uses, with the episode's playback URI,
        // item id and show id as extras. The paused player must again be released, and the
        // low-quality stream is chosen.
        mService.onStartCommand(new Intent(mApp, MediaPlayerService.class).setAction(MediaPlayerService.ACTION_PLAY)
                .putExtra("libsyn_playbackitem_uri", alarm.getPlaybackUri()).putExtra("libsyn_playbackitem_itemid", 100101L)
                .putExtra("libsyn_playbackitem_destid", 1001L), 0, 1);
        advance(500);
        assertEquals(ShadowMediaPlayer.State.END, paused.getState());
        assertEquals(100101, playing());
        assertEquals(DataSource.toDataSource(alarm.getLowUrl()), mPlayer.getDataSource());
        assertTrue(mService.isPlaying());
    }

    @Test
    public void sameSleepTimeAfterTheTimerExpiredRunsAgain() throws Exception {
        refresh(1001);
        media(100101, 1830);
        startService();
        play(100101, new ListDescriptor(0, 1001));
        mService.setSleepSetting(1);   // 5 minutes
        // 301000 ms is the 300 s timer plus one second, so the timer has fired and stopped
        // playback.
        advance(301000);
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        // Choosing the same setting again after it expired must restart the full 300 s countdown
        // rather than be treated as unchanged.
        mService.setSleepSetting(1);
        assertEquals(300, mService.getSleepSecondsRemaining());
    }

    @Test
    public void streamsLowQualityUnlessHighAndPlaysDownloadedFile() throws Exception {
        refresh(1001);
        Item item = media(100101, 1830);
        startService();
        play(100101, new ListDescriptor(0, 1001));
        // With no quality preference saved, the service streams the item's low URL.
        assertEquals(DataSource.toDataSource(item.getLowUrl()), mPlayer.getDataSource());
        assertTrue(item.getLowUrl().endsWith("budget-low.mp3"));

        // Turning on the high-quality preference makes the next play use getUrl instead.
        Utils.saveBooleanPreference(true, "libsynHighQuality");
        play(100101, new ListDescriptor(0, 1001));
        assertEquals(DataSource.toDataSource(item.getUrl()), mPlayer.getDataSource());
        assertTrue(mService.isPlaying());

        // a downloaded episode plays from its file, not the network
        File dir = Utils.getExternalDir(null, null, false);
        new File(dir, "1001").mkdirs();
        // A 4096-byte zero-filled file is written at the downloaded path so the service finds the
        // episode on disk.
        Files.write(new File(dir, "1001/budget-high.mp3").toPath(), new byte[4096]);
        item.setDownloaded("1001/budget-high.mp3");
        ItemManager.get().updateItem(item);
        // A file-descriptor data source is keyed by this transform, so the local file is
        // registered below under the key "local file" with a 1830 s duration and no preparation
        // delay.
        DataSource.setFileDescriptorTransform((fd, offset) -> "local file");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("local file"), new ShadowMediaPlayer.MediaInfo(1830000, 0));
        // The request count taken here must be unchanged after playing, which shows the downloaded
        // episode made no network request.
        int requests = StandInServer.getRequestLog().size();
        PlaybackItem local = play(100101, new ListDescriptor(0, 1001));
        assertTrue(local.isLocalFile());
        assertEquals(DataSource.toDataSource("local file"), mPlayer.getDataSource());
        assertTrue(mService.isPlaying());
        assertEquals(requests, StandInServer.getRequestLog().size());
    }

    @Test
    public void audioFocusLossPausesAndNoisyStops() throws Exception {
        refresh(1001);
        media(100101, 1830);
        startService();
        play(100101, new ListDescriptor(0, 1001));
        AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // The last focus request holds the service's listener, so the test calls it directly to
        // simulate focus changes.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(am).getLastAudioFocusRequest();

        // A transient loss pauses and the following gain resumes. A permanent loss also pauses,
        // and after 30 s of looper time the service has moved to STOPPED.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(mService.isPaused());
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mService.isPlaying());
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(mService.isPaused());
        advance(30000);
        assertEquals(MediaPlayerService.STOPPED, mService.getState());

        play(100101, new ListDescriptor(0, 1001));
        assertTrue(mService.isPlaying());
        // The becoming-noisy broadcast, which Android sends when audio output is unplugged, stops
        // playback instead of pausing it.
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        advance(10);
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
    }

    @Test
    public void notificationButtonsReachTheService() throws Exception {
        refresh(1001);
        media(100101, 1830);
        // Skip back is set to 30 s and skip ahead to 10 s, so the two notification actions move by
        // different amounts.
        Utils.saveIntPreference(SkipManager.SKIP_30, SkipManager.skipBackIncrementSetting);
        Utils.saveIntPreference(SkipManager.SKIP_10, SkipManager.skipAheadIncrementSetting);
        startService();
        play(100101, new ListDescriptor(0, 1001));
        // Forty seconds of looper time puts progress near 40 s. Back 30 then gives 10, and ahead
        // 10 gives 20.
        advance(40000);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(R.integer.libsyn_playback_notification_id);
        assertEquals("Interview: The City Budget", n.extras.getString(Notification.EXTRA_TEXT));
        // While playing, the notification carries three actions (back, pause and ahead, in that
        // order) and is the one given to startForeground.
        assertEquals(3, n.actions.length);
        assertSame(n, shadowOf(mService).getLastForegroundNotification());

        assertEquals(R.drawable.ic_icons_last30, n.actions[0].getIcon().getResId());
        send(n.actions[0]);   // back by the SkipManager step
        assertEquals(10, mService.getProgress());
        send(n.actions[2]);   // ahead
        assertEquals(20, mService.getProgress());
        send(n.actions[1]);   // pause
        assertTrue(mService.isPaused());
        n = shadowOf(nm).getNotification(R.integer.libsyn_playback_notification_id);
        // Once paused, the notification is rebuilt with a single play action.
        assertEquals(1, n.actions.length);
        send(n.actions[0]);   // play
        assertTrue(mService.isPlaying());
    }

    @Test
    public void showBonusWithoutItemIdStillGoesForeground() throws Exception {
        refresh(1002);
        String bonus = ShowManager.get().getShow(1002).getBonusUrl();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bonus), new ShadowMediaPlayer.MediaInfo(60000, 100));
        startService();
        // A bonus with item id 0 and no list descriptor has no database item, yet the service must
        // post its foreground notification at once, before any looper time passes.
        mService.play(new PlaybackItem(2, Uri.parse(bonus), 0, true, "Workbench Video", "Show Bonus", null, null));
        assertNotNull(shadowOf(mService).getLastForegroundNotification());
        advance(500);
        assertTrue(mService.isPlaying());
    }

    @Test
    public void offlineStreamsAndBrokenMediaAreReportedNotPlayed() throws Exception {
        refresh(1001);
        Item item = ItemManager.get().getItem(100101);
        // Registering an IOException for the low URL makes the data source fail. Play then ends in
        // STOPPED with an error message naming the episode.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.getLowUrl()), new java.io.IOException("unreachable"));
        startService();
        play(100101, new ListDescriptor(0, 1001));
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        assertEquals("Error playing \"Interview: The City Budget\" [ERR0 0]", lastMessage());

        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even registered media is refused and the offline message is
        // broadcast.
        shadowOf(cm).setActiveNetworkInfo(null);
        media(100101, 1830);
        play(100101, new ListDescriptor(0, 1001));
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        assertEquals("Unable to play.  Device is Offline", lastMessage());
    }

    /**
     * Scans every broadcast sent so far and keeps the message extra of the last SYSTEM_MESSAGE
     * one. Returns null when none was sent.
     */
    private String lastMessage() {
        String message = null;
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if ("tv.wizzard.podcastapp.SYSTEM_MESSAGE".equals(i.getAction())) message = i.getStringExtra("message");
        }
        return message;
    }

    /**
     * Replays a notification action by taking the intent saved in its PendingIntent shadow and
     * handing it straight to onStartCommand. It then lets 100 ms of looper time pass so the action
     * takes effect.
     */
    private void send(Notification.Action action) {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        mService.onStartCommand(intent, 0, 1);
        advance(100);
    }
}
