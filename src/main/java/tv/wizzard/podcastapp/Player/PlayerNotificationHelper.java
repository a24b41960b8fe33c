/*
 * Drives the playback notification: it turns a PlaybackItem into a notification through the
 * subclass, posts it under one fixed id, and moves the service into or out of the foreground.
 * Artwork is fetched asynchronously with Glide, and each result is passed through
 * updateNotificationBitmap and posted again. The last notification and a hidden flag are shared
 * state. hideNotification cancels the notification but keeps it, so later updates are built but
 * not posted until showNotification, while removeNotification discards it.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;

public abstract class PlayerNotificationHelper {

    /**
     * Player operations that the subclass's media session forwards to; pause arrives as stop.
     */
    public interface PlayerNotificationCallbacks {
        void stop();
        void play();
        void skipToNext();
        void skipToPrevious();
        void seekTo(long pos);
    }

    private static final String TAG = "PlayerNotificationHelper";
    protected final PlayerNotificationCallbacks mCallback;
    protected MediaPlayerService mService;
    /**
     * Latest built notification, also refreshed while hidden, so showNotification posts the newest
     * one. removeNotification clears it.
     */
    private Notification mNotification;
    /**
     * Current image load target, cleared before each new load so that an earlier url's result is
     * not delivered.
     */
    private SimpleTarget<Bitmap> mSimpleTarget;
    private Boolean mNotificationHidden = false;

    public PlayerNotificationHelper(MediaPlayerService service, PlayerNotificationCallbacks callback) {
        mCallback = callback;
        mService = service;
    }

    /**
     * Returns true only when the service was put into the foreground. Any exception is logged
     * and reported as false.
     */
    public boolean updatePlaybackNotification(final String action, final PlaybackItem item, boolean canBeSnoozed) {

	    boolean returnValue = false;
        if (item == null) {
            return returnValue;
        }

        try {
            long itemId = item.getAssociatedItemId();
            String title = item.getTitle();
            String text = item.getText();
            String imageUrl = item.getStringImageUrl();

            // An item id of 0 means there is nothing to show, so any existing notification is
            // removed.
            if (itemId == 0) {
                removeNotification();
                return returnValue;
            }

            PendingIntent contentIntent;
            ListDescriptor descriptor = item.getListDescriptor();
            // Tapping the notification opens the item within its list; without a back stack there
            // is nothing to open, so the notification is removed.
            TaskStackBuilder stackBuilder = RestoreViewManager.get().buildBackStackFromList(descriptor, itemId);

            if (stackBuilder == null) {
                removeNotification();
                return returnValue;
            }

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
            // this item's.
            contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotification = buildNotification(contentIntent, action, itemId, title, text, imageUrl, canBeSnoozed);

            // Only show notification if not already hidden
            if (!mNotificationHidden && mNotification != null) {
                NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
                // Every post uses the same id, so it replaces the previous notification. When
                // neither playing nor preparing, stopForeground(false) leaves the foreground but
                // keeps the notification shown, so it can be dismissed.
                notificationManager.notify(R.integer.libsyn_playback_notification_id, mNotification);

                // Set as foreground so the notification stays active
                if (mService.isPlaying() || mService.isPreparing()) {
	                mService.startForeground(R.integer.libsyn_playback_notification_id, mNotification);
	                returnValue = true;
                } else
	                mService.stopForeground(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Playback notification failed", e);
        }

        return returnValue;
    }

    /**
     * Uses a 100 by 100 target. On success the subclass rebuilds the notification, which is posted
     * unless hidden; on failure the subclass only drops its pending builder.
     */
    protected void loadBitmap(String imageUrl) {
        if (mSimpleTarget != null) {
            // Cancels any load still running for an earlier image.
            Glide.clear(mSimpleTarget);
        }

        mSimpleTarget = new SimpleTarget<Bitmap>(100, 100) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                mNotification = updateNotificationBitmap(bitmap);

                // Only show notification if not already hidden
                if (!mNotificationHidden && mNotification != null) {
                    NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.notify(R.integer.libsyn_playback_notification_id, mNotification);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                updateNotificationBitmap(null);
            }
        };

        Glide.with(LibsynApp.getContext())
                .load(imageUrl)
                .asBitmap()
                .into(mSimpleTarget);
    }

    protected abstract Notification buildNotification(PendingIntent pendingIntent, String action,
                                                      long itemId, String title, String text,
                                                      String imageUrl, boolean canBeSnoozed);

    protected abstract void notificationCancelled();

    protected abstract void notificationShown();

    protected abstract void handleAction(String action);

    protected abstract Notification updateNotificationBitmap(Bitmap bitmap);

    protected abstract void cleanup();

    /**
     * Unlike hideNotification, this drops mNotification, so showNotification does nothing until
     * the next update.
     */
    public void removeNotification() {
        mService.stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.integer.libsyn_playback_notification_id);
        mNotification = null;

        notificationCancelled();
    }

    /**
     * Keeps mNotification. The hidden flag stops both updatePlaybackNotification and late artwork
     * from posting until showNotification.
     */
    public void hideNotification() {
        mService.stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.integer.libsyn_playback_notification_id);
        mNotificationHidden = true;

        notificationCancelled();
    }

    /**
     * Posts the latest notification again and restores foreground state the same way an update
     * does. It does nothing after removeNotification.
     */
    public void showNotification() {
        if (mNotification != null) {
            NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(R.integer.libsyn_playback_notification_id, mNotification);
            mNotificationHidden = false;

            // Set as foreground so the notification stays active
            if (mService.isPlaying() || mService.isPreparing())
                mService.startForeground(R.integer.libsyn_playback_notification_id, mNotification);
            else
                mService.stopForeground(false);

            notificationShown();
        }
    }
}
