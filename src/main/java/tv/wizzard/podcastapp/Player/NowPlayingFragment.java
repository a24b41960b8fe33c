/*
 * Drives the expandable now-playing panel for whichever item the bound MediaPlayerService is
 * playing. A PeriodicHandler started in onStart calls updateDisplay every 500 ms. updateDisplay
 * reloads the item and show when the service's playback item changes, then refreshes the time
 * labels, seek bar, play icon and sleep label. Button handlers change the item's stored position
 * or call into the service, then redraw through the same update path. mSeekBarTracking is shared
 * between the handlers and getCurrentProgress, and decides whether the position comes from the
 * service or from the item. A skip-interval broadcast receiver stays registered from onCreate to
 * onDestroy.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynMediaFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.SleepTimerDialogFragment;
import tv.wizzard.podcastapp.Widgets.LibsynTourGuide;

public class NowPlayingFragment extends LibsynMediaFragment {
	private static final String TAG = "NowPlayingFragment";
	private static final int REQUEST_TIME = 0;
    private static final String DIALOG_SLEEP_TIMER = "sleep_timer";

    OnNowPlayingCancelledListener mCallback;

    private TextView mElapsed = null;
	private Item mItem = null;
	private Show mShow = null;
	private TextView mRemaining = null;
	private SeekBar mSeekBar = null;
	private TextView mNowPlayingTitle = null;
	private TextView mNowPlayingShow = null;
	private ImageButton mBack30;
	private ImageButton mForward30;
	private PeriodicHandler mPeriodicHandler;
	private boolean mSeekBarTracking;
	private ImageButton mPlayButton;
	private ToggleButton mRepeatButton;
	private Button mSleepButton;
	private ImageButton mNextButton;
	private ImageButton mPrevButton;
	private ImageButton mHelpButton;
	private ToggleButton mSpeedButton;
	private View mSpeedSpacer;
	private ImageButton mCancelButton;
	private LibsynTourGuide mTourGuide;
	private ImageView mUpDown;
	private PlaybackItem mPlaybackItem;
	private SeekBar mVolumeBar;
	private AudioManager mAudioManager;

	/**
	 * Swaps the skip button icons whenever the skip settings change, so they match the new
	 * intervals without rebuilding the view.
	 */
	private BroadcastReceiver mOnSkipChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mBack30.setImageResource(SkipManager.get().getBackImageResource());
			mForward30.setImageResource(SkipManager.get().getAheadImageResource());
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// If the host activity does not implement the listener, mCallback stays null and the
		// cancel button does nothing.
		try {
			mCallback = (OnNowPlayingCancelledListener) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.SKIP_CHANGED");
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// fragment lifetime rather than the view lifetime.
		getActivity().registerReceiver(mOnSkipChanged,filter, "com.workforce180.android.talentmagnet.PRIVATE",null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mOnSkipChanged);
	}


	public interface OnNowPlayingCancelledListener {
        void onNowPlayingCancelled();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(getLayoutResId(),
				container, false);

		mElapsed = (TextView) v.findViewById(R.id.nowPlayingElapsed);
		mRemaining = (TextView) v.findViewById(R.id.nowPlayingRemaining);
		mSeekBar = (SeekBar) v.findViewById(R.id.nowPlayingSeekBar);
		mNowPlayingTitle = (TextView) v.findViewById(R.id.nowPlayingTitle);
		mNowPlayingShow = (TextView) v.findViewById(R.id.nowPlayingShow);
		mVolumeBar = (SeekBar) v.findViewById(R.id.nowPlayingVolumeBar);
		mPlayButton = (ImageButton) v.findViewById(R.id.nowPlayingPlayButton);
		mBack30 = (ImageButton) v.findViewById(R.id.nowPlayingBack30);
		mForward30 = (ImageButton) v.findViewById(R.id.nowPlayingForward30);
		mRepeatButton = (ToggleButton) v.findViewById(R.id.nowPlayingRepeatButton);
		mSleepButton = (Button) v.findViewById(R.id.nowPlayingSleepButton);
		mNextButton = (ImageButton) v.findViewById(R.id.nowPlayingNext);
		mPrevButton = (ImageButton) v.findViewById(R.id.nowPlayingPrev);
		mHelpButton = (ImageButton) v.findViewById(R.id.nowPlayingHelp);
		mSpeedSpacer = v.findViewById(R.id.nowPlayingSpeedSpacer);
		mSpeedButton = (ToggleButton) v.findViewById(R.id.nowPlayingSpeedButton);
		mCancelButton = (ImageButton) v.findViewById(R.id.cancel_now_playing);
	    mUpDown = (ImageView) v.findViewById(R.id.drawer_updown);

		// The speed control exists only on API 23 and up. Below that, both the button and its
		// spacer are hidden so the row closes up.
		if (mSpeedButton != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				MediaPlayerService.MediaSpeed speed = MediaPlayerService.getSpeed();
				// The toggle shows as checked for any rate other than normal speed.
				if (speed.getSpeedRate() == 1.0) {
					mSpeedButton.setChecked(false);
				} else {
					mSpeedButton.setChecked(true);
				}
				mSpeedButton.setText(speed.getSpeedText());

				mSpeedButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MediaPlayerService.MediaSpeed speed = MediaPlayerService.getSpeed();
						// Cycles the shared speed, stores it back in the service's static setting,
						// and pushes it to the live player only if a service is bound.
						speed.toggle();
						MediaPlayerService.setSpeed(speed);
						if (speed.getSpeedRate() == 1.0) {
							mSpeedButton.setChecked(false);
						} else {
							mSpeedButton.setChecked(true);
						}
						mSpeedButton.setText(speed.getSpeedText());
						if (mMediaPlayerService != null)
							mMediaPlayerService.updateSpeed();
					}
				});
			} else {
				mSpeedSpacer.setVisibility(View.GONE);
				mSpeedButton.setVisibility(View.GONE);
			}
		}

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires for programmatic setProgress calls as well as drags. It writes the bar
				// position into the item's last-played value, which getCurrentProgress reads while
				// tracking or not playing.
				if (mItem == null) {
					return;
				}

				mItem.setLastPlayed(progress);
				updateDynamicWidgets();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the user drags, getCurrentProgress ignores the service position, so the
                // periodic refresh cannot pull the thumb back.
                mSeekBarTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeekBarTracking = false;
                // The player is only moved on release, and only when this item is loaded as
                // playing or paused. Otherwise the new position just waits in the item for the
                // next play.
                if (mMediaPlayerService != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                    mMediaPlayerService.seekTo(mSeekBar.getProgress(), false);
                }
            }
        });

		// Manage volume
		mAudioManager = (AudioManager) LibsynApp.getContext().getSystemService(Context.AUDIO_SERVICE);
		if (mVolumeBar != null) {
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mVolumeBar.setMax(maxVolume);
			mVolumeBar.setProgress(currentVolume);
			mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Volume is written only for user drags. updateDisplay sets this bar's
					// progress every tick, and without the check those calls would write the
					// volume back.
					if (fromUser)
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,0);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
		}

	    if (mPlayButton != null) {
	        mPlayButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (mItem == null || mMediaPlayerService == null) {
	                    return;
	                }

					if (mMediaPlayerService.isPlaying(mPlaybackItem)) {
	                	mMediaPlayerService.pause();
	                } else {
	                	// Play resumes from the seek bar position, which reflects the item's
	                	// last-played value when nothing is playing.
	                	mMediaPlayerService.play(mPlaybackItem, mSeekBar.getProgress());
	                }
	                updateDynamicWidgets();
	            }
	        });
	    }

	    mBack30.setImageResource(SkipManager.get().getBackImageResource());
	    mBack30.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (mItem == null || mMediaPlayerService == null) {
	                return;
	            }
				// Positions are in seconds, since they go through DateUtils.formatElapsedTime. The
				// result is clamped at zero: at 20 s with a 30 s back interval, 20 - 30 = -10
				// becomes 0.
				int value = getCurrentProgress();
				value -= SkipManager.get().getBackInterval();
	            int progress = value >= 0 ? value : 0;
	            // Tracking is raised briefly so updateDynamicWidgets reads the new last-played
	            // value instead of the service's old position. The seek bar then holds the target
	            // that seekTo sends.
	            mSeekBarTracking = true;
				mItem.setLastPlayed(progress);
	            updateDynamicWidgets();
	            mSeekBarTracking = false;
                if (mMediaPlayerService != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                    mMediaPlayerService.seekTo(mSeekBar.getProgress(), false);
                }
			}       	
        });
        
	    mForward30.setImageResource(SkipManager.get().getAheadImageResource());
	    mForward30.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (mItem == null || mMediaPlayerService == null) {
	                return;
	            }
				int current = getCurrentProgress();
				int duration = mItem.getDuration();
				int max = current + SkipManager.get().getAheadInterval();
	            // Clamped to the item duration: at 3590 s with a 3600 s duration and a 30 s
	            // interval, 3620 becomes 3600.
	            int progress = max <= duration ? max : duration;
	            mSeekBarTracking = true;
				mItem.setLastPlayed(progress);
	            updateDynamicWidgets();
	            mSeekBarTracking = false;
                if (mMediaPlayerService != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem)) {
                    mMediaPlayerService.seekTo(mSeekBar.getProgress(), false);
                }
			}       	
        });

		if (mRepeatButton != null) {
	        mRepeatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The repeat flag is static on the service, so it applies even when no service
					// instance is bound.
					MediaPlayerService.setRepeat(isChecked);
				}
	        });
        }

		if (mSleepButton != null) {
	        mSleepButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                FragmentManager fm = getActivity()
	                        .getSupportFragmentManager();
	                // The dialog opens with the service's current sleep setting. Its result comes
	                // back through onActivityResult under REQUEST_TIME.
	                if (mMediaPlayerService != null) {
	                	SleepTimerDialogFragment dialog = SleepTimerDialogFragment
	                            .newInstance(mMediaPlayerService.getSleepSetting());
	                    dialog.setTargetFragment(NowPlayingFragment.this,
                            REQUEST_TIME);
	                    dialog.show(fm, DIALOG_SLEEP_TIMER);
	                }
				}
	        });
        }


		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMediaPlayerService != null) {
					mMediaPlayerService.doPlaythrough(true, false);
				}
			}
		});

		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMediaPlayerService != null) {
					mMediaPlayerService.doPlaythrough(false, false);
				}
			}
		});

		mHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doHelpGuide();
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.onNowPlayingCancelled();
				}
			}
		});

		mNowPlayingTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMediaPlayerService == null || mPlaybackItem == null)
					return;
				// Tapping the title during the help tour must not navigate away, since the title
				// is the first tour target.
				if (mTourGuide != null && mTourGuide.tourGuideActive())
					return;

				long itemId;

				itemId = mPlaybackItem.getAssociatedItemId();

				ListDescriptor ld = mPlaybackItem.getListDescriptor();
				// Rebuilds the screens that lead to the playing episode from its list descriptor
				// and starts them as a back stack.
				RestoreViewManager.get().buildBackStackFromList(ld, itemId).startActivities();
			}
		});
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
			@Override
			public void onPeriodicUpdate() {
				updateDisplay();
			}
		});
		// Runs only between onStart and onStop, so a hidden fragment does not keep polling.
		mPeriodicHandler.startUpdates(500);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mPeriodicHandler != null) {
			mPeriodicHandler.stopUpdates();
			// Nulled so a later onStart builds a fresh handler and onStop is safe to repeat.
			mPeriodicHandler = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mNowPlayingTitle.requestFocus();
		mNowPlayingTitle.setSelected(true);
	}

	private void updateDisplay() {
		/*
		Update the volume control status
		 */

		if (mVolumeBar != null) {
			// Refreshed every tick, even without a bound service, so volume changes made outside
			// this bar show up.
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mVolumeBar.setMax(maxVolume);
			mVolumeBar.setProgress(currentVolume);
		}

		if (mMediaPlayerService == null) {
			return;
		}

		// Read on every tick, so a track change in the service is picked up here without any
		// callback.
		mPlaybackItem = mMediaPlayerService.getPlaybackItem();

		if (mPlaybackItem == null) {
			return;
		}

		long associatedItemId = mPlaybackItem.getAssociatedItemId();

		// The item and show are looked up again only when the service's associated id differs from
		// the loaded item, which avoids a lookup every 500 ms.
		if (mItem == null || associatedItemId != mItem.getItemId()) {

			// Ids 0 and -1 are never looked up. If an item was already loaded, it stays and keeps
			// being drawn.
			if (associatedItemId > 0 || associatedItemId < -1) {
				mItem = ItemManager.get().getItem(associatedItemId);
				mShow = mItem != null ? ShowManager.get().getShow(mItem.getDestId()) : null;
				updateStaticWidgets();
			}
			// updateDynamicWidgets dereferences mItem, so the refresh stops here when no item
			// could be loaded.
			if (mItem == null) {
				return;
			}
		}

		updateDynamicWidgets();
	}

    /**
     * Requires a non-null mItem. The live service position is used only when this item is playing
     * and no drag or skip is in progress; otherwise the item's stored position is used.
     */
    private int getCurrentProgress() {
        int progress;

        if (!mSeekBarTracking &&
                mMediaPlayerService != null && mMediaPlayerService.isPlaying(mPlaybackItem)) {
            progress = mMediaPlayerService.getProgress();
        } else {
            progress = mItem.getLastPlayed();
        }
        return progress;
    }

	private void updateDynamicWidgets() {
        int progress = getCurrentProgress();
		int duration = mItem.getDuration();
		int remaining = duration - progress;

		// A position past the stored duration would give a negative remaining time. For example, a
		// 1800 s duration at 1805 s shows 0 rather than -5 s.
		if (remaining < 0) {
			remaining = 0;
		}

		if (mElapsed != null) {
			mElapsed.setText(DateUtils.formatElapsedTime(progress));
		}

		if (mRemaining != null) {
			mRemaining.setText(DateUtils.formatElapsedTime(remaining));
		}

		if (mSeekBar != null) {
			// The max is set before the progress, so a position beyond the old max is not clipped.
			mSeekBar.setMax(duration);
			mSeekBar.setProgress(progress);
		}

		if (mPlayButton != null && mMediaPlayerService != null) {
			int state = mMediaPlayerService.getStateForPlaybackItem(mPlaybackItem);
			// STOPPED and PAUSED both show the play icon, PLAYING shows pause, and PREPARING shows
			// the animated spinner.
			switch (state) {
				case MediaPlayerService.STOPPED:
					mPlayButton.setImageResource(R.drawable.ic_play);
					break;
				case MediaPlayerService.PLAYING:
					mPlayButton.setImageResource(R.drawable.ic_pause_hires);
					break;
				case MediaPlayerService.PREPARING:
					// The spinner is installed only once. Replacing it on every 500 ms tick would
					// restart its animation each time.
					if (!(mPlayButton.getDrawable() instanceof AnimationDrawable)) {
						AnimationDrawable progressDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.spinner);
						mPlayButton.setImageDrawable(progressDrawable);
						progressDrawable.start();
					}
					break;
				case MediaPlayerService.PAUSED:
					mPlayButton.setImageResource(R.drawable.ic_play);
					break;
				default:
					break;
			}
		}

		if (mSleepButton != null && mMediaPlayerService != null) {
		    int sleepSeconds = mMediaPlayerService.getSleepSecondsRemaining();
		    // -1 means no sleep timer is set, so the label shows the plain title instead of a
		    // countdown.
		    if (sleepSeconds == -1) {
		        mSleepButton.setText(getResources().getString(R.string.sleep_title));
		    } else {
		        mSleepButton.setText(DateUtils.formatElapsedTime(sleepSeconds));
		    }
		}
	}

	private void updateStaticWidgets() {

		// Both the item and its show must be present; otherwise the labels keep their previous
		// text.
		if (mItem == null || mShow == null) {
			return;
		}
		
		if (mNowPlayingTitle != null) {
            ListDescriptor ld = mPlaybackItem.getListDescriptor();
            // List types of 1000 and above mark a playlist whose id is the type minus 1000; type
            // 1004 selects playlist 4. The title becomes "Playlist <name>: <episode>", or just the
            // episode title if the playlist is missing or unnamed.
            if (ld != null && ld.getType() >= 1000) {
                Playlist playlist = PlaylistManager.get().getPlaylist(ld.getType() - 1000);
                String title = "";
                if (playlist != null) {
                    if (!Utils.empty(playlist.getName()))
                        title = "Playlist " + playlist.getName() + ": ";
                }
                title += mItem.getTitle();
                mNowPlayingTitle.setText(title);
            } else {
                mNowPlayingTitle.setText(mItem.getTitle());
            }
			// Focus and selection are reapplied after each text change, as in onResume.
			mNowPlayingTitle.requestFocus();
		    mNowPlayingTitle.setSelected(true);
		}
		
		if (mNowPlayingShow != null) {
			mNowPlayingShow.setText(mShow.getTitle());
		}

	}

	@Override
	protected void serviceBound() {
		// Called once the service connection is available. It fills the panel immediately instead
		// of waiting for the next tick.
		updateDisplay();
        if (mRepeatButton != null) {
        	Log.d(TAG, "Repeat Button is here");
            // Setting the checked state fires the repeat listener, which writes the same value
            // back to the service.
            mRepeatButton.setChecked(MediaPlayerService.getRepeatOn());
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dialog leaves the sleep setting unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_TIME) {
            // The sleep dialog returns the index of its choice, with 0 when the extra is absent.
            int sleepSetting = data.getIntExtra("tv.wizzard.podcastapp.sleepTime", 0);
            if (mMediaPlayerService != null) {
            	mMediaPlayerService.setSleepSetting(sleepSetting);
            }
        }
	}

	/**
	 * Kept separate so a subclass can supply a different layout with the same view ids.
	 */
	protected int getLayoutResId() {
		return R.layout.fragment_now_playing;
	}

	public void expanded() {
		// The flag is saved before the guide starts, so the tour shows automatically only on the
		// first expansion.
		if (!Utils.readBooleanPreference("LibsynNowPlayingGuidePresented")) {
			Utils.saveBooleanPreference(true,"LibsynNowPlayingGuidePresented");
			doHelpGuide();
		}
	    // The arrow points down while the panel is expanded and up while it is collapsed.
	    mUpDown.setImageResource(R.drawable.ic_down);
	}

	public void collapsed() {
	    mUpDown.setImageResource(R.drawable.ic_up);
	}

	private void doHelpGuide() {

		// Each step anchors a tooltip above one control. The steps are only prepared here and run
		// later through the sequence.
		final TourGuide titleGuide = TourGuide.init(getActivity()).setToolTip(new ToolTip()
				.setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
				.setTitle("Episode Title")
				.setDescription("Click the Episode Title at any time\n" +
						"to return to the playing episode")
				.setGravity(Gravity.TOP))
				.playLater(mNowPlayingTitle);

		final TourGuide volumeGuide = TourGuide.init(getActivity()).setToolTip(new ToolTip()
				.setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
				.setTitle("Volume Slider")
				.setDescription("Adjust volume here")
				.setGravity(Gravity.TOP))
				.playLater(mVolumeBar);

		final TourGuide speedGuide = TourGuide.init(getActivity()).setToolTip(new ToolTip()
				.setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
				.setTitle("Speed Button")
				.setDescription("Adjust speed here")
				.setGravity(Gravity.TOP))
				.playLater(mSpeedButton);

		final TourGuide repeatGuide = TourGuide.init(getActivity()).setToolTip(new ToolTip()
				.setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
				.setTitle("Repeat Button")
				.setDescription("Toggle repeat on or off here")
				.setGravity(Gravity.TOP))
				.playLater(mRepeatButton);

		final TourGuide sleepGuide = TourGuide.init(getActivity()).setToolTip(new ToolTip()
				.setBackgroundColor(getActivity().getResources().getColor(R.color.primary_dark))
				.setTitle("Sleep Button")
				.setDescription("Enable the Sleep Timer here")
				.setGravity(Gravity.TOP))
				.playLater(mSleepButton);

		// The overlay fades in and out over 600 ms. fillAfter keeps the final alpha after each
		// fade ends.
		AlphaAnimation enterAnimation = new AlphaAnimation(0f, 1f);
		enterAnimation.setDuration(600);
		enterAnimation.setFillAfter(true);

		AlphaAnimation exitAnimation = new AlphaAnimation(1f, 0f);
		exitAnimation.setDuration(600);
		exitAnimation.setFillAfter(true);


		Sequence sequence;
		// The speed step is left out below API 23 because the speed button is hidden there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			sequence = new Sequence.SequenceBuilder()
					.add(titleGuide, volumeGuide, speedGuide, repeatGuide, sleepGuide)
					.setDefaultOverlay(new Overlay()
							.setStyle(Overlay.Style.Rectangle)
							.setEnterAnimation(enterAnimation)
							.setExitAnimation(exitAnimation)
							.setBackgroundColor(Color.parseColor("#AA000000")))
					.setDefaultPointer(new Pointer())
					.setContinueMethod(Sequence.ContinueMethod.Overlay)
					.build();

		} else {
			sequence = new Sequence.SequenceBuilder()
					.add(titleGuide, volumeGuide, repeatGuide, sleepGuide)
					.setDefaultOverlay(new Overlay()
							.setStyle(Overlay.Style.Rectangle)
							.setEnterAnimation(enterAnimation)
							.setExitAnimation(exitAnimation)
							.setBackgroundColor(Color.parseColor("#AA000000")))
					.setDefaultPointer(new Pointer())
					.setContinueMethod(Sequence.ContinueMethod.Overlay)
					.build();
		}

		// Kept so the title click handler can check whether the tour is still active.
		mTourGuide = (LibsynTourGuide) LibsynTourGuide.init(getActivity()).playInSequence(sequence);

 		
	}

}
