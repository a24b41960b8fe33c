/*
 * Tests the now-playing panel and its fragment on top of the player service. One long test walks
 * every control: skip steps, pause, repeat, speed, the sleep timer, next and previous, and the
 * title tap. The other tests cover the help tour shown once, the panel after activity recreation,
 * a title tap with nothing loaded, and a NoTapSeekBar dragged to zero. count walks a view tree to
 * count TextViews whose text equals a given string.
 */
package tv.wizzard.podcastapp.Player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AboutActivity;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.SleepTimerDialogFragment;
import tv.wizzard.podcastapp.Widgets.NoTapSeekBar;

public class NowPlayingTest extends PlayerTestCase {
    @Test
    public void panelShowsAndControlsThePlayingEpisode() throws Exception {
        refresh(1001);
        media(100101, 1830);
        media(100102, 540);
        // Skip ahead is set to SKIP_10, so Forward moves 10 s while Back keeps its 5 s default.
        Utils.saveIntPreference(SkipManager.SKIP_10, SkipManager.skipAheadIncrementSetting);
        startService();
        ItemPagerActivity activity = openDetail(new ListDescriptor(0, 1001), 100101).get();
        NowPlayingPanel panel = activity.findViewById(R.id.sliding_layout);
        // The panel stays collapsed at height 0 until something plays.
        assertEquals(0, panel.getPanelHeight());
        activity.findViewById(R.id.playImageButton).performClick();
        advance(21000);
        assertTrue(panel.getPanelHeight() > 0);
        NowPlayingFragment fragment = (NowPlayingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nowPlayingContainerItemPager);
        View np = fragment.getView();
        assertEquals("Interview: The City Budget", text(np, R.id.nowPlayingTitle));
        assertEquals("Morning Signal", text(np, R.id.nowPlayingShow));
        // Elapsed and remaining add up to the episode's 1830 s: 20 s plus 30:10, which is 1810 s.
        assertEquals("00:20", text(np, R.id.nowPlayingElapsed));
        assertEquals("30:10", text(np, R.id.nowPlayingRemaining));

        int at = mService.getProgress();
        np.findViewById(R.id.nowPlayingForward30).performClick();   // 10 s step
        advance(100);
        assertEquals(at + 10, mService.getProgress());
        np.findViewById(R.id.nowPlayingBack30).performClick();      // 5 s step (default)
        advance(100);
        // Forward then Back leaves progress at at + 10 − 5 = at + 5.
        assertEquals(at + 5, mService.getProgress());
        np.findViewById(R.id.nowPlayingPlayButton).performClick();
        assertTrue(mService.isPaused());
        np.findViewById(R.id.nowPlayingPlayButton).performClick();
        advance(600);
        assertTrue(mService.isPlaying());
        // After pause and resume, the elapsed label matches DateUtils.formatElapsedTime of the
        // same seconds as the service's progress.
        assertEquals(DateUtils.formatElapsedTime(at + 5), text(np, R.id.nowPlayingElapsed));

        np.findViewById(R.id.nowPlayingRepeatButton).performClick();
        assertTrue(MediaPlayerService.getRepeatOn());
        np.findViewById(R.id.nowPlayingSpeedButton).performClick();
        assertEquals("Speed 1.5x", text(np, R.id.nowPlayingSpeedButton));
        // One tap on the speed button moves from 1.0 to 1.5, seen both in the label and in the
        // params SpeedMediaPlayer recorded.
        assertEquals(1.5f, mMediaPlayer.getPlaybackParams().getSpeed(), 0.001f);

        np.findViewById(R.id.nowPlayingSleepButton).performClick();
        advance(100);
        SleepTimerDialogFragment sleep = (SleepTimerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sleep_timer");
        AlertDialog dialog = (AlertDialog) sleep.getDialog();
        // The dialog lists eight options, 0 to 7; after confirming option 2 and advancing 1.5 s,
        // the button counts down from 10:00 and shows 09:59.
        assertEquals(8, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 2, 2);   // 10 minutes
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(1500);
        assertEquals("09:59", text(np, R.id.nowPlayingSleepButton));

        np.findViewById(R.id.nowPlayingNext).performClick();   // the next episode down the list is a video
        advance(1000);
        assertEquals(100102, playing());
        // Playing the video 100102 collapses the panel to 0, and returning to the audio 100101
        // raises it again.
        assertEquals(0, panel.getPanelHeight());
        assertEquals("Field Report: Harbour Cleanup", text(np, R.id.nowPlayingTitle));
        np.findViewById(R.id.nowPlayingPrev).performClick();
        advance(1000);
        assertEquals(100101, playing());
        assertTrue(panel.getPanelHeight() > 0);

        while (shadowOf(mApp).getNextStartedActivity() != null) ;
        np.findViewById(R.id.nowPlayingTitle).performClick();
        Intent back = null;
        for (Intent i; (i = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(ItemPagerActivity.class.getName())) back = i;
        }
        assertEquals(100101L, back.getSerializableExtra("tv.wizzard.podcastapp.list_element_id"));
    }

    @Test
    public void helpTourIsShownOnce() throws Exception {
        startService();
        ItemPagerActivity activity = openDetail(new ListDescriptor(0, 1001), 100101).get();
        NowPlayingFragment fragment = (NowPlayingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nowPlayingContainerItemPager);
        View decor = activity.getWindow().getDecorView();
        fragment.expanded();
        advance(100);
        // Expanding shows the tour once; collapsing and expanding again must not add a second
        // "Episode Title".
        assertEquals(1, count(decor, "Episode Title"));
        fragment.collapsed();
        fragment.expanded();
        advance(100);
        assertEquals(1, count(decor, "Episode Title"));
    }

    @Test
    public void afterRecreationThePanelReachesNowPlayingAndCancelHidesIt() throws Exception {
        startService();
        // Only the stored nowPlayingFileClass preference is set; nothing is played before the
        // screens are recreated.
        Utils.saveStringPreference("audio", "nowPlayingFileClass");
        // The same checks run on the catalog main screen, About and the item pager, each named in
        // failure messages by its simple class name.
        for (ActivityController<?> controller : new ActivityController<?>[]{Robolectric.buildActivity(CatalogMainActivity.class).setup(),
                Robolectric.buildActivity(AboutActivity.class).setup(), openDetail(new ListDescriptor(0, 1001), 100101)}) {
            String name = controller.get().getClass().getSimpleName();
            controller.recreate();
            NowPlayingPanel panel = controller.get().findViewById(R.id.sliding_layout);
            // the panel reports an expansion (as at the end of a drag up) to the restored fragment
            ReflectionHelpers.callInstanceMethod(SlidingUpPanelLayout.class, panel, "dispatchOnPanelExpanded", ClassParameter.from(View.class, panel));
            ImageView upDown = controller.get().findViewById(R.id.drawer_updown);
            // After the expansion the arrow must show the down icon and the panel must be visible;
            // cancel_now_playing then collapses it to height 0.
            assertEquals(name, R.drawable.ic_down, shadowOf(upDown.getDrawable()).getCreatedFromResId());
            assertTrue(panel.getPanelHeight() > 0);
            controller.get().findViewById(R.id.cancel_now_playing).performClick();
            assertEquals(name, 0, panel.getPanelHeight());
        }
    }

    @Test
    public void titleTapWithNothingLoadedOpensNothing() throws Exception {
        startService();
        ItemPagerActivity activity = openDetail(new ListDescriptor(0, 1001), 100101).get();
        NowPlayingFragment fragment = (NowPlayingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nowPlayingContainerItemPager);
        while (shadowOf(mApp).getNextStartedActivity() != null) ;
        fragment.getView().findViewById(R.id.nowPlayingTitle).performClick();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void seekBarDraggedToTheStartReachesZero() {
        NoTapSeekBar bar = new NoTapSeekBar(mApp);
        bar.setMax(100);
        bar.setProgress(50);
        // A 200-pixel-wide bar at progress 50 of 100; layout gives the touch positions a width to
        // map onto.
        bar.layout(0, 0, 200, 40);
        int[] xs = {100, 80, 60, 40, 20, 5, 4, 3, 2, 1, 0, 0};   // held back until the tenth move
        for (int i = 0; i < xs.length; i++) {
            // Event time i keeps the events ordered: a DOWN at x 100, then MOVE events toward x 0.
            MotionEvent e = MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], 20, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();   // as the framework does after dispatch
        }
        assertEquals(0, bar.getProgress());
    }

    private static int count(View v, String text) {
        // Counts v itself when it is a TextView whose text equals text exactly, then adds the
        // counts of each child of a ViewGroup, recursing through the whole tree.
        int n = v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), text);
        }
        return n;
    }
}
