/*
 * Builds the Android 5.0+ media-style playback notification and keeps a MediaSessionCompat in step
 * with it. The constructor creates the session and a controller on its token. Notification buttons
 * reach handleAction, which calls the controller's transport controls, and the session callback
 * then forwards each command to the shared PlayerNotificationCallbacks. buildNotification sets
 * title, text, buttons and session metadata. When an image url is given, it also parks its builder
 * in mNotificationBuilder and starts the base class's asynchronous image load.
 * updateNotificationBitmap uses that parked builder once, so downloaded artwork only patches the
 * most recent build, and cleanup releases the session.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class PlayerNotification21Helper extends PlayerNotificationHelper {

    private static final String TAG = "PlayerNotification21Helper";
    private MediaSessionCompat mSession;
    private MediaControllerCompat mController;
    /**
     * Builder from the latest build that is still waiting for artwork. It is set only when that
     * build had an image url, and updateNotificationBitmap clears it whatever the load result.
     */
    private Notification.Builder mNotificationBuilder;
    /**
     * Title and text of the latest build, reused when session metadata is rebuilt with late
     * artwork. Metadata is only set while mText is non-null.
     */
    private String mTitle;
    private String mText;
    /**
     * Artwork downloaded for mImageUrl. It is null until a load succeeds, and again after the url
     * changes or the notification is cancelled; while null, builds show the launcher icon.
     */
    private Bitmap mBitmap;
    private String mImageUrl;

    public PlayerNotification21Helper(MediaPlayerService service,
                                      PlayerNotificationCallbacks callback) {
        super(service, callback);

        mSession = new MediaSessionCompat(mService.getApplicationContext(), "simple player session");

        try {
            // The controller uses the session's own token, so transport calls made in handleAction
            // loop back into the session callback set below.
            mController = new MediaControllerCompat(mService.getApplicationContext(), mSession.getSessionToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This callback receives media buttons, other controllers and handleAction alike. Pause is
        // mapped to stop on the player callbacks.
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                super.onPause();

                Log.i(TAG, "onPause");
                mCallback.stop();
            }

            @Override
            public void onPlay() {
                super.onPlay();

                Log.e("MediaPlayerService", "onPlay");
                mCallback.play();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                Log.e("MediaPlayerService", "onSkipToNext");
                mCallback.skipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();

                mCallback.skipToPrevious();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);

                mCallback.seekTo(pos);
            }
        });

        // Lets the session receive hardware media buttons and transport commands.
        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );

        mSession.setActive(true);

        // media playback state
        mSession.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setActions(
                                PlaybackStateCompat.ACTION_PLAY |
                                        PlaybackStateCompat.ACTION_PAUSE |
                                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        )
                        .build()
        );
    }

    @Override
    protected Notification buildNotification(PendingIntent pendingIntent, final String action,
                                             long itemId, final String title, final String text, String imageUrl, boolean canBeSnoozed) {

        mText = text;
        mTitle = title;
        // The cached artwork belongs to the earlier image url; another episode's image starts over
        // from the launcher icon.
        if (!TextUtils.equals(imageUrl, mImageUrl)) {
            mImageUrl = imageUrl;
            mBitmap = null;
        }

        // Tying the style to the session token lets the system media controls show this session's
        // metadata and artwork.
        Notification.MediaStyle notificationStyle = new Notification.MediaStyle()
                .setMediaSession((MediaSession.Token) mSession.getSessionToken().getToken());
        Notification.Builder builder = null;

        // From Android O a notification must name a channel, and it is only shown if a channel
        // with this id exists.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mService);
        } else {
            builder = new Notification.Builder(mService, "tv.wizzard.android.podcastapp.service3");
        }

        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_icon_audio)
                .setContentTitle(title)
                .setStyle(notificationStyle)
                .setContentText(text);

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // The action names the button the notification will offer, not the current state: PLAY
        // produces a Play button, meaning playback is paused, so the notification may be swiped
        // away. STOP produces a Pause button while playing, so the notification stays ongoing.
        if (action.equalsIgnoreCase("tv.wizzard.podcastapp.PLAY")) {
            builder.setOngoing(false);
        } else if (action.equalsIgnoreCase("tv.wizzard.podcastapp.STOP")) {
            builder.setOngoing(true);
        }

        // Both skip buttons are built only for STOP, so they are either both null or both present.
        Notification.Action nextAction = generateNextAction(action);
        Notification.Action prevAction = generatePrevAction(action);

        // The compact view shows back, play/pause and forward at indices 0 to 2, or only the
        // play/pause button at index 0. Snooze is added afterwards, so it never appears in the
        // compact view.
        if (nextAction != null && prevAction != null) {
            builder.addAction(prevAction);
            builder.addAction( generateAction(action) );
            builder.addAction(nextAction);

            notificationStyle.setShowActionsInCompactView(0, 1, 2);
        } else {
            builder.addAction(generateAction(action));
            notificationStyle.setShowActionsInCompactView(0);
        }

        // Offer a snooze action when the current item can be snoozed
        if (canBeSnoozed) {
            builder.addAction(generateSnoozeAction());
        }

        Bitmap bitmap = null;

        // Reset first, so that a build with no image leaves no builder for an older pending load
        // to patch.
        mNotificationBuilder = null;

        if (!Utils.empty(imageUrl)) {
            // Parked before loadBitmap so that the load's result finds this builder.
            mNotificationBuilder = builder;
            loadBitmap(imageUrl);
        }

        if (mText != null) {

            // Cached artwork survives only while the url is unchanged. Otherwise the launcher icon
            // stands in until the download arrives.
            if (mBitmap != null) {
                builder.setLargeIcon(mBitmap);
                bitmap = mBitmap;
            } else {
                Resources r = LibsynApp.getContext().getResources();
                Bitmap bm = BitmapFactory.decodeResource(r, R.drawable.ic_launcher);

                builder.setLargeIcon(bm);
                bitmap = bm;
            }

            // The item text becomes the session title and subtitle, while the notification title
            // becomes the album and display title.
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, mText)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mText)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mTitle)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                    .build();

            mSession.setMetadata(metadata);
        }



        return builder.build();
    }

    @Override
    protected void notificationCancelled() {

        // Clear the cached bitmap so it gets set again when it's shown again
        mBitmap = null;
    }

    @Override
    protected void notificationShown() {
    }

    /**
     * Each action is routed through the controller so that the session callback performs it. For
     * example, SEEKAHEAD with a progress of 60000 and an ahead interval of 30000 seeks to 90000.
     * The NEXT, PREV and SEEK strings use the podcastap prefix, matching the intents built below,
     * and unknown actions are ignored.
     */
    @Override
    protected void handleAction(String action) {

        if (action.equalsIgnoreCase("tv.wizzard.podcastapp.STOP")) {
            mController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase("tv.wizzard.podcastapp.PLAY")) {
            mController.getTransportControls().play();
        } else if (action.equalsIgnoreCase("tv.wizzard.podcastap.NEXT")) {
            mController.getTransportControls().skipToNext();
        } else if (action.equalsIgnoreCase("tv.wizzard.podcastap.PREV")) {
            mController.getTransportControls().skipToPrevious();
        } else if (action.equalsIgnoreCase("tv.wizzard.podcastap.SEEKAHEAD")) {
            mController.getTransportControls().seekTo(mService.getProgress() + SkipManager.get().getAheadInterval());
        } else if (action.equalsIgnoreCase("tv.wizzard.podcastap.SEEKBACK")) {
            mController.getTransportControls().seekTo(mService.getProgress() - SkipManager.get().getBackInterval());
        }
    }

    @Override
    protected Notification updateNotificationBitmap(Bitmap bitmap) {

        Notification notification = null;

        if (!Utils.empty(mNotificationBuilder)) {

            if (bitmap != null) {
                // Caching the bitmap lets the next build for the same url show the artwork without
                // waiting for another load.
                mBitmap = bitmap;
                mNotificationBuilder.setLargeIcon(bitmap);
                notification = mNotificationBuilder.build();

                if (mText != null) {
                    MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                            .putString(MediaMetadata.METADATA_KEY_TITLE, mText)
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mText)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mTitle)
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mTitle)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                            .build();

                    mSession.setMetadata(metadata);
                }
            }

            mNotificationBuilder = null;
        }

        return notification;
    }

    @Override
    protected void cleanup() {
        // The callback is detached before release so no further transport commands reach the
        // player.
        mSession.setCallback(null);
        mSession.release();
    }

    /**
     * Request code 2 keeps this PendingIntent apart from the Pause button's. Both carry the STOP
     * action, and extras are ignored when the system matches intents, so with a shared code one
     * would reuse the other's extras.
     */
    private Notification.Action generateSnoozeAction(){
        Intent myIntent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        myIntent.setAction("tv.wizzard.podcastapp.STOP");
        myIntent.putExtra("libsyn_snooze_invoked", true);
        PendingIntent snoozeIntent = PendingIntent.getService(LibsynApp.getContext(), 2, myIntent, 0);

        return new Notification.Action.Builder(R.drawable.ic_alarm_snooze, "Snooze", snoozeIntent).build();
    }

    /**
     * Returns the Play or Pause button, or null for any other action. With flags 0, an existing
     * matching PendingIntent is returned unchanged; intents that differ by action stay distinct
     * even though they share request code 1.
     */
    private Notification.Action generateAction( String action ) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);

        if ( action.equalsIgnoreCase("tv.wizzard.podcastapp.PLAY") ) {
            return new Notification.Action.Builder(R.drawable.ic_media_play, "Play", pendingIntent).build();
        } else if(action.equalsIgnoreCase("tv.wizzard.podcastapp.STOP")) {
            return new Notification.Action.Builder(R.drawable.ic_media_pause, "Pause", pendingIntent).build();
        }

        return null;
    }

    /**
     * Forward-skip button that sends SEEKAHEAD. It is offered only for STOP, and its icon comes
     * from SkipManager.
     */
    private Notification.Action generateNextAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction("tv.wizzard.podcastap.SEEKAHEAD");
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);

        if(action.equalsIgnoreCase("tv.wizzard.podcastapp.STOP")) {
            return new Notification.Action.Builder(SkipManager.get().getAheadImageResource(), "Next", pendingIntent).build();
        }

        return null;
    }

    /**
     * Back-skip button that sends SEEKBACK. It is offered only for STOP, and its icon comes from
     * SkipManager.
     */
    private Notification.Action generatePrevAction(String action) {
        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        intent.setAction("tv.wizzard.podcastap.SEEKBACK");
        PendingIntent pendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, intent, 0);

        if(action.equalsIgnoreCase("tv.wizzard.podcastapp.STOP")) {
            return new Notification.Action.Builder(SkipManager.get().getBackImageResource(), "Previous", pendingIntent).build();
        }

        return null;
    }
}
