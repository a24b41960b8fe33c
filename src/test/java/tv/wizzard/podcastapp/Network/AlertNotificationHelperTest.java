/*
 * Checks where the notification built for a stored alert leads, using Robolectric's shadows. The
 * opens helper builds the notification for one alert and reads back the first notification the
 * shadow NotificationManager holds. It checks that notification's title and returns the intents
 * saved in its content PendingIntent. The single test calls refresh(1001) before any opens call,
 * because opens looks each alert up in AlertsManager. It then expects the episode screen, a web
 * page and the alerts page for alerts 3001, 3002 and 3003.
 */
package tv.wizzard.podcastapp.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Views.AccountTestCase;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;

/** The notification of an alert opens its episode, its URL, or the alerts page. */
public class AlertNotificationHelperTest extends AccountTestCase {
    /** The intents the notification of this alert starts, in stack order. */
    private static Intent[] opens(long alertId) {
        new AlertNotificationHelper().createNotification(AlertsManager.get().getAlert(alertId));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Morning Signal", n.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntents returns the whole array behind the PendingIntent, so callers treat index
        // 0 as the bottom of the back stack and the last element as the screen shown.
        return shadowOf(n.contentIntent).getSavedIntents();
    }

    @Test
    public void notificationOpensEpisodeUrlOrAlertsPage() throws Exception {
        refresh(1001);

        // Alert 3001 names episode 100101, so the stack starts at MainActivity on the alerts page
        // and ends at ItemPagerActivity for that element id.
        Intent[] episode = opens(3001);
        assertEquals(MainActivity.class.getName(), episode[0].getComponent().getClassName());
        assertTrue(episode[0].getParcelableExtra("pageDescriptor") instanceof AlertsDescriptor);
        Intent detail = episode[episode.length - 1];
        assertEquals(ItemPagerActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(100101L, detail.getSerializableExtra("tv.wizzard.podcastapp.list_element_id"));

        // Alert 3002 carries a page address, so the last intent is WebViewActivity with that
        // address as its data.
        Intent[] url = opens(3002);
        Intent web = url[url.length - 1];
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/pages/listener-guide", web.getDataString());

        // Alert 3003 has neither an episode nor an address, so the stack holds a single
        // MainActivity intent showing the alerts page.
        Intent[] page = opens(3003);
        assertEquals(1, page.length);
        assertEquals(MainActivity.class.getName(), page[0].getComponent().getClassName());
        assertTrue(page[0].getParcelableExtra("pageDescriptor") instanceof AlertsDescriptor);
    }
}
