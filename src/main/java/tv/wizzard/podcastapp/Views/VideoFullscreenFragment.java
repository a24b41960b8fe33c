/*
 * Plays the current video full screen, with an overlay that shows elapsed and remaining time, a
 * seek bar and a restore button. It reuses the item detail fragment's surface and player wiring,
 * but with its own layout. The overlay starts hidden, comes back when the video is tapped, and
 * fades out again once playback has run five seconds past the last tap; each widget update checks
 * this. Dragging the bar marks scrubbing, so updates leave the bar alone, and letting go seeks the
 * player. The restore button closes the activity back to the item player, and so does a
 * playthrough broadcast for a different item.
 */
package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;

public class VideoFullscreenFragment extends VideoItemDetailFragment {

    private ImageButton mRestoreButton;
    private SeekBar mSeekBar;
    private TextView mElapsed;
    private TextView mRemaining;
    private LinearLayout mVideoOverlay;
    private FadeAnimator mOverlayAnimator;
    /**
     * Separate from the base class's private timer of the same name; only the overlay's
     * five-second fade reads this one.
     */
    private long mTouchTime;

    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id defaults to 0 when the extra is missing, and that closes the screen unless
            // the shown item's id is also 0.
            long itemId = intent.getLongExtra("playthroughItemId", 0);
            // A playthrough moved on to another item, so this fullscreen screen no longer matches
            // what is playing; neither does a deleted item.
            if (mItem == null || mItem.getItemId() != itemId) {
                /* Return to single item player */
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finishAfterTransition();
                } else {
                    getActivity().finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the base onPause from stopping playback when this screen closes back into the item
        // player; the base onPause then resets it to false.
        mFullscreenTransition = true;

        IntentFilter intentFilter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
        // The receiver is registered on the application context with a permission the sender must
        // hold, so onDestroy must unregister it from that same context.
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, intentFilter, "com.workforce180.android.talentmagnet.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mVideoOverlay = (LinearLayout) view.findViewById(R.id.video_overlay);
        mOverlayAnimator = new FadeAnimator(getActivity(), mVideoOverlay);

        // With no play button animator, the base class's two-second fade never hides the play
        // button, so it stays shown over the video.
        mPlayButtonAnimator = null;
        mPlayButton.disableProgressDrawing();
        mPlayButton.setVisibility(View.VISIBLE);

        mOverlayAnimator.fadeOut();

        // This replaces the base class's tap handler on the same view, so a tap shows the overlay
        // and restarts its timer instead of fading in the base controls.
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOverlayAnimator.fadeIn();
                mTouchTime = System.currentTimeMillis();
            }
        });

        mRestoreButton = (ImageButton) view.findViewById(R.id.restoreButton);
        mRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finishAfterTransition();
                } else {
                    getActivity().finish();
                }
            }
        });

        mElapsed = (TextView) view.findViewById(R.id.fullscreenElapsed);
        mRemaining = (TextView) view.findViewById (R.id.fullscreenRemaining);

        mSeekBar = (SeekBar) view.findViewById(R.id.fullscreenSeekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs both for drags and for updateDynamicWidgets setting the bar, since
                // fromUser is not checked; the play button's progress and the time labels follow
                // either one.
                mPlayButton.setProgress(progress);
                updateDynamicWidgets();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mScrubbing = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mScrubbing = false;
                // Seeks only when a player is bound and already has this item playing or paused;
                // otherwise the drag moves only the bar.
                if (mMediaPlayerService != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                    mMediaPlayerService.seekTo(mSeekBar.getProgress(), false);
                }
            }
        });

        mTouchTime = System.currentTimeMillis();

        return view;
    }

    public static VideoFullscreenFragment newInstance(long itemId) {
        Bundle args = new Bundle();
        args.putSerializable("tv.wizzard.podcastapp.list_element_id", itemId);
        // Item id 0 gives null, so callers must check the result; the key matches the extra the
        // item player puts on its fullscreen intent.
        if (itemId == 0) return null;

        VideoFullscreenFragment f = new VideoFullscreenFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();

        // Example: a tap at 10000 ms keeps the overlay up until the first update after 15000 ms
        // during playback; while paused it stays up.
        if (isPlaying() && System.currentTimeMillis() - mTouchTime > 5000)
            mOverlayAnimator.fadeOut();

        int progress = getCurrentProgress();
        int duration = getCurrentDuration();
        int timeleft = duration - progress;
        // Covers progress running past duration: progress 125 with duration 120 shows 00:00
        // remaining, not a negative time.
        if (timeleft < 0) timeleft = 0;

        // formatElapsedTime reads its argument as seconds, so a progress of 125 shows as 02:05.
        if (mElapsed != null) mElapsed.setText(DateUtils.formatElapsedTime(progress));
        if (mRemaining != null) mRemaining.setText(DateUtils.formatElapsedTime(timeleft));
        // While the user drags the bar it is left where the finger puts it.
        if (mSeekBar != null && !mScrubbing) {
            // The max is set before the progress, so a progress above the old max is not clamped
            // to it.
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(progress);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_fullscreen_video;
    }
}
