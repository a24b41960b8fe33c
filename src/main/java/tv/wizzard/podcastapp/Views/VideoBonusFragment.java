/*
 * Specializes the video item detail screen to play bonus video. After the base onCreate, it builds
 * the PlaybackItem from the item's bonus URI, or from the show's bonus URL when there is no item.
 * While started, a PeriodicHandler refreshes the dynamic widgets at a fixed interval. The
 * fullscreen button opens BonusVideoFullscreenActivity with a shared-element transition on the
 * video surface. Duration and progress come from the media service during normal playback and from
 * the play button otherwise.
 */
package tv.wizzard.podcastapp.Views;

import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

public class VideoBonusFragment extends VideoItemDetailFragment {

    /**
     * Created in onStart and stopped and cleared in onStop, so updates run only while the fragment
     * is visible.
     */
    private PeriodicHandler mPeriodicHandler;

    @Override
    public void onStart() {
        super.onStart();

        mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            @Override
            public void onPeriodicUpdate() {
                updateDynamicWidgets();
            }
        });

        // The same interval is used for every tick, so updateDynamicWidgets runs repeatedly until
        // onStop.
        mPeriodicHandler.startUpdates(500);
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
            mPeriodicHandler = null;
        }
    }


    public static VideoBonusFragment newInstance(long showDestId) {
        Bundle args = new Bundle();
        // Element id 0 with the show id. The fullscreen intent uses the same element-id key for
        // the item id.
        args.putSerializable("tv.wizzard.podcastapp.list_element_id", 0L);
        args.putSerializable("tv.wizzard.podcastapp.list_show_id", showDestId);

        VideoBonusFragment fragment = new VideoBonusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate. With both item and show, the item's bonus plays under the
        // item id. With only the show, the show-level bonus plays with item id 0. With neither,
        // mPlaybackItem is left as the base class set it.
        if(mItem != null && mShow != null) {
            mPlaybackItem = new PlaybackItem(PlaybackItem.TYPE_BONUS, mItem.getBonusPlaybackUri(),
                    mItem.getItemId(),
                    false,
                    mShow.getTitle(),
                    "Bonus: " + mItem.getTitle(), null, null);
        } else if(mShow != null) {
            mPlaybackItem = new PlaybackItem(PlaybackItem.TYPE_BONUS, Uri.parse(mShow.getBonusUrl()), 0, false, mShow.getTitle(),
                    "Show Bonus", null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);

        TextView titleView = (TextView)view.findViewById(R.id.itemBonusTitle);
        mSurfaceView.setBackgroundColor(getResources().getColor(android.R.color.black));

        // Without an item there is nothing for the fullscreen activity to open. The button is
        // hidden and nulled, so the block below never attaches a handler.
        if(mItem == null) {
            mFullscreen.setVisibility(View.GONE);
            mFullscreen.setOnClickListener(null);
            mFullscreenAnimator = null;
            mFullscreen = null;
        } else {
            // An empty bonus title leaves the layout's default text.
            if(mItem.getBonusTitle().length() > 0) {
                titleView.setText("Bonus Video: " + mItem.getBonusTitle());
            }
        }

        if(mFullscreen != null) {
            mFullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before starting the activity, so the transition state is known when this
                    // fragment pauses.
                    mFullscreenTransition = true;
                    Intent fullscreenIntent = new Intent(getActivity(), BonusVideoFullscreenActivity.class);
                    fullscreenIntent.putExtra("tv.wizzard.podcastapp.list_element_id", mItem.getItemId());
                    // Scene transitions exist from Lollipop on, sharing the surface view by its
                    // transition name. Older versions start the activity plainly.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions options =
                                ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                                        mSurfaceView, mSurfaceView.getTransitionName());
                        getActivity().startActivity(fullscreenIntent, options.toBundle());
                    } else {
                        startActivity(fullscreenIntent);
                    }
                }
            });
        }

        return view;
    }

    protected int getCurrentDuration() {
        // Example: while the user scrubs, duration is the play button's max progress, not the
        // service's value. With no play button it falls back to 0.
        return !mScrubbing && isPlaying() ? mMediaPlayerService.getDuration() :
                        (mPlayButton != null ? mPlayButton.getMaxProgress() : 0);
    }

    protected int getCurrentProgress() {
        return !mScrubbing && isPlaying() ? mMediaPlayerService.getProgress() :
                        (mPlayButton != null ? mPlayButton.getProgress() : 0);
    }

    protected void playbackInitiated() {
        super.playbackInitiated();

        // Clears the black background set in onCreateView once playback starts. setBackground only
        // exists from API 16, so older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            mSurfaceView.setBackgroundDrawable(null);
        else
            mSurfaceView.setBackground(null);
    }

    protected int getLayoutResId() { return R.layout.fragment_video_bonus; }
}
