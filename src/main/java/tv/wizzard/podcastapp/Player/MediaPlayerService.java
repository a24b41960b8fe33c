/*
 * Runs an Android service that owns at most one MediaPlayer and plays one PlaybackItem at a time,
 * either from a local file or streamed from a Uri. play() releases any current player, requests
 * audio focus, builds a new player with its locks and noisy-output receiver, and prepares it
 * asynchronously. onPrepared() then applies the saved speed and start position. Completion,
 * errors, focus loss, unplugged output and the sleep timer all end in pause() or stop(), which
 * share stopOrPause(). mState, mPlayer and mPlaybackItem are the shared state these paths read and
 * change. The notification helper mirrors that state and routes its buttons back into play(),
 * pause(), seekTo() and doPlaythrough(), while UI clients bind through MediaBinder.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;

import tv.wizzard.podcastapp.Alarm.AlarmDetails;
import tv.wizzard.podcastapp.Alarm.LibsynAlarmManager;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

import static tv.wizzard.podcastapp.Utils.Utils.empty;
import static tv.wizzard.podcastapp.Utils.Utils.isNetworkAvailable;
import static tv.wizzard.podcastapp.Utils.Utils.readBooleanPreference;
import static tv.wizzard.podcastapp.Utils.Utils.readIntPreference;
import static tv.wizzard.podcastapp.Utils.Utils.saveBooleanPreference;
import static tv.wizzard.podcastapp.Utils.Utils.saveIntPreference;
import static tv.wizzard.podcastapp.Utils.Utils.saveStringPreference;

/**
 * The service is itself the prepared, error and audio-focus listener, so the MediaPlayer and
 * AudioManager callbacks land in onPrepared(), onError() and onAudioFocusChange() below.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "MediaPlayerService";

	/**
	 * Values of mState. PREPARING also marks a seek in progress during playback (see seekTo), not
	 * only an async prepare.
	 */
	public static final int STOPPED = 0;
	public static final int PREPARING = 1;
	public static final int PLAYING = 2;
	public static final int PAUSED = 3;
	private int mState = STOPPED;

	/**
	 * ACTION_PLAY and ACTION_STOP are also passed to updatePlaybackNotification to choose the
	 * button shown. ACTION_STOP is used while playing or preparing, and ACTION_PLAY otherwise.
	 */
	public static final String ACTION_PLAY = "tv.wizzard.podcastapp.PLAY";
	public static final String ACTION_TOGGLE = "tv.wizzard.podcastapp.TOGGLE";
	public static final String ACTION_STOP = "tv.wizzard.podcastapp.STOP";
	public static final String ACTION_PREV = "tv.wizzard.podcastap.PREV";
	public static final String ACTION_NEXT = "tv.wizzard.podcastap.NEXT";
	public static final String ACTION_SEEKAHEAD = "tv.wizzard.podcastap.SEEKAHEAD";
	public static final String ACTION_SEEKBACK = "tv.wizzard.podcastap.SEEKBACK";

	private MediaPlayer mPlayer;
	private PlaybackItem mPlaybackItem;
	/**
	 * Set from an alarm intent in onStartCommand. It is passed to the notification when playback
	 * starts or resumes, and play() clears it once a new player is set up.
	 */
	private boolean mAddSnooze;
	/**
	 * Start position in seconds carried from play() to onPrepared(). -1 means no override and lets
	 * the item choose its own start.
	 */
	private int mStartPositionOverride;

	// Wifi lock held while streaming
	private WifiManager.WifiLock mWifiLock;

	/**
	 * Returned by every onBind(), so all bound clients share this one service instance.
	 */
	private final IBinder mBinder = new MediaBinder();

	/**
	 * Index of the chosen sleep option (see setSleepSetting). It mirrors the saved preference,
	 * which onCreate restores without starting a timer.
	 */
	private int mSleepSetting;
	/**
	 * Seconds left before the sleep timer stops playback. It is only meaningful while mSleepTimer
	 * is non-null.
	 */
	private int mSleepTimeLeft;
	private PeriodicHandler mSleepTimer;

	// Guards the audio focus state
	final Object focusLock = new Object();

	// Do I have audio focus?
	boolean playbackNowAuthorized = false;

	// Resume playback when audio focus is regained
	private boolean mResumeOnFocusGain;

	private AudioManager audioManager;
	private AudioFocusRequest focusRequest;

	/**
	 * Refreshes the notification when a skip-related broadcast arrives. While playing it shows the
	 * stop button and the snooze flag, and otherwise the play button without snooze.
	 */
	private BroadcastReceiver mOnSkipChanged = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (mNotificationHelper != null) {
				if (isPlaying()) {
					mNotificationHelper.updatePlaybackNotification(ACTION_STOP, mPlaybackItem, mAddSnooze);
				}
				else {
					mNotificationHelper.updatePlaybackNotification(ACTION_PLAY, mPlaybackItem, false);
				}
			}
		}
	};
	private PlayerNotificationHelper mNotificationHelper;
	/**
	 * True after startSelf() has started the service. The delayed shutdown in stopOrPause checks
	 * it so that stopSelf() runs at most once per start.
	 */
	private boolean mStartedSelf;

	private BroadcastReceiver mAudioNoisyReceiver = null;

	private SurfaceView mSurfaceView;

	public int getState() {
		return mState;
	}

	/**
	 * Compares with equals(), so a different but equal PlaybackItem instance reports the live
	 * state. Any other item reports STOPPED.
	 */
	public int getStateForPlaybackItem(PlaybackItem playbackItem) {
		if (mPlaybackItem != null && mPlaybackItem.equals(playbackItem)) {
			return getState();
		}
		else {
			return STOPPED;
		}
	}

	/**
	 * Removes only the notification when the app's task is swiped away. The player and its state
	 * are left as they are.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		if (mNotificationHelper != null) {
			mNotificationHelper.removeNotification();
		}
	}


	/**
	 * Created once, in onCreate. The callbacks map notification buttons onto the service's own
	 * controls.
	 */
	private void initNotificationHelper() {
		if (mNotificationHelper == null) {
			mNotificationHelper = new PlayerNotification21Helper(MediaPlayerService.this, new PlayerNotificationHelper.PlayerNotificationCallbacks() {
				@Override
				public void stop() {
					// The notification's stop button pauses, keeping the player so play() can
					// resume it.
					pause();
				}

				@Override
				public void play() {
					if (isPlaying()) {
						pause();
					} else {
						MediaPlayerService.this.play(mPlaybackItem);
					}
				}

				@Override
				public void skipToNext() {
					// Next and previous are user-initiated playthroughs in the chosen direction.
					doPlaythrough(true, true);
				}

				@Override
				public void skipToPrevious() {
					doPlaythrough(false, true);
				}

				@Override
				public void seekTo(long position) {
					// The position is cast to int and handed to seekTo, which treats it as seconds
					// and multiplies by 1000. Playback is not started by this seek.
					MediaPlayerService.this.seekTo((int) position, false);
				}
			});
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//  Service methods


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Intent is " + intent);
		// With a null intent or an empty action, nothing is done beyond the default return value.
		if (intent != null) {
			String action = intent.getAction();
			if (!empty(action)) {
				if (mNotificationHelper != null) {
					Uri uri = intent.getParcelableExtra("libsyn_playbackitem_uri");
					if (!empty(uri)) {
						// A notification or alarm intent carries its item in extras and replaces
						// the current item, whose player is released first. The uri extra is
						// cleared afterwards so the same intent is not turned into an item again.
						if (isPlaying() || isPreparing() || isPaused()) {
							stop();
						}
						mPlaybackItem = new PlaybackItem(PlaybackItem.TYPE_PRIMARY, uri,
								intent.getLongExtra("libsyn_playbackitem_itemid", 0),
								true,
								intent.getStringExtra("libsyn_playbackitem_show_title"),
								intent.getStringExtra("libsyn_playbackitem_item_title"),
								intent.getStringExtra("libsyn_playbackitem_item_imageurl"),
								new ListDescriptor(0, intent.getLongExtra("libsyn_playbackitem_destid", 0)));
						mAddSnooze = intent.getBooleanExtra("libsyn_playback_snooze", false);
						intent.putExtra("libsyn_playbackitem_uri", (Parcelable) null);
					} else if (intent.getBooleanExtra("libsyn_snooze_invoked", false)) {
						intent.putExtra("libsyn_snooze_invoked", false);
						AlarmDetails snoozeDetails = new AlarmDetails();
						snoozeDetails.readFromPrefs();
						snoozeDetails.setAlarmActive(true);
						// -1 marks saved alarm details with no time, in which case nothing is
						// re-armed and no broadcast is sent.
						if (snoozeDetails.getTimeOfDay() != -1) {
							// Snooze re-arms 9 minutes from now, in minute stamps like the saved time.
							snoozeDetails.setTimeOfDay(System.currentTimeMillis() / 60000 + 9);
							new LibsynAlarmManager().setAlarm(this, snoozeDetails);
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("tv.wizzard.android.podcastapp.ALARM");
							// Sent with a permission, so only receivers holding it get the alarm
							// update.
							sendBroadcast(intentBroadcast, "com.workforce180.android.talentmagnet.PRIVATE");
						}
					}

					// The action is handed over only after any item swap above, so callbacks such
					// as play() see the new mPlaybackItem.
					mNotificationHelper.handleAction(action);
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	///////////////////////////////////////////////////////////////////////////
	//  Playback controls/info for UI


	public PlaybackItem getPlaybackItem() {
		return mPlaybackItem;
	}

	/**
	 * Reports whole seconds by truncating milliseconds, e.g. 125,900 ms gives 125. It returns 0
	 * with no player, as does getDuration.
	 */
	public int getProgress() {
		if (mPlayer != null) {
			return mPlayer.getCurrentPosition() / 1000;
		}
		else {
			return 0;
		}
	}

	public int getDuration() {
		if (mPlayer != null) {
			return mPlayer.getDuration() / 1000;
		}
		else {
			return 0;
		}
	}

	/**
	 * Takes seconds. It only acts while playing or paused, so it does nothing while stopped or
	 * preparing. While playing, the state reads PREPARING until the seek completes and then
	 * returns to PLAYING. With startPlayback the player is started once the seek is done, which
	 * onPrepared uses to begin at a saved position.
	 */
	public void seekTo(final int position, final boolean startPlayback) {
		if (isPlaying() || isPaused()) {
			if (isPlaying()) {
				mState = PREPARING;
			}

			mPlayer.seekTo(position * 1000);
			mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				public void onSeekComplete(MediaPlayer mp) {
					if (mState == PREPARING) {
						mState = PLAYING;
					}

					if (startPlayback) {
						mp.start();
					}
				}
			});
		}
	}

	public static boolean getRepeatOn() {
		return readBooleanPreference("LibsynPlaybackRepeat");
	}

	public static void setRepeat(boolean repeatOn) {
		saveBooleanPreference(repeatOn, "LibsynPlaybackRepeat");
	}

	public static void setSpeed(MediaSpeed mediaSpeed) {
		saveIntPreference(mediaSpeed.getValue(), "LibsynPlaybackSpeed");
	}

	public static MediaSpeed getSpeed() {
		// With no saved value the default index 1 applies, i.e. normal 1x speed.
		return new MediaSpeed(readIntPreference("LibsynPlaybackSpeed", 1));
	}

	/**
	 * Wraps a saved speed index from 0 to 3 mapped to 0.5x, 1x, 1.5x and 2x. The index is what is
	 * stored in preferences.
	 */
	public static class MediaSpeed {
		private int _value;

		MediaSpeed(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}

		/**
		 * Cycles 0, 1, 2, 3 and then back to 0, e.g. from 2x (3) to 0.5x (0).
		 */
		public void toggle() {
			_value++;
			if (_value > 3) {
				_value = 0;
			}
		}

		public String getSpeedText() {
			switch (_value) {
				case 0:
					return "Speed 0.5x";

				case 1:
					return "Speed 1x";

				case 2:
					return "Speed 1.5x";

				case 3:
					return "Speed 2x";
			}

			return "";
		}

		/**
		 * Index 1 and any value outside 0 to 3 fall through to the normal rate of 1.0.
		 */
		public float getSpeedRate() {
			switch (_value) {
				case 0:
					return 0.5f;

				case 2:
					return 1.5f;

				case 3:
					return 2.0f;
			}

			return 1.0f;
		}
	}

	/**
	 * With no current item nothing happens. If the item yields a next or previous item, that item
	 * is played and its id is broadcast. Otherwise the current track jumps to its end or its
	 * start, which only takes effect while playing or paused.
	 */
	public void doPlaythrough(boolean doNext, boolean userInitiated) {
		if (mPlaybackItem != null) {
			PlaybackItem nextPlaybackItem = mPlaybackItem.getNextPlaybackItem(doNext, userInitiated);
			if (nextPlaybackItem != null) {
				play(nextPlaybackItem);
				sendPlaythoughBroadcast(nextPlaybackItem.getAssociatedItemId());
			} else if (doNext) {
				// seek to end
				seekTo(getDuration(), false);
			} else {
				seekTo(0, false);
			}
		}
	}

	public int getSleepSetting() {
		return readIntPreference("LibsynSleepSetting");
	}

	/**
	 * -1 means no timer is running. Otherwise it returns the seconds left, counted down once per
	 * tick.
	 */
	public int getSleepSecondsRemaining() {
		if (mSleepTimer == null) {
			return -1;
		}

		return mSleepTimeLeft;
	}

	/**
	 * Picking the value already set returns early, so a running countdown is not restarted. E.g.
	 * setting 3 gives 900 seconds, which tick down once per second and stop playback after 15
	 * minutes.
	 */
	public void setSleepSetting(int setting) {
		if (mSleepSetting == setting) {
			return; // no change
		}

		mSleepSetting = setting;
		saveIntPreference(setting, "LibsynSleepSetting");

		// setting values, in minutes
		// 0 : never
		// 1 : 5
		// 2 : 10
		// 3 : 15
		// 4 : 30
		// 5 : 45
		// 6 : 60
		// 7 : end of track

		switch (setting) {
			case 0:	// never
				stopSleepTimer();
				return; // no timer

			case 1: // 5
				mSleepTimeLeft = 300;
				break;

			case 2: // 10
				mSleepTimeLeft = 600;
				break;

			case 3: // 15
				mSleepTimeLeft = 900;
				break;

			case 4: // 30
				mSleepTimeLeft = 1800;
				break;

			case 5: // 45
				mSleepTimeLeft = 2700;
				break;

			case 6: // 60
				mSleepTimeLeft = 3600;
				break;

			case 7: // end of track
				break;

			default:
				stopSleepTimer();
				break;
		}

		// Any running timer is cancelled before a new one is created, so at most one
		// PeriodicHandler ticks at a time.
		if (mSleepTimer != null) {
			stopSleepTimer();
		}

		mSleepTimer = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
			@Override
			public void onPeriodicUpdate() {
				// In end-of-track mode the remaining time follows the player. Duration minus
				// progress, both in seconds, is copied only while positive. For example, 3600
				// minus 3550 gives 50. At zero the last value is kept.
				if (mSleepSetting == 7) {
					int timeRemaining = getDuration() - getProgress();
					if (timeRemaining > 0) {
						mSleepTimeLeft = timeRemaining;
					}
				}
				else if (mSleepTimeLeft > 0) {
					mSleepTimeLeft--;
				}

				// On expiry, playback stops and the setting returns to 0 (never), so picking the
				// same duration again starts a new timer.
				if (mSleepTimeLeft <= 0 && getSleepSetting() != 0) {
					stop();
					setSleepSetting(0);
				}
			}
		});

		// A 1000 ms period makes each tick one second, which matches the decrement above.
		mSleepTimer.startUpdates(1000);
	}

	private void stopSleepTimer() {
		if (mSleepTimer != null) {
			mSleepTimer.stopUpdates();
			mSleepTimer = null;
		}
	}

	/**
	 * Clears only when the given view is still the registered one, so tearing down an old view
	 * does not detach a newer one.
	 */
	public void clearSurfaceView(SurfaceView surfaceView) {
		if (mSurfaceView == surfaceView) {
			setSurfaceView(null);
		}
	}

	/**
	 * Set the surface player widget. The SurfaceHolder will display the video being played.
	 */
	public void setSurfaceView(SurfaceView surfaceView) {
		// Drop a view whose surface is no longer valid
		if (surfaceView != null && surfaceView.getHolder() != null) {
			Surface surface = surfaceView.getHolder().getSurface();

			if (surface != null && !surface.isValid()) {
				surfaceView = null;
			}
		}

		mSurfaceView = surfaceView;

		//Check if we have a player
		if (mPlayer == null) {
			return;
		}

		// An invalid or absent surface detaches the display from the player.
		if (mSurfaceView == null) {
			mPlayer.setDisplay(null);   // Defensive code to remove surface when not set
		}
		else if (isPlaying() || isPreparing()) {
			mPlayer.setDisplay(mSurfaceView.getHolder());
			setVideoSize();
		}
	}

	/**
	 * Rescale the video being played to a dimension that maximizes the view size
	 * while maintaining the original aspect ratio
	 */
	private void setVideoSize() {
		if (mSurfaceView == null) {
			return;
		}

		// Get the view size allocated by the parent
		View view = (View)mSurfaceView.getParent();

		if (mPlayer == null) {
			return;
		}

		if (view == null) {
			return;
		}

		// Calculate maximum width and maximum height for the target aspect ratio
		float videoProportion = (float)mPlayer.getVideoWidth()/(float)mPlayer.getVideoHeight();
		float maxWidth = view.getWidth();
		float maxHeight = view.getHeight();
		float screenProportion = maxWidth/maxHeight;

		int originalHeight;
		int originalWidth;
		ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();

		// Store original size
		originalHeight = params.height;
		originalWidth = params.width;

		if (videoProportion > screenProportion) {
			// video is extra wide/short, so fill max width and shrink height to maintain aspect ratio
			params.width = (int)maxWidth;
			params.height = (int)((float)params.width / videoProportion);
		}
		else {
			// video is extra tall/narrow, so fill max height and shrink width to maintain aspect ratio
			params.height = (int)maxHeight;
			params.width = (int)((float)params.height * videoProportion);;
		}

		// Layout params are applied only when the size changed, which avoids needless relayout
		// requests.
		if (originalHeight != params.height || originalWidth != params.width) {
			mSurfaceView.setLayoutParams(params);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Invoked because onUnbind returns true. The same binder is served again.
	 */
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		onBind(intent);
	}

	/**
	 * Lets a client in the same process reach this service directly from the IBinder returned by
	 * onBind.
	 */
	public class MediaBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//  Media Player


	private void stopOrPause(boolean pause) {
		// Pause keeps the player and its locks. Stop releases the player, the wifi lock, the noisy
		// receiver and the audio focus. A pause with no player falls through to the stop path.
		if (pause && mPlayer != null) {
			mState = PAUSED;
			mPlayer.pause();
		}
		else {
			mState = STOPPED;
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}

			clearPlayerLocks();
			unregisterAudioNoisy();

			// focusRequest is only built on API 26 and later, and may still be null if no play was
			// ever attempted. Any failure here is swallowed so the stop can finish. Older devices
			// abandon the focus held by this listener.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				try {
					audioManager.abandonAudioFocusRequest(focusRequest);
				} catch (Exception e) {

				}
			} else if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
			}
		}

		// Both pause and stop leave the notification showing the play button.
		if (mNotificationHelper != null) {
			mNotificationHelper.updatePlaybackNotification(ACTION_PLAY, mPlaybackItem, false);
		}

		if (mPlaybackItem != null) {
			mPlaybackItem.playbackStopped();
		}

		// After a pause or stop, a self-started service shuts itself down after 15 minutes if
		// playback has not resumed by then.
		if (mStartedSelf) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mStartedSelf && !isPlaying()) {
						mStartedSelf = false;
						if (mNotificationHelper != null) {
							mNotificationHelper.removeNotification();
						}
						stopSelf();
					}
				}
			}, 15 * 60 * 1000);
		}
	}

	public void pause() {
		stopOrPause(true);
	}

	public void stop() {
		stopOrPause(false);
	}

	public boolean isPlaying(PlaybackItem playbackItem) {
		// These overloads use equals() and rely on mPlaybackItem being set whenever mState is not
		// STOPPED. play() keeps this by assigning the item before setting PREPARING.
		return isPlaying() && mPlaybackItem.equals(playbackItem);
	}

	public boolean isPlayingOrPaused(PlaybackItem playbackItem) {
		return (isPlaying() || isPaused()) && mPlaybackItem.equals(playbackItem);
	}

	public boolean isPreparing(PlaybackItem playbackItem) {
		return isPreparing() && mPlaybackItem.equals(playbackItem);
	}

	public boolean isPlaying() {
		return mState == PLAYING;
	}

	public boolean isPaused() {
		return mState == PAUSED;
	}

	public boolean isPreparing() {
		return mState == PREPARING;
	}

	public void play(PlaybackItem playbackItem) {
		play(playbackItem, -1);
	}

	public void play(PlaybackItem playbackItem, int startPositionOverride) {
		// Streams are refused while offline, and a system message is broadcast instead. Local
		// files still play.
		if (!isNetworkAvailable(this) && playbackItem != null && !playbackItem.isLocalFile()) {
			Bundle params = new Bundle();
			params.putString("title", "Offline");
			params.putString("message", "Unable to play.  Device is Offline");

			LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
			libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", params);
			return;
		}

		// These checks compare references, not equals(), so an equal but distinct item instance
		// goes on to build a new player.
		if (isPlaying() && mPlaybackItem == playbackItem) {
			return;
		}

		// Resuming the same paused item reuses the existing player without preparing again.
		if (isPaused() && mPlaybackItem == playbackItem) {
			mState = PLAYING;
			mPlayer.start();
			mPlaybackItem.playbackStarted(MediaPlayerService.this);
			mNotificationHelper.updatePlaybackNotification(MediaPlayerService.ACTION_STOP, mPlaybackItem, mAddSnooze);
			return;
		}

		// Stored before the stop below, so that onPrepared of the new player can read it.
		mStartPositionOverride = startPositionOverride;

		// Any current player, also a paused one, is fully released before a new one is created,
		// so only one MediaPlayer and wifi lock exist at a time.
		if (isPlaying() || isPreparing() || isPaused()) {
			stop();
		}

		try {
			// When focus is refused, the previous player has already been released and
			// mPlaybackItem stays unchanged.
			if (!requestAudioFocus()) {
				return;
			}

			mPlaybackItem = playbackItem;

			mPlayer = new MediaPlayer();

			// Locks are taken after mPlaybackItem is set, because whether a wifi lock is needed
			// depends on the new item.
			setPlayerLocks();

			registerAudioNoisy();

			// A stored view is reattached only once the state is PLAYING or PREPARING. Here the
			// state is still STOPPED, so the display is attached later, if at all.
			if (mSurfaceView != null) {
				try {
					setSurfaceView(mSurfaceView);
				} catch (Exception e) {
					// Ignore invalid surface
				}
			}

			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnPreparedListener(MediaPlayerService.this);
			mPlayer.setOnErrorListener(MediaPlayerService.this);

			Uri mediaUri = mPlaybackItem.getUri();

			if (mPlaybackItem.isLocalFile()) {
				File f = new File(mediaUri.getPath());
				// The player is given the file descriptor, and the stream is closed once
				// setDataSource returns or throws.
				FileInputStream fis = new FileInputStream(f);
				try {
					mPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			}
			else {
				mPlayer.setDataSource(MediaPlayerService.this, mediaUri);
			}

			// Returns at once. Playback continues in onPrepared, or in onError if preparing fails.
			mPlayer.prepareAsync();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// On completion, the player is released first. Then, in priority order, an
					// end-of-track sleep timer ends playback, repeat replays the same item from 0,
					// or continuous playback moves to the next item as a non-user action.
					stop();

					if (getSleepSetting() == 7) {
						setSleepSetting(0);
					}
					else if (getRepeatOn()) {
						play(mPlaybackItem, 0);
					}
					else if (readBooleanPreference("libsynContinuousPlayback")) {
						doPlaythrough(readBooleanPreference("libsynPlayTopToBottom"), false);
					}
				}
			});

			// On API 26 and later this is a foreground start, so the notification update below, or
			// startService(), must put the service in the foreground.
			startSelf();
			mState = PREPARING;
			// When the notification update returns false, a plain start and a bare foreground
			// notification follow.
			if (!mNotificationHelper.updatePlaybackNotification(ACTION_STOP, mPlaybackItem, mAddSnooze)) {
				startService();
			}
			mAddSnooze = false;

			// Only audio items keep a visible notification. For video the notification is removed.
			if (mNotificationHelper != null) {
				if (mPlaybackItem != null && mPlaybackItem.isAudio()) {
					mNotificationHelper.showNotification();
				}
				else {
					mNotificationHelper.removeNotification();
				}
			}
		}

		catch (Exception e) {
			// A failure anywhere in setup is reported like a player error, with codes 0 and 0,
			// after stop() releases whatever was created.
			onError(null, 0, 0);
		}
	}

	private void setPlayerLocks() {
		// The partial wake lock belongs to the MediaPlayer and is released with it. Only the wifi
		// lock needs manual release in clearPlayerLocks.
		mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

		// Set wifi lock if necessary
		if (mPlaybackItem != null && !mPlaybackItem.isLocalFile()) {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A wifi lock is taken only for streamed items and is released on stop.
			mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");
			mWifiLock.acquire();
		}
	}

	private void clearPlayerLocks() {
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is PLAYING before the start-position seek, so seekTo can act and then mark it
		// PREPARING until the seek completes.
		mState = PLAYING;
		sendNowPlayingBroadcast();

		int duration = mp.getDuration() / 1000;
		// The duration is given in seconds. The override is cleared afterwards so a later prepare
		// of this item uses the item's own start position.
		int startPos = mPlaybackItem.getStartPos(mStartPositionOverride, duration);
		mStartPositionOverride = -1;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Playback speed control exists only on API 23 and later. Older devices always play at
			// 1x.
			mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(getSpeed().getSpeedRate()));
		}

		mPlaybackItem.playbackStarted(MediaPlayerService.this);
		setVideoSize();

		// A saved position is reached by seeking first, and seekTo starts the player when the seek
		// completes. Otherwise the player starts from the beginning at once.
		if (startPos > 0) {
			seekTo(startPos, true);
		}
		else {
			mp.start();
		}
	}

	/**
	 * Applies the currently saved speed to a live player. With no player, the saved speed is
	 * picked up in the next onPrepared().
	 */
	public void updateSpeed() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPlayer != null) {
			mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(getSpeed().getSpeedRate()));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initNotificationHelper();

		// Restore the saved sleep setting
		mSleepSetting = getSleepSetting();

		IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.SKIP_CHANGED");
		// Only senders holding the permission reach this receiver. It is unregistered in
		// onDestroy.
		registerReceiver(mOnSkipChanged, filter, "com.workforce180.android.talentmagnet.PRIVATE", null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mOnSkipChanged);

		// Stop runs before the helper is cleaned up, because stopOrPause still updates the
		// notification through it.
		stop();

		if (mNotificationHelper != null) {
			mNotificationHelper.removeNotification();
			mNotificationHelper.cleanup();
			mNotificationHelper = null;
		}

		stopSleepTimer();
		// Clears the item and broadcasts that nothing is playing.
		removeNowPlaying();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		stop();

		Bundle params = new Bundle();
		params.putString("title", "Playback Error");
		params.putString("message", "Error playing \"" + (mPlaybackItem != null ? mPlaybackItem.getText() : "Unknown") +
										"\" [ERR" + what + " " + extra + "]");

		LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
		libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", params);

		return true;
	}

	private void startSelf() {
		Intent i = new Intent(this, MediaPlayerService.class);
		// startForegroundService obliges the service to call startForeground soon after, which the
		// notification path or startService() provides.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			//noinspection ObsoleteSdkInt
			startForegroundService(i);
		}
		else {
			startService(i);
		}
		mStartedSelf = true;
	}

	private void startService() {
		Intent i = new Intent(this, MediaPlayerService.class);

		// Below API 26, startSelf used a plain start, so no foreground notification is required
		// and nothing is done here.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			//noinspection ObsoleteSdkInt
			startService(i);
			// startSelf() was a foreground start, which must be answered by startForeground
			startForeground(R.integer.libsyn_playback_notification_id,
					new Notification.Builder(this, "tv.wizzard.android.podcastapp.service3")
							.setSmallIcon(R.drawable.ic_icon_audio)
							.setContentTitle(mPlaybackItem.getTitle())
							.setContentText(mPlaybackItem.getText())
							.build());
		}
	}

	// Begin listening for audio focus changes
	private boolean requestAudioFocus() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			AudioAttributes playbackAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();

			// Asks for long-term focus for media speech. With delayed gain disabled, the result is
			// either granted or failed.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(playbackAttributes)
					.setAcceptsDelayedFocusGain(false)
					.setOnAudioFocusChangeListener(this)
					.build();

			// Only a granted result lets play() continue. Any other result returns false.
			int res = audioManager.requestAudioFocus(focusRequest);
			synchronized(focusLock) {
				if(res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					playbackNowAuthorized = false;
				} else if(res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
					playbackNowAuthorized = true;
					return true;
				}
			}
		} else {
			// Pre-API-26 path. It registers this service as the focus listener for the music
			// stream.
			int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				return true;
			}
		}

		return false;
	}

	// Handle audio focus change
	@Override
	public void onAudioFocusChange(int focusChange) {
		try
		{
			switch (focusChange)
			{
				case AudioManager.AUDIOFOCUS_GAIN:
					if (mPlayer != null)
						mPlayer.setVolume(1.0f, 1.0f);

					// Resumes through play(), which continues the paused player when it still
					// holds this item.
					if (mResumeOnFocusGain && mPlaybackItem != null)   // Resume playback only if paused for focus loss
						play(mPlaybackItem);

					Log.i(TAG, "Audio focus gained");
					break;

				case AudioManager.AUDIOFOCUS_LOSS:
					// If we have lost focus for an indeterminate amount of time, pause
					// and stop if still paused after 30 seconds
					if (!empty(mPlayer) && mPlayer.isPlaying() ) {
						pause();

						synchronized (focusLock) {
							mResumeOnFocusGain = true;
						}

						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (isPaused()) {
									stop();

									synchronized (focusLock) {
										mResumeOnFocusGain = false;
									}
								}
							}
						}, 30 * 1000);
					}
					else {
						stop();

						synchronized (focusLock) {
							mResumeOnFocusGain = false;
						}
					}

					break;

				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// If we lost focus temporarily, pause
					if (!empty(mPlayer) && mPlayer.isPlaying() ) {
						pause();

						synchronized (focusLock) {
							mResumeOnFocusGain = true;
						}
					}
					else {
						stop();

						synchronized (focusLock) {
							mResumeOnFocusGain = false;
						}
					}
					Log.i(TAG, "Audio focus lost");

					break;

				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// If we temporarily lost focus but expect to get it back shortly, lower the volume
					mPlayer.setVolume(0.5f, 0.5f);
					synchronized (focusLock) {
						mResumeOnFocusGain = false;
					}
					break;
			}
		}
		catch (Exception e) {
			// Ignore errors
		}
	}

	// Stop playback when the audio output becomes noisy (e.g. headphones unplugged)
	private void registerAudioNoisy() {
		// Registered at most once per player, and unregistered in stopOrPause on stop.
		if (mAudioNoisyReceiver == null) {
			mAudioNoisyReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					// Output turning noisy, such as headphones being unplugged, stops playback
					// fully instead of pausing.
					if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
						stop();
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			registerReceiver(mAudioNoisyReceiver, intentFilter);
		}
	}

	private void unregisterAudioNoisy() {
		if (mAudioNoisyReceiver != null) {
			unregisterReceiver(mAudioNoisyReceiver);
			mAudioNoisyReceiver = null;
		}
	}

	///////////////////////////////////////////////////////////////////////////


	private void sendPlaythoughBroadcast(long itemId) {
		// Ids of zero or less are not broadcast.
		if (itemId > 0) {
			Bundle params = new Bundle();
			params.putLong("playthroughItemId", itemId);

			LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
			libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.PLAYTHROUGH", params);
		}
	}

	private void removeNowPlaying() {
		// Clearing the item first makes the following broadcast report no playback.
		mPlaybackItem = null;
		sendNowPlayingBroadcast();
	}

	private void sendNowPlayingBroadcast() {
		Bundle params = new Bundle();

		// Only primary items report audio or video. Anything else, including no item, reports none,
		// both in the preference and in the broadcast.
		if (mPlaybackItem != null && mPlaybackItem.getType() == PlaybackItem.TYPE_PRIMARY) {
			if (mPlaybackItem.isAudio()) {
				saveStringPreference("audio", "nowPlayingFileClass");
				params.putString("fileClass", "audio");
			}
			else {
				saveStringPreference("video", "nowPlayingFileClass");
				params.putString("fileClass", "video");
			}
		}
		else {
			saveStringPreference("none", "nowPlayingFileClass");
			params.putString("fileClass", "none");
		}

		LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
		libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.NOW_PLAYING", params);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}
}
