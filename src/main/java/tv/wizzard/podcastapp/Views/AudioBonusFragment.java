/*
 * Plays the bonus audio for an item, or for a show when no item is loaded, on top of the audio
 * item detail screen. onCreate builds the PlaybackItem and title from whichever of item and show
 * is present. The view adds a seek bar plus elapsed and remaining labels. A periodic handler,
 * running between onStart and onStop with an interval of 500, refreshes them. While the user drags
 * the seek bar, progress and duration are read from the play button rather than the player
 * service, and the seek is sent to the service on release.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;

public class AudioBonusFragment extends AudioItemDetailFragment {

    private String mBonusTitle;
    private SeekBar mSeekBar;
    private TextView mElapsed, mRemaining;
    private PeriodicHandler mPeriodicHandler;

    /**
     * Stores element id 0 and the given show id as serializable Long arguments.
     */
    static public AudioBonusFragment newInstance(long showid)
    {
        Bundle b = new Bundle();
        b.putSerializable("tv.wizzard.podcastapp.list_element_id", 0L);
        b.putSerializable("tv.wizzard.podcastapp.list_show_id", showid);

        AudioBonusFragment fragment = new AudioBonusFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new handler is made on each start and dropped on stop, so refreshes run only while the
        // fragment is started.
        mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            @Override
            public void onPeriodicUpdate() {
                updateDynamicWidgets();
            }
        });
        mPeriodicHandler.startUpdates(500);
    }

    public void onStop() {
        super.onStop();

        // The null check covers a stop that has no handler to stop.
        if (mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
            mPeriodicHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen pauses the player only when a show was loaded and the service reports
        // playback.
        if (mShow != null) {
            if (mMediaPlayerService != null && isPlaying())
                mMediaPlayerService.pause();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With an item, the title defaults to "Bonus: " plus the item title unless the item has
        // its own bonus title, and playback uses the item's bonus URI and id. With only a show,
        // the show's bonus URL is played under id 0 with the fixed title "Show Bonus". With
        // neither, no playback item is set here.
        if (mItem != null && mShow != null) {
            mBonusTitle = "Bonus: " + mItem.getTitle();
            if (!Utils.empty(mItem.getBonusTitle()))
                mBonusTitle = mItem.getBonusTitle();

            mPlaybackItem = new PlaybackItem(PlaybackItem.TYPE_BONUS,
                mItem.getBonusPlaybackUri(),
                mItem.getItemId(),
                true,
                mShow.getTitle(),
                mBonusTitle,
                null,
                null);
        }
        else if (mShow != null) {
            mPlaybackItem = new PlaybackItem(PlaybackItem.TYPE_BONUS,
                    Uri.parse(mShow.getBonusUrl()),
                    0,
                    true,
                    mShow.getTitle(),
                    "Show Bonus",
                    null,
                    null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mElapsed = (TextView) v.findViewById(R.id.bonusElapsed);
        mRemaining = (TextView) v.findViewById(R.id.bonusRemaining);

        mSeekBar = (SeekBar) v.findViewById(R.id.bonusSeekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, whether from the user or from setProgress in updateDynamicWidgets,
                // is mirrored into the play button. That mirrored value is what getCurrentProgress
                // reads while scrubbing.
                mPlayButton.setProgress(progress);
                updateDynamicWidgets();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While scrubbing, the progress and duration getters read the play button instead
                // of the service, so the periodic refresh does not pull the thumb back to the
                // playing position.
                mScrubbing = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mScrubbing = false;
                // The seek is sent once, on release, and only if the service already holds this
                // playback item as playing or paused.
                if (mMediaPlayerService != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem))
                    mMediaPlayerService.seekTo(mSeekBar.getProgress(), false);
            }
        });

        // Keep the play button from drawing its own progress; the SeekBar shows it
        mPlayButton.disableProgressDrawing();

        return v;
    }

    @Override
    protected int getCurrentDuration() {
        int duration;
        // When scrubbing or not playing, the play button's max progress stands in for the
        // duration. It falls back to 0 before the button exists.
        if (!mScrubbing && isPlaying())
            duration = mMediaPlayerService.getDuration();
        else
            duration = mPlayButton != null ? mPlayButton.getMaxProgress() : 0;
        return duration;
    }

    @Override
    protected int getCurrentProgress() {
        int progress;
        if (!mScrubbing && isPlaying())
            progress = mMediaPlayerService.getProgress();
        else
            progress = mPlayButton != null ? mPlayButton.getProgress() : 0;
        return progress;
    }

    @Override
    protected void updateDynamicWidgets()
    {
        super.updateDynamicWidgets();

        if (mMediaPlayerService != null) {
            int progress = getCurrentProgress();
            int duration = getCurrentDuration();
            // Remaining time is clamped at zero, and zero shows as --:--. For example, progress
            // 125 against duration 200 gives 75, which DateUtils formats as one minute fifteen,
            // reading the value as seconds. Progress 210 against 200 gives -10, which is clamped
            // to 0 and shown as --:--.
            int remainingTime = duration - progress;
            if (remainingTime < 0)
                remainingTime = 0;

            if (mElapsed != null)
                mElapsed.setText(DateUtils.formatElapsedTime(progress));

            if (mRemaining != null) {
                String remaining = "--:--";
                if (remainingTime > 0)
                    remaining = DateUtils.formatElapsedTime(remainingTime);
                mRemaining.setText(remaining);
            }

            if (mSeekBar != null) {
                // The max is set before the progress because SeekBar clamps progress to the
                // current max; reversing the order would cap a new position at the old length.
                mSeekBar.setMax(duration);
                mSeekBar.setProgress(progress);
            }
        }
    }

    @Override
    protected void updateStaticWidgets()
    {
        super.updateStaticWidgets();

        // Title order of preference: the bonus title set in onCreate, then "BONUS: " plus the item
        // title, then the show title plus " Bonus".
        if (mTitle != null) {
            if (!Utils.empty(mBonusTitle))
                mTitle.setText(mBonusTitle);
            else if (mItem != null)
                mTitle.setText("BONUS: " + mItem.getTitle());
            else if (mShow != null)
                mTitle.setText(mShow.getTitle() + " Bonus");
        }
    }

    /**
     * Selects the bonus audio layout, which supplies the seek bar and time labels looked up in
     * onCreateView.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_audio_bonus;
    }
}
