/*
 * Turns an Alert into a system notification whose tap target depends on what the alert carries: a
 * specific item, a web URL, or the app's alerts page. The item and URL cases build a
 * TaskStackBuilder, so pressing back from the opened screen walks through parent activities. The
 * plain case is a single MainActivity intent carrying an AlertsDescriptor. launchToItemId and
 * launchToUrl reuse the same stacks to open those screens at once, without a notification. Every
 * path ends in sendNotification, which posts under one fixed id.
 */
package tv.wizzard.podcastapp.Network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;

public class AlertNotificationHelper {

    /**
     * An item id other than -1 wins over a URL, and a URL is used only when non-empty. The show
     * looked up by the alert's destination id supplies the notification title in all three cases.
     */
    public void createNotification(Alert alert) {
        Show show = ShowManager.get().getShow(alert.getDestId());
        if (alert.getItemId() != -1) {
            createNotification(alert.getItemId(), show.getTitle(), alert.getTitle());
        } else if (!Utils.empty(alert.getUrl())) {
            createNotification(alert.getUrl(), show.getTitle(), alert.getTitle());
        } else {
            createNotification(show.getTitle(), alert.getTitle());
        }
    }

    public void createNotification(long itemId, String showTitle, String alertTitle) {
        // The back stack for the item comes from RestoreViewManager, so the screens behind the
        // item are decided there.
        TaskStackBuilder stackBuilder = RestoreViewManager.get().buildBackStackForAlerts(itemId);

        // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing pending intent is
        // reused and has its extras replaced, rather than a new one being added.
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        sendNotification(pendingIntent, showTitle, alertTitle);
    }

    public void createNotification(String url, String showTitle, String alertTitle) {
        TaskStackBuilder stackBuilder = createUrlIntentStack(url);

        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        sendNotification(pendingIntent, showTitle, alertTitle);
    }

    /**
     * Starts the same item stack the notification would open, immediately and without a
     * notification.
     */
    public void launchToItemId(long itemId) {
        TaskStackBuilder stackBuilder = RestoreViewManager.get().buildBackStackForAlerts(itemId);
        stackBuilder.startActivities();
    }

    public void launchToUrl(String url) {
        TaskStackBuilder stackBuilder = createUrlIntentStack(url);
        stackBuilder.startActivities();
    }

    /**
     * The stack holds the declared parent activities of ItemDetailActivity, followed by
     * WebViewActivity with the URL as its data. The root intent at index 0 also receives an
     * AlertsDescriptor as pageDescriptor, so the bottom screen of the stack is given the alerts
     * page. The order matters: editIntentAt(0) must run after the intents are added.
     */
    private TaskStackBuilder createUrlIntentStack(String url) {
        Intent contentIntent = new Intent(LibsynApp.getContext(), WebViewActivity.class);
        contentIntent.setData(Uri.parse(url));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(LibsynApp.getContext());
        stackBuilder.addParentStack(ItemDetailActivity.class);
        stackBuilder.addNextIntent(contentIntent);
        stackBuilder.editIntentAt(0).putExtra("pageDescriptor", new AlertsDescriptor());

        return stackBuilder;
    }

    /**
     * No back stack is built here: tapping opens MainActivity directly, and the descriptor is
     * passed in the extras bundle.
     */
    public void createNotification(String showTitle, String alertTitle) {
        Intent contentIntent = new Intent(LibsynApp.getContext(), MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("pageDescriptor", new AlertsDescriptor());
        contentIntent.putExtras(bundle);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        LibsynApp.getContext(),
                        0,
                        contentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        sendNotification(pendingIntent, showTitle, alertTitle);
    }

    /**
     * Posts on the alerts channel, with the show title as the heading and the alert title as the
     * body text.
     */
    private void sendNotification(PendingIntent pendingIntent, String showTitle, String alertTitle) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(LibsynApp.getContext(), LibsynApp.ALERTS_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_icon_inbox_filled)
                        .setContentTitle(showTitle)
                        .setContentText(alertTitle)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) LibsynApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // All alerts share this one id, so a new alert replaces the one already shown rather than
        // adding another.
        notificationManager.notify(R.integer.libsyn_message_notification_id, builder.build());
    }
}
