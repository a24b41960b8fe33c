/*
 * Plays an item's video on a SurfaceView inside the item detail screen. Whenever the surface
 * exists and the item is playing or preparing, the surface is handed to MediaPlayerService,
 * whichever of the surface and the service binding comes first. It is taken back when the surface
 * goes away or the screen pauses. Pausing also stops playback, unless the activity is only
 * changing configuration or is moving to or from the fullscreen activity. During playback the play
 * and fullscreen buttons fade out two seconds after the last touch, and an item started fresh
 * opens the fullscreen activity with a shared-surface transition once playback begins.
 */
package tv.wizzard.podcastapp.Views;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FadeAnimator;
import tv.wizzard.podcastapp.Widgets.ObservableScrollView;

public class VideoItemDetailFragment extends MediaItemDetailFragment implements SurfaceHolder.Callback {

    private static final String TAG = "VideoItemDetailFragment";

    protected SurfaceView mSurfaceView;
    protected ImageButton mFullscreen;
    protected FadeAnimator mFullscreenAnimator;
    /**
     * Set while this screen hands off to or from the fullscreen activity, so the next onPause
     * keeps playback running; onPause clears it.
     */
    protected boolean mFullscreenTransition = false;

    private ViewGroup mVideoContainer;
    /**
     * Set when playback starts from neither playing nor paused; playbackStarted uses it once to
     * open fullscreen and then clears it.
     */
    private boolean goToFullscreen = false;
    private boolean isScrubbing;
    /**
     * Follows the SurfaceHolder callbacks, so the surface is only given to the player while it
     * exists.
     */
    private boolean surfaceCreated = false;
    /**
     * Time of the last tap, scrub or playback start; updateDynamicWidgets hides the controls two
     * seconds after it.
     */
    private long mTouchTime;
    private View.OnLayoutChangeListener mContainerListener;

