/*
 * Checks that a SYSTEM_MESSAGE broadcast sent after MainActivity is set up ends up as an alert
 * dialog with the bundle's title and message.
 */
package tv.wizzard.podcastapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public class StartTest extends AppTestCase {
    @Test
    public void systemMessagesAreShownInADialog() {
        // Setup runs first so the activity is already running when the broadcast goes out.
        Robolectric.buildActivity(MainActivity.class).setup();
        Bundle bundle = new Bundle();
        bundle.putString("title", "Offline");
        bundle.putString("message", "Unable to refresh.  Device is Offline");
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
        // Delivers the queued broadcast on the main looper before the latest dialog is looked up.
        ShadowLooper.idleMainLooper();

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Offline", dialog.getTitle().toString());
        assertEquals("Unable to refresh.  Device is Offline", dialog.getMessage().toString());
    }
}
