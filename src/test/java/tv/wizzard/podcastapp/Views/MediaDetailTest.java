/*
 * Checks that the episode pages of ItemPagerActivity drive a real MediaPlayerService. For audio it
 * covers play, pause, skips, next and previous; for video, the fullscreen round trip and seek bar.
 * It also checks the play icon after a page is rebuilt and how two custom layouts measure. Before
 * each test one service instance is created and registered as the binder for MediaPlayerService,
 * so the pages bind to it and the tests read its state directly.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.MediaPlayer;
import android.os.Looper;
import android.media.PlaybackParams;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import android.content.Intent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.AspectLinearLayout;
import tv.wizzard.podcastapp.Widgets.CustomDetailsLayout;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;

/**
 * Applied at class level so the MediaPlayer the service creates in every test gets this shadow.
 */
@Config(shadows = MediaDetailTest.ShadowParamsMediaPlayer.class)
public class MediaDetailTest extends DetailTestCase {
    /** Robolectric's MediaPlayer has no playback params; the service sets its speed through them. */
    @Implements(MediaPlayer.class)
    public static class ShadowParamsMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts from default params so a get before any set returns a usable object; set replaces
         * the object outright.
         */
        private PlaybackParams mParams = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() { return mParams; }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) { mParams = params; }
    }

    /**
     * The single service every page in a test binds to; assertions read its playing state, current
     * item and progress.
     */
    private MediaPlayerService mService;

    @Before
    public void bindPlayer() {
        // Every data source reports a duration of 1,830,000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1830000, 0));
        Application app = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(MediaPlayerService.class).create().get();
        // onBind(null) supplies the binder that a bindService for this component receives, so the
        // pages and the test share mService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), mService.onBind(null));
    }

    @Test
    public void audioControlsReachThePlayer() throws Exception {
        refresh(1001);
        ItemPagerActivity a = openPager(1001, 0).get();
        LibsynViewPager pager = a.findViewById(R.id.viewPager);
        // Position 0 of show 1001 is episode 100101, an audio episode.
        ItemDetailFragment d = ItemPagerActivityTest.current(a, pager);
        assertTrue(d instanceof AudioItemDetailFragment);
        View v = d.getView();
        v.findViewById(R.id.playImageButton).performClick();
        idle();
        assertTrue(mService.isPlaying());
        assertEquals(100101, mService.getPlaybackItem().getAssociatedItemId());
        v.findViewById(R.id.mediaForward30).performClick();
        idle();
        // Progress after the forward skip equals SkipManager's ahead interval, so playback began
        // at 0; the back skip then returns it to 0.
        assertEquals(SkipManager.get().getAheadInterval(), mService.getProgress());
        v.findViewById(R.id.mediaBack30).performClick();
        idle();
        assertEquals(0, mService.getProgress());
        // The same button toggles between pause and play, with idle run after each click before
        // the service is checked.
        v.findViewById(R.id.playImageButton).performClick();
        idle();
        assertTrue(mService.isPaused());
        v.findViewById(R.id.playImageButton).performClick();
        idle();
        assertTrue(mService.isPlaying());

        v.findViewById(R.id.mediaNext).performClick();   // next plays the neighbour; the pager follows
        idle();
        assertEquals(100102, mService.getPlaybackItem().getAssociatedItemId());
        // The pager follows the playing episode: position 1 holds 100102 and position 0 holds
        // 100101.
        assertEquals(1, pager.getCurrentItem());
        // Prev is taken from the page that is now current, not from the first page's view.
        ItemPagerActivityTest.current(a, pager).getView().findViewById(R.id.mediaPrev).performClick();
        idle();
        assertEquals(100101, mService.getPlaybackItem().getAssociatedItemId());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void layoutsCreatedInCodeTakeTheOfferedWidth() {
        Application app = RuntimeEnvironment.getApplication();
        CustomDetailsLayout details = new CustomDetailsLayout(app);
        details.addView(new View(app));
        details.addView(new View(app));
        // With two children and a width of at most 480, the layout still measures the full 480.
        details.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(480, details.getMeasuredWidth());
        AspectLinearLayout aspect = new AspectLinearLayout(app);   // 4:3
        aspect.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        // An exact width of 400 gives 400 * 3 / 4 = 300, which is within the 600 allowed for
        // height.
        assertEquals(300, aspect.getMeasuredHeight());
    }

    @Test
    public void rebuiltPageShowsThePlayingState() throws Exception {
        refresh(1001);
        ItemPagerActivity a = openPager(1001, 0).get();
        ItemDetailFragment d = ItemPagerActivityTest.current(a, (LibsynViewPager) a.findViewById(R.id.viewPager));
        d.getView().findViewById(R.id.playImageButton).performClick();
        idle();
        assertTrue(mService.isPlaying());
        d.getParentFragmentManager().beginTransaction().detach(d).commitNow();   // as a tab host does
        // Reattaching gives the page a new view, which has to read the playing state back from the
        // service.
        d.getParentFragmentManager().beginTransaction().attach(d).commitNow();
        idle();
        ImageView play = d.getView().findViewById(R.id.playImageButton);
        // A playing episode shows the pause icon, checked through the resource the drawable was
        // created from.
        assertEquals(R.drawable.ic_pause_hires, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void videoPlaysFullscreenAndBack() throws Exception {
        refresh(1001);
        // Position 1 of show 1001 is episode 100102, a video episode.
        ActivityController<ItemPagerActivity> c = openPager(1001, 1);
        ItemDetailFragment d = ItemPagerActivityTest.current(c.get(), (LibsynViewPager) c.get().findViewById(R.id.viewPager));
        assertTrue(d instanceof VideoItemDetailFragment);
        d.getView().findViewById(R.id.playImageButton).performClick();
        idle();
        assertTrue(mService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));   // the player's progress update redraws the page
        Intent full = shadowOf(c.get()).getNextStartedActivity();           // first playback goes fullscreen by itself
        assertEquals(VideoFullscreenActivity.class.getName(), full.getComponent().getClassName());
        // The pager activity is paused as it would be when the fullscreen activity comes in front.
        c.pause();
        ActivityController<VideoFullscreenActivity> fc = Robolectric.buildActivity(VideoFullscreenActivity.class, full).setup();
        idle();
        assertTrue(mService.isPlaying());
        assertEquals(100102, mService.getPlaybackItem().getAssociatedItemId());
        SeekBar bar = fc.get().findViewById(R.id.fullscreenSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Tracking starts before setProgress, so progress updates during the 600 ms idle leave the
        // bar at 300. Only on release is the position sent to the service.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(300);   // held there while the player's progress updates run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(300, bar.getProgress());
        drag.onStopTrackingTouch(bar);
        idle();
        assertEquals(300, mService.getProgress());
        // Restore finishes the fullscreen activity, and resuming the pager keeps playback going.
        fc.get().findViewById(R.id.restoreButton).performClick();
        assertTrue(fc.get().isFinishing());
        fc.pause();
        c.resume();
        idle();
        assertTrue(mService.isPlaying());
        d.getView().findViewById(R.id.fullscreenButton).performClick();   // and by the button
        assertEquals(VideoFullscreenActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