    @Override
    protected int getLayoutResId() {
        // The catalog activity and any other host activity get different layouts.
        return (getActivity() instanceof CatalogMainActivity) ?
                R.layout.fragment_video_item_detail : R.layout.fragment_video_item_detail_singlefrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        /* Video */
        mVideoContainer = (ViewGroup) view.findViewById(R.id.video_container);

        mSurfaceView = (SurfaceView) view.findViewById(R.id.video_surfaceView);
        mSurfaceView.getHolder().addCallback(this);

        mFullscreen = (ImageButton) view.findViewById(R.id.fullscreenButton);
        if (mFullscreen != null) {
            mFullscreen.setVisibility(View.INVISIBLE);
        }

        mFullscreenAnimator = new FadeAnimator(getActivity(), mFullscreen);

        if (mFullscreen != null) {
            mFullscreen.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // Without this flag, onPause here would stop the video as the fullscreen
                  // activity covers this one.
                  mFullscreenTransition = true;

                  Intent intent = new Intent(getActivity(), VideoFullscreenActivity.class);
                  intent.putExtra("tv.wizzard.podcastapp.list_element_id", mItem.getItemId());

                  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                      // The surface's transition name pairs it with the fullscreen screen's
                      // surface for the shared-element animation.
                      ActivityOptions options =
                              ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                                      mSurfaceView, mSurfaceView.getTransitionName());
                      getActivity().startActivity(intent, options.toBundle());
                  } else {
                      startActivity(intent);
                  }
              }
            });
        }

        // The listener sits on the container passed in, so container must not be null when this
        // view is created. onDestroyView takes it off again.
        mContainerListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view,
                    int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Stop playback shortly after the container collapses to zero width
                if ((right - left != 0) || ((oldRight - oldLeft == 0) && oldLeft != 0 && oldRight != 0))
                    return;

                // Trace: a width going from 0..480 to 0..0 gets here, and so does a first layout
                // whose old values are all 0. A width that was already zero at a nonzero position
                // returns early. After 100 ms isPlaying is read again, so nothing happens if
                // playback has already ended.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isPlaying()) {
                            mMediaPlayerService.clearSurfaceView(mSurfaceView);
                            mMediaPlayerService.stop();
                        }
                    }
                }, 100);
            }
        };
        container.addOnLayoutChangeListener(mContainerListener);


        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap brings back the play button, and the fullscreen button only during
                // playback, and restarts the two-second hide timer.
                if (mPlayButtonAnimator != null) mPlayButtonAnimator.fadeIn();
                if (isPlaying() && mFullscreenAnimator != null) mFullscreenAnimator.fadeIn();
                mTouchTime = System.currentTimeMillis();
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootContainer.removeOnLayoutChangeListener(mContainerListener);
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        super.onScrollChanged(scrollView, x, y, oldx, oldy);
        // The 16:9 crop is worked out again on every scroll.
        adjustVideoMargins();
    }

    private void adjustVideoMargins() {
        if (mVideoContainer == null) return;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mVideoContainer.getLayoutParams();

        int h = mVideoContainer.getHeight();
        // Adding the current margins back gives the width before any earlier crop, so repeated
        // calls don't build on a container that is already widened.
        int w = mVideoContainer.getWidth() + params.leftMargin + params.rightMargin;
        // A container at 16:9 or wider, or one not yet measured, gets zero side margins.
        if (w<=0 || h<=0 || w*9 >= h*16) {
            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
        } else {
            // Negative side margins widen the container to 16:9 at its height and keep it centred,
            // cropping the sides. For example, h 360 and w 480 give a width of 640 and margins of
            // -80.
            int margin = - (((h*16/9) - w) / 2);
            params.setMargins(margin, params.topMargin, margin, params.bottomMargin);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isPlaying()) {
            // The surface is taken back even when playback goes on, because the next screen or the
            // recreated view hands over its own surface when it is created.
            mMediaPlayerService.clearSurfaceView(mSurfaceView);
            if (!getActivity().isChangingConfigurations() && !mFullscreenTransition) {
                mMediaPlayerService.stop();
            }
        }

        mFullscreenTransition = false;
    }

    @Override
    public void onMediaPlayerConnected(MediaPlayerService service) {
        super.onMediaPlayerConnected(service);
        if (! isPlaying()) {
            // The artwork shows while nothing plays; playbackStarted hides it.
            if (mImageView != null) mImageView.setVisibility(View.VISIBLE);
        }
    }


    protected void setSurfaceView() {
        // The surface is handed over only when a player is bound and this video is playing or
        // preparing.
        if ((isPlaying() || isPreparing()) && mMediaPlayerService != null) {
            mMediaPlayerService.setSurfaceView(mSurfaceView);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setSurfaceView();
        mTouchTime = System.currentTimeMillis();
        surfaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "SurfaceDestroyed");
        surfaceCreated = false;
        if (mMediaPlayerService != null) {
            // Once the surface is destroyed, the player drops this view's surface.
            mMediaPlayerService.clearSurfaceView(mSurfaceView);
        }
    }

    @Override
    protected void serviceBound() {
        super.serviceBound();

        //
        // The surface may already exist when the media player gets bound.
        // If so, call setSurfaceView here.
        //
        if (surfaceCreated) {
            setSurfaceView();
        }
    }

    @Override
    protected void playbackInitiated() {
        // Only a fresh start qualifies: resuming a paused item does not open fullscreen.
        if (mFullscreen != null && mMediaPlayerService != null && !mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
            goToFullscreen = true;
        }
        // The crop is set up before the video first shows.
        adjustVideoMargins();
    }

    @Override
    protected void playbackStarted() {
        if (mImageView != null) mImageView.setVisibility(View.INVISIBLE);
        mTouchTime = System.currentTimeMillis();
        // The display stays on while the video plays; playbackStopped clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (goToFullscreen && mFullscreen != null) {
            // callOnClick runs the fullscreen listener just like a tap, including setting
            // mFullscreenTransition; clearing the flag means it runs once per fresh start.
            mFullscreen.callOnClick();
            goToFullscreen = false;
        }
    }

    @Override
    protected void playbackStopped() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If playback stops while the play button is fading out, the fade is stopped and the
        // button shown at once.
        if (mPlayButtonAnimator != null && mPlayButtonAnimator.isFadingOut()) {
            if (mPlayButtonAnimator != null) mPlayButtonAnimator.stopCurrentAnimation();
            mPlayButton.setVisibility(View.VISIBLE);
        }

        if (mFullscreenAnimator != null) mFullscreenAnimator.fadeOut();
    }

    @Override
    protected void onStartScrub() {
        if (mPlayButtonAnimator != null) {
            mPlayButtonAnimator.stopCurrentAnimation();
        }

        // Controls stay shown while scrubbing, and both scrub start and scrub end restart the hide
        // timer.
        mPlayButton.setVisibility(View.VISIBLE);
        isScrubbing = true;
        mTouchTime = System.currentTimeMillis();
    }

    @Override
    protected void onEndScrub() {
        isScrubbing = false;
        mTouchTime = System.currentTimeMillis();
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();

        if (surfaceCreated) {
            // The surface is handed over again on every update, which covers playback that began
            // after both the surface and the service were ready.
            setSurfaceView();
        }

        if (isScrubbing) {
            mPlayButton.setVisibility(View.VISIBLE);
            if (mFullscreen != null) mFullscreen.setVisibility(View.VISIBLE);
        }

        if (isPlaying() && !isScrubbing) {
            // Example: a touch at 10000 ms keeps the fullscreen button fading in until an update
            // after 12000 ms fades both buttons out.
            if (System.currentTimeMillis() - mTouchTime > 2000) {
                if (mPlayButtonAnimator != null) mPlayButtonAnimator.fadeOut();
                if (mFullscreenAnimator != null) mFullscreenAnimator.fadeOut();
            } else {
                if (mFullscreenAnimator != null) mFullscreenAnimator.fadeIn();
            }
        }
    }

    @Override
    protected String getFragmentTitleText() {
        return "Video";
    }
}
