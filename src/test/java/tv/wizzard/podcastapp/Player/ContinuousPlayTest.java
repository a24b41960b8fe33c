/*
 * Checks continuous play, repeat and the sleep timer of MediaPlayerService on show 1003.
 * premiumShow trims that show's list to two free audio episodes around locked ones. Between steps
 * the tests change the continuous-play preferences, the static repeat flag and the service's sleep
 * setting. Each effect is checked after advancing playback past a track end or a timer.
 */
package tv.wizzard.podcastapp.Player;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Utils.Utils;

public class ContinuousPlayTest extends PlayerTestCase {
    private static final ListDescriptor PREMIUM_LIST = new ListDescriptor(0, 1003);

    /** Insider Premium (unpaid): 100301 free audio, 100302/100303 locked, and a free audio 100306 (one items page). */
    private void premiumShow() throws Exception {
        new File(mData, "shows/1003/episodes/100304.json").delete();
        new File(mData, "shows/1003/episodes/100305.json").delete();
        Files.write(new File(mData, "shows/1003/episodes/100306.json").toPath(), ("{\"item_id\": 100306, \"item_title\": \"Free Recap\","
                + " \"release_date\": \"-8d\", \"is_lockable\": 0, \"roles\": [{\"role_tag\": \"mobile_audio_high\","
                + " \"file_class\": \"audio\", \"file\": \"recap.mp3\", \"duration\": 120}]}").getBytes());
        refresh(1003);
        media(100301, 780);
        media(100302, 2700);
        media(100306, 120);
        startService();
    }

    @Test
    public void continuousPlaySkipsLockedEpisodesAndRepeatRepeats() throws Exception {
        premiumShow();
        Utils.saveBooleanPreference(true, "libsynContinuousPlayback");
        Utils.saveBooleanPreference(true, "libsynPlayTopToBottom");
        play(100301, PREMIUM_LIST);
        assertTrue(mService.isPlaying());
        // Advancing past 100301's 780 s end moves play to 100306, skipping the locked 100302 and
        // 100303.
        advance(781 * 1000);
        assertEquals(100306, playing());
        assertTrue(mService.isPlaying());

        // With repeat on, the end of 100306 restarts the same episode instead of moving on.
        MediaPlayerService.setRepeat(true);
        advance(121 * 1000);
        assertEquals(100306, playing());
        assertTrue(mService.isPlaying());
        assertTrue(mService.getProgress() <= 1);   // from the start again

        // without continuous play or repeat the episode just ends
        MediaPlayerService.setRepeat(false);
        Utils.saveBooleanPreference(false, "libsynContinuousPlayback");
        advance(121 * 1000);
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
    }

    @Test
    public void sleepTimerOptionsStopPlaybackAfterTheirTime() throws Exception {
        premiumShow();
        mService.setSleepSetting(0);
        // minutes[option] is the timer length for options 1 to 6; index 0 stands for option 0, the
        // off setting used before the loop.
        int[] minutes = {0, 5, 10, 15, 30, 45, 60};
        for (int option = 1; option <= 6; option++) {
            // Each round registers 100301 at 4000 s, longer than the 60-minute timer, so only the
            // timer can stop it.
            media(100301, 4000);
            play(100301, PREMIUM_LIST);
            mService.setSleepSetting(option);
            // One second before expiry the service still plays, and one second later it is STOPPED
            // with the setting back at 0; for option 3 that is 15 × 60 × 1000 − 1000 = 899,000 ms.
            advance(minutes[option] * 60 * 1000 - 1000);
            assertTrue("option " + option, mService.isPlaying());
            advance(1000);
            assertEquals("option " + option, MediaPlayerService.STOPPED, mService.getState());
            assertEquals(0, mService.getSleepSetting());
        }

        // end of track wins over repeat and continuous play
        MediaPlayerService.setRepeat(true);
        Utils.saveBooleanPreference(true, "libsynContinuousPlayback");
        play(100306, PREMIUM_LIST);
        // Option 7 stops at the end of the track: 100306 lasts 120 s, so after 60 s at most 60 s
        // remain, and 61 s later playback has stopped on 100306.
        mService.setSleepSetting(7);
        advance(60 * 1000);
        assertTrue(mService.getSleepSecondsRemaining() <= 60);
        assertTrue(mService.isPlaying());
        advance(61 * 1000);
        assertEquals(MediaPlayerService.STOPPED, mService.getState());
        assertEquals(100306, playing());
        assertEquals(0, mService.getSleepSetting());
    }
}
