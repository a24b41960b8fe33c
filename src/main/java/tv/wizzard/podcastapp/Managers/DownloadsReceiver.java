package tv.wizzard.podcastapp.Managers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the system download service's completion and notification click broadcasts to
 * DownloadsManager, which ignores ids it did not start.
 */
public class DownloadsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadsManager.get().downloadCompleted(id);
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            // The service may group several downloads under one click; the first one opens its list.
            if (ids != null && ids.length > 0) {
                DownloadsManager.get().downloadNotificationClicked(ids[0]);
            }
        }
    }
}
