package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.AlertDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Process-wide access point for push notification (alert) records.
 */
public class AlertsManager {
    private static final String TAG = "AlertsManager";
    private static AlertsManager sAlertsManager;

    private AlertDatabase mAlertDatabase = new AlertDatabase();

    public static AlertsManager get() {
        if (sAlertsManager == null)
            sAlertsManager = new AlertsManager();
        return sAlertsManager;
    }

    private AlertsManager() {
    }

    /**
     * Returns the alert with this notification id, or null if there is none.
     */
    public Alert getAlert(long alertId) {
        AlertDatabase.AlertsCursor cursor = mAlertDatabase.queryAlert(alertId, PodcastAppDatabaseHelper.get());
        Alert alert = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
            alert = cursor.getAlerts();
        cursor.close();
        return alert;
    }

    public long updateAlert(Alert alert) {
        return mAlertDatabase.updateAlert(alert, PodcastAppDatabaseHelper.get());
    }

    /**
     * The alerts of one destination, newest first.
     */
    public AlertDatabase.AlertsCursor queryAlerts(long destId) {
        return mAlertDatabase.queryAlerts(destId, PodcastAppDatabaseHelper.get());
    }
}
