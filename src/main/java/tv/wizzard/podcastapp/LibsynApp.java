package tv.wizzard.podcastapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.facebook.FacebookSdk;

/**
 * Holds the application context for code that has no other context at hand, a few process-wide
 * flags, and the start-up work: the Facebook SDK (SNSManager reads its application context) and
 * the notification channels.
 */
public class LibsynApp extends Application {
    private static final String TAG = "LibsynApp";

    // Must match the channel id PlayerNotification21Helper builds its notifications with.
    private static final String PLAYBACK_CHANNEL_ID = "tv.wizzard.android.podcastapp.service3";
    // Channels of the alarm clock's and the push alerts' notifications.
    public static final String ALARM_CHANNEL_ID = "tv.wizzard.android.podcastapp.alarm";
    public static final String ALERTS_CHANNEL_ID = "tv.wizzard.android.podcastapp.alerts";

    private static Context sContext;
    private static boolean sScreenshotting = false;
    // True until the first list restores the last played view, so that happens once per process.
    private static boolean sNewBoot = true;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(sContext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(PLAYBACK_CHANNEL_ID,
                    "Playback", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(new NotificationChannel(ALARM_CHANNEL_ID,
                    "Alarm Clock", NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel(ALERTS_CHANNEL_ID,
                    "Alerts", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isScreenshotting() {
        return sScreenshotting;
    }

    public static void setScreenshotting(boolean screenshotting) {
        sScreenshotting = screenshotting;
    }

    public static boolean isNewBoot() {
        return sNewBoot;
    }

    public static void setNewBoot(boolean newBoot) {
        sNewBoot = newBoot;
    }

    /**
     * Amazon Device Messaging exists only on Amazon devices, where its class is on the class path.
     */
    public static boolean isADMAvailable() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
