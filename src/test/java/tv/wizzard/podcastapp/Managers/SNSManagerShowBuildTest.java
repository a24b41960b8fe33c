/*
 * Starts MainActivity in the single-show build and checks that show 1001 ends up subscribed to the
 * topic for show id 2001. The subscription appears only after a refresh brings the show and the
 * activity retries loading it, so each try advances the main looper by a second.
 */
package tv.wizzard.podcastapp.Managers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Views.AccountTestCase;

/** Single-show build (mvn -Pshow: app_dest_id 1001, app_show_id 2001): MainActivity subscribes its show's topic. */
public class SNSManagerShowBuildTest extends AccountTestCase {
    private static String subscription() {
        Show show = ShowManager.get().getShow(1001);
        // Null while the show is not stored; String.valueOf turns that into "null", so that try
        // simply fails instead of throwing.
        return show == null ? null : show.getSNSSubscriptionArn();
    }

    @Test
    public void firstStartSubscribesTheShowToItsTopic() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        refresh(-1);                                   // the first refresh brings the show, push enabled
        try {
            waitFor(() -> {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // the activity's retried show load
                return String.valueOf(subscription()).startsWith("arn:aws:sns:us-east-1:000000000000:mobilepush_2001:");
            });
        } catch (AssertionError e) {
            // Rethrown with the current subscription, so a timeout shows what was stored.
            throw new AssertionError("subscription " + subscription());
        }
    }
}
