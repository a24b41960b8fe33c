/*
 * A sliding-up panel that keeps its collapsed height only while the now-playing media is audio. At
 * construction it reads the saved file class, remembers the layout's panel height, and shows or
 * hides the panel, with no shadow and overlaying content. While attached to a window it listens
 * for the NOW_PLAYING broadcast and switches height the same way. When non-audio starts it also
 * collapses an expanded panel. The receiver is registered on attach and removed on detach.
 */
package tv.wizzard.podcastapp.Player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.Utils;

public class NowPlayingPanel extends SlidingUpPanelLayout {
    private static final String TAG = "NowPlayingPanel";

	/**
	 * Height captured at construction, before any zeroing, so audio playback can restore it later.
	 */
	private int mPanelHeight;
	private BroadcastReceiver mNowPlayingReciever = null;

    public NowPlayingPanel(Context context) {
        super(context);
		setVisibility();
    }

    public NowPlayingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
		setVisibility();
    }

    public NowPlayingPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		setVisibility();
    }

	private void setVisibility() {
		String fileClass = Utils.readStringPreference("nowPlayingFileClass");
        // Read before setPanelHeight below, so the original value survives even when the panel is
        // set to 0.
        mPanelHeight = getPanelHeight();
		if (fileClass.equals("audio")) {
			setPanelHeight(mPanelHeight);
		} else {
			setPanelHeight(0);
		}
		setShadowHeight(0);
		setOverlayed(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerNowPlaying();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterNowPlaying();
	}

	private void registerNowPlaying() {
		// The null check keeps a second attach from registering a duplicate receiver.
		if (mNowPlayingReciever == null) {
			mNowPlayingReciever = new BroadcastReceiver() {
				@Override
				public void onReceive(
						Context context,
						Intent intent) {
					if (intent.getAction().equals("tv.wizzard.podcastapp.NOW_PLAYING")) {
						if (intent.getStringExtra("fileClass").equals("audio")) {
                            setPanelHeight(mPanelHeight);
						} else {
							setPanelHeight(0);
							if (getPanelState() == PanelState.EXPANDED) {
								setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
							}
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.NOW_PLAYING");
			// Registered on the application context, so unregisterNowPlaying must use that same
			// context.
			LibsynApp.getContext().registerReceiver(mNowPlayingReciever, filter);
		}
	}

	private void unregisterNowPlaying() {
		if (mNowPlayingReciever != null) {
			LibsynApp.getContext().unregisterReceiver(mNowPlayingReciever);
			mNowPlayingReciever = null;
		}
	}
}
