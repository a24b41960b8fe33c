/*
 * Base detail screen for a playable item. It builds a PlaybackItem from the fragment arguments,
 * connects the play, skip and previous/next buttons to the bound MediaPlayerService, and redraws
 * them from the service's state for that item. Clicks and drags first change the play button's
 * progress. updateDynamicWidgets then reads progress back through getCurrentProgress, which uses
 * the player's live position only while this item plays and no scrub is underway. Subclasses react
 * to scrubbing and playback changes through five abstract hooks. onCreate registers two broadcast
 * receivers, and onDestroy unregisters them.
 */
package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;

public abstract class MediaItemDetailFragment extends ItemDetailFragment {
    private static final String TAG = "MediaItemDetailFragment";
    protected LibsynPlayButton mPlayButton;
    protected FadeAnimator mPlayButtonAnimator;
    protected PlaybackItem mPlaybackItem;
    /**
     * True while the user drags the play button or while a skip click sets a new position. While
     * it is set, getCurrentProgress returns the item's stored last-played value instead of the
     * player's position, so a redraw does not move the button back.
     */
    protected boolean mScrubbing;
    protected ImageButton mBack30;
    protected ImageButton mForward30;
    protected ImageButton mMediaPrev;
    protected ImageButton mMediaNext;
    /**
     * Last player state drawn on the play button; -1 matches no state, so the first update of each
     * new view always redraws.
     */
    int mPreviousState = -1;


    /**
     * After each database-update broadcast, points the PlaybackItem at the item's current playback
     * URI. It does nothing while either the item or the PlaybackItem is null.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if((mItem != null) && (mPlaybackItem != null))
                mPlaybackItem.setUri(mItem.getPlaybackUri());
        }
    };

    /**
     * When the skip setting changes, reloads both skip button icons from SkipManager's current
     * images.
     */
    private BroadcastReceiver mOnSkipChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBack30.setImageResource(SkipManager.get().getBackImageResource());
            mForward30.setImageResource(SkipManager.get().getAheadImageResource());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Build the playback item for the item this fragment shows
            long id = (long) getArguments().getSerializable("tv.wizzard.podcastapp.list_element_id");
            ListDescriptor descriptor = getArguments().getParcelable("tv.wizzard.podcastapp.list_descriptor");

