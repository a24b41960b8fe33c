/*
 * Tests push registration and show topic subscriptions in the catalog build, driven by starting
 * MainActivity after a refresh that turns push on. The device's registration token leads to an
 * endpoint ARN stored in a preference. A later start reuses it, and when only the preference is
 * cleared, registration recovers the same ARN. Installing or uninstalling a show sets or clears
 * its subscription ARN and sends two show-updated broadcasts. With a token present, an alert from
 * an alerts refresh is stored but not posted as a local notification.
 */
package tv.wizzard.podcastapp.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AccountTestCase;

/** Catalog build (default). Push registration through SNSManager as MainActivity starts it, against the SNS and transport stand-ins. */
public class SNSManagerCatalogBuildTest extends AccountTestCase {
    /**
     * Preference key read for the endpoint ARN; clearing it makes registration find the endpoint
     * again.
     */
    static final String ENDPOINT_PREF = "LibsynSNSEndpointArn";

    static void start() throws Exception {
        // setup runs the activity through create, start and resume, and idling then runs the
        // main-thread work it posted.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    static String endpoint() {
        return Utils.readStringPreference(ENDPOINT_PREF);
    }

    /**
     * Counts DB_SHOW_UPDATED broadcasts for this destId since the last clearBroadcastIntents; a
     * broadcast without a destId extra reads as -1 and is not counted.
     */
    static int showUpdated(long destId) {
        int n = 0;
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if ("tv.wizzard.podcastapp.DB_SHOW_UPDATED".equals(i.getAction()) && i.getLongExtra("destId", -1) == destId) n++;
        return n;
    }

    @Test
    public void startRegistersTheDeviceOnceAndFindsItAgain() throws Exception {
        refresh(-1);                                   // the catalog has push enabled
        start();
        String token = SNSManager.getRegistrationToken();
        assertTrue(token, token.startsWith("gcm-"));
        waitFor(() -> !Utils.empty(endpoint()));
        String arn = endpoint();
        assertTrue(arn, arn.startsWith("arn:aws:sns:us-east-1:000000000000:endpoint/GCM/com.example.android.podcastapp/"));

        start();                                       // next start: same token, the stored endpoint is used
        // Here nothing is expected to change, so there is no condition to wait for; a short sleep
        // lets background registration work finish before the looper runs.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(token, SNSManager.getRegistrationToken());
        assertEquals(arn, endpoint());

        // The endpoint is emptied by saving an empty string, so the waitFor below passes only once
        // registration writes it back.
        Utils.saveStringPreference("", ENDPOINT_PREF); // endpoint lost, token kept: SNS names the existing one
        start();
        waitFor(() -> !Utils.empty(endpoint()));
        assertEquals(arn, endpoint());
    }

    @Test
    public void addedShowIsSubscribedToItsTopicAndRemovedShowUnsubscribed() throws Exception {
        refresh(-1);
        start();
        waitFor(() -> !Utils.empty(endpoint()));
        refresh(1001);
        Show show = ShowManager.get().getShow(1001);
        // The subscription topic is named from this show id, which is why the ARN below contains
        // mobilepush_2001.
        show.setShowId(2001);                          // as the catalog's search result gives it
        ShowManager.get().updateShow(show);
        // Clearing first makes showUpdated count only the broadcasts caused by installShow.
        shadowOf(app()).clearBroadcastIntents();

        ShowManager.get().getShow(1001).installShow(app());
        waitFor(() -> !Utils.empty(ShowManager.get().getShow(1001).getSNSSubscriptionArn()));
        String sub = ShowManager.get().getShow(1001).getSNSSubscriptionArn();
        assertTrue(sub, sub.startsWith("arn:aws:sns:us-east-1:000000000000:mobilepush_2001:"));
        waitFor(() -> showUpdated(1001) == 2);         // installShow's own, and the subscription's

        shadowOf(app()).clearBroadcastIntents();
        ShowManager.get().getShow(1001).uninstallShow(app());
        waitFor(() -> Utils.empty(ShowManager.get().getShow(1001).getSNSSubscriptionArn()));
        waitFor(() -> showUpdated(1001) == 2);
    }

    @Test
    public void withARegistrationTokenNewAlertsAreNotLocalNotifications() throws Exception {
        // doInit gives SNSManager a registration token before any alert arrives.
        SNSManager.get().doInit(app());
        refresh(1001);
        File showJson = new File(mData, "shows/1001/show.json");
        // A new alert is spliced in at the head of the show's alerts array.
        Files.writeString(showJson.toPath(), Files.readString(showJson.toPath()).replace("\"alerts\": [",
                "\"alerts\": [{\"notification_id\": 3004, \"notification_message\": \"Live tonight\", \"last_updated\": \"now\"},"));
        // The refresh for show 1001 with EXTRA_REFRESH_TYPE 3 is run through the service queue.
        Intent alerts = new Intent(app(), BackendService.class).putExtra(BackendService.EXTRA_DESTID, 1001L)
                .putExtra(BackendService.EXTRA_REFRESH_TYPE, 3);
        app().startService(alerts);
        runServices();

        // The alert is stored with its message as title, while no notification at all is posted.
        assertEquals("Live tonight", AlertsManager.get().getAlert(3004).getTitle());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