            // The playback item is built only when the item and its show are both set at this
            // point. Otherwise mPlaybackItem stays null, and the click handler and
            // updateDynamicWidgets then do nothing. The audio flag is true only when the file
            // class equals "audio".
            if((mItem != null) && (mShow != null)) {
                mPlaybackItem = new PlaybackItem(PlaybackItem.TYPE_PRIMARY, mItem.getPlaybackUri(), id, mItem.getFileClass().equals("audio"), mShow.getTitle(), mItem.getTitle(), mItem.getThumb(), descriptor);
            }
        }
        else
            mPlaybackItem = null;

        final IntentFilter dbUpdate = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Both receivers are registered with a required sender permission, and each registration
        // is paired with an unregister in onDestroy.
        getActivity().registerReceiver(mOnDbUpdateCompleteNotification, dbUpdate, "com.workforce180.android.talentmagnet.PRIVATE", null);
        final IntentFilter skipChanged = new IntentFilter("tv.wizzard.podcastapp.SKIP_CHANGED");
        getActivity().registerReceiver(mOnSkipChanged, skipChanged, "com.workforce180.android.talentmagnet.PRIVATE", null);
    }

    @Override
    public void onMediaPlayerConnected(MediaPlayerService service) {
        super.onMediaPlayerConnected(service);

        // Handle the case where the media player was running in the background when it was
        // reconnected to
        if(mMediaPlayerService != null) {
            // The service may already hold an item for the same list element and of the same type.
            // In that case this fragment adopts the service's object, so later state and progress
            // lookups refer to the very item the service holds.
            PlaybackItem foundItem = mMediaPlayerService.getPlaybackItem();
            if (foundItem != null) {
                if (mPlaybackItem != null) {
                    if (mPlaybackItem.getAssociatedItemId() == foundItem.getAssociatedItemId()) {
                        if (mPlaybackItem.getType() == foundItem.getType())
                            mPlaybackItem = mMediaPlayerService.getPlaybackItem(); // Make the two identical
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mOnDbUpdateCompleteNotification);
        getActivity().unregisterReceiver(mOnSkipChanged);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Attempt to fade-in the play button if it was fading out, prior to activity close
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The half-second delay lets this fade-in follow the fade-out started in onPause.
                // The Handler is tied to the main thread, which runs onResume.
                if(mPlayButtonAnimator != null) mPlayButtonAnimator.fadeIn();
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mPlayButton = v.findViewById(R.id.playImageButton);
        // A new button shows no state yet, so the next update draws it.
        mPreviousState = -1;
        if(mPlayButton != null) {
            // The button starts invisible and appears through the delayed fade-in posted by
            // onResume.
            mPlayButton.setVisibility(View.INVISIBLE);
            mPlayButtonAnimator = new FadeAnimator(LibsynApp.getContext(), mPlayButton);
        }

        mBack30 = v.findViewById(R.id.mediaBack30);
        mForward30 = v.findViewById(R.id.mediaForward30);
        mMediaPrev = v.findViewById(R.id.mediaPrev);
        mMediaNext = v.findViewById(R.id.mediaNext);

        if(mPlayButton != null) {
            // While a finger is on the play button, swiping is disabled in an ItemPagerActivity
            // parent so a scrub drag is not read as a page swipe. Touch-up turns swiping back on,
            // and any other parent is left alone.
            mPlayButton.setOnPlayButtonChangeListener(new LibsynPlayButton.OnPlayButtonChangeListener() {
                @Override
                public void onTouchUp(LibsynPlayButton playButton) {
                    Object containingActivity = FragmentUtils.getParent(MediaItemDetailFragment.this, null);
                    if(containingActivity instanceof ItemPagerActivity) {
                        ((ItemPagerActivity)containingActivity).setSwipeEnabled(true);
                    }
                }

                @Override
                public void onTouchDown(LibsynPlayButton playButton) {
                    Object containingActivity = FragmentUtils.getParent(MediaItemDetailFragment.this, null);
                    if(containingActivity instanceof ItemPagerActivity) {
                        ((ItemPagerActivity)containingActivity).setSwipeEnabled(false);
                    }
                }

                @Override
                public void onProgressChanged(LibsynPlayButton playButton, int progress, boolean fromUser) {
                    // Each progress change is stored as the item's last-played position.
                    // getCurrentProgress reads that value while scrubbing, so the redraw keeps the
                    // dragged position.
                    if(mItem != null) mItem.setLastPlayed(progress);
                    updateDynamicWidgets();
                }
                @Override
                public void onStartTrackingTouch(LibsynPlayButton playButton) {
                    mScrubbing = true;
                    onStartScrub();
                }
                @Override
                public void onStopTrackingTouch(LibsynPlayButton playButton) {
                    // Clearing the flag lets later updates follow the player again. When this item
                    // is not playing, the new position stays in the button's progress and is
                    // passed to play on the next click.
                    mScrubbing = false;
                    onEndScrub();
                    // Need to execute scrub right away if playing
                    if(isPlaying()) mMediaPlayerService.seekTo(mPlayButton.getProgress(), false);
                }
            });

            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mShow == null) return;
                    if(mMediaPlayerService != null) {
                        if(mPlaybackItem != null) {
                            // The click toggles playback. If this item is playing, it pauses.
                            // Otherwise playbackInitiated runs first, and play then starts from
                            // the button's current progress.
                            if (isPlaying()) {
                                mMediaPlayerService.pause();
                            } else {
                                playbackInitiated();

                                // Make sure we are playing the correct uri
                                if(mItem != null) {
                                    // A bonus playback item takes the item's bonus URI, and any
                                    // other type takes the main playback URI, so a URI changed
                                    // since onCreate is picked up.
                                    if (mPlaybackItem.getType() == PlaybackItem.TYPE_BONUS)
                                        mPlaybackItem.setUri(mItem.getBonusPlaybackUri());
                                    else
                                        mPlaybackItem.setUri(mItem.getPlaybackUri());
                                }
                                mMediaPlayerService.play(mPlaybackItem, mPlayButton.getProgress());
                            }
                            updateDynamicWidgets();
                        }
                    }
                }
            });
        }

        if(mBack30 != null) {
            mBack30.setImageResource(SkipManager.get().getBackImageResource());
            mBack30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShow == null) return;
                    if (mMediaPlayerService != null) {
                        // Skip back subtracts SkipManager's interval and clamps at zero. For
                        // example, progress 20 with interval 30 gives -10, which is clamped to 0.
                        // The flag is raised around setProgress and the redraw so the live
                        // position does not overwrite the new one. The player then seeks only if
                        // it holds this item, playing or paused.
                        int newProgress = getCurrentProgress() - SkipManager.get().getBackInterval();
                        if(newProgress < 0) newProgress = 0;
                        mScrubbing = true;
                        mPlayButton.setProgress(newProgress);
                        updateDynamicWidgets();
                        mScrubbing = false;
                        if (mMediaPlayerService != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem))
                            mMediaPlayerService.seekTo(mPlayButton.getProgress(), false);
                    }
                }
            });
        }
        if(mForward30 != null) {
            mForward30.setImageResource(SkipManager.get().getAheadImageResource());
            mForward30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mShow == null) return;
                    if (mMediaPlayerService != null) {
                        int progress = getCurrentProgress();
                        int duration = getCurrentDuration();
                        // Skip ahead adds the interval and clamps at the item's duration. For
                        // example, 3590 + 30 with a duration of 3600 gives 3600. The same
                        // flag-and-seek sequence as skip back follows.
                        int newProgress = progress + SkipManager.get().getAheadInterval();
                        if(newProgress > duration) newProgress = duration;
                        mScrubbing = true;
                        mPlayButton.setProgress(newProgress);
                        updateDynamicWidgets();
                        mScrubbing = false;
                        if(mMediaPlayerService != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem))
                            mMediaPlayerService.seekTo(mPlayButton.getProgress(), false);
                    }
                }
            });
        }

        if(mMediaPrev != null) {
            mMediaPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMediaPlayerService != null) {
                        // Previous and next act only while this item is playing. Next passes true
                        // to doPlaythrough and previous passes false.
                        if(isPlaying())
                            mMediaPlayerService.doPlaythrough(false, false);
                    }
                }
            });
        }

        if(mMediaNext != null) {
            mMediaNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMediaPlayerService != null) {
                        if(isPlaying())
                            mMediaPlayerService.doPlaythrough(true, false);
                    }
                }
            });
        }

        // Draws the initial state once all views and listeners are in place.
        updateDisplay();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the delayed fade-in in onResume.
        if(mPlayButtonAnimator != null)
            mPlayButtonAnimator.fadeOut();
    }


    /**
     * Both checks ask about this fragment's own PlaybackItem, so another item playing reports
     * false. With no service bound, both return false.
     */
    protected boolean isPlaying() {
        if(mMediaPlayerService != null)
            return mMediaPlayerService.isPlaying(mPlaybackItem);
        return false;
    }

    protected boolean isPreparing() {
        if(mMediaPlayerService != null)
            return mMediaPlayerService.isPreparing(mPlaybackItem);
        return false;
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
    }


    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();

        // Nothing is drawn until both the show and the playback item exist.
        if(mShow == null) return;
        if(mPlaybackItem == null) return;

        int progress = getCurrentProgress();
        int duration = getCurrentDuration();

        if (mPlayButton != null) {
            // Each update resets the button's range to the item's duration and its position to the
            // current progress.
            mPlayButton.setMax(duration);
            mPlayButton.setProgress(progress);
        }

        if(mPlayButton != null) {
            if (mMediaPlayerService != null) {
                // A locked item shows the lock image and disables the button, and the state images
                // below are skipped.
                if(mItem  != null && mItem.locked()) {
                    mPlayButton.setImageResource(R.drawable.ic_premium_lock);
                    mPlayButton.setEnabled(false);
                } else {
                    mPlayButton.setEnabled(true);
                    int state = mMediaPlayerService.getStateForPlaybackItem(mPlaybackItem);
                    // The state images are redrawn only when the state differs from the last one
                    // drawn, so playbackStarted and playbackStopped run once per change rather
                    // than on every update. Paused and stopped share the play image, both call
                    // playbackStopped, and only playing allows scrubbing.
                    if(state != mPreviousState) {
                        switch (state) {
                            case MediaPlayerService.STOPPED:
                                mPlayButton.setImageResource(R.drawable.ic_play);
                                mPlayButton.setScrubEnabled(false);
                                playbackStopped();
                                break;
                            case MediaPlayerService.PLAYING:
                                mPlayButton.setImageResource(R.drawable.ic_pause_hires);
                                mPlayButton.setScrubEnabled(true);
                                playbackStarted();
                                break;
                            case MediaPlayerService.PAUSED:
                                mPlayButton.setImageResource(R.drawable.ic_play);
                                mPlayButton.setScrubEnabled(false);
                                playbackStopped();
                                break;
                            case MediaPlayerService.PREPARING:
                                // Preparing shows a spinner; it is swapped in only if not already
                                // animating, so the animation does not restart.
                                if (!(mPlayButton.getDrawable() instanceof AnimationDrawable)) {
                                    AnimationDrawable spinner = (AnimationDrawable) LibsynApp.getContext().getResources().getDrawable(R.drawable.spinner);
                                    mPlayButton.setImageDrawable(spinner);
                                    mPlayButton.setScrubEnabled(false);
                                    spinner.start();
                                }
                                break;
                        }
                        mPreviousState = state;
                    }
                }
            }
        }

        // Previous and next are tinted black while this item plays and gray otherwise, which
        // matches their click handlers acting only during playback.
        if(mMediaPrev != null) {
            if (isPlaying()) {
                mMediaPrev.setColorFilter(LibsynApp.getContext().getResources().getColor(android.R.color.black));
            } else {
                mMediaPrev.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
            }
        }
        if(mMediaNext != null) {
            if (isPlaying()) {
                mMediaNext.setColorFilter(LibsynApp.getContext().getResources().getColor(android.R.color.black));
            } else {
                mMediaNext.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
            }
        }
    }

    @Override
    protected void updateDisplay() {
        super.updateDisplay();
        if( mShow != null ) {
            updateDynamicWidgets();
        }
    }

    @Override
    protected void serviceBound() {
        super.serviceBound();
        // Once the service is bound, the state-dependent widgets can be drawn, so they are
        // refreshed.
        updateDynamicWidgets();
    }

    /**
     * Subclass hooks. onStartScrub and onEndScrub bracket a drag on the play button.
     * playbackStarted and playbackStopped run on state changes in updateDynamicWidgets.
     * playbackInitiated runs on a play click just before play is requested.
     */
    protected abstract void onStartScrub();
    protected abstract void onEndScrub();
    protected abstract void playbackStopped();
    protected abstract void playbackStarted();
    protected abstract void playbackInitiated();

    protected int getCurrentDuration() {
        if(mItem == null) return 0;
        return mItem.getDuration();
    }

    /**
     * Returns the live player position only when no scrub is underway and this item is playing.
     * Otherwise it returns the item's stored last-played value, and 0 when there is no item. For
     * example, while paused it shows the saved position, not the service's.
     */
    protected int getCurrentProgress() {
        if(mItem == null) return 0;
        int progress = 0;
        if (!mScrubbing && (mMediaPlayerService != null) && isPlaying())
            progress = mMediaPlayerService.getProgress();
        else
            progress = mItem.getLastPlayed();
        return progress;
    }
}
