/*
 * Opens the contact, share and extras screens for installed shows and checks the intent each list
 * row starts. installHandlerApp registers an outside activity whose filters match web, mail,
 * message and dial intents, so implicit starts resolve under Robolectric. start launches a screen
 * for one show id, and click taps a row through clickRow and waits for the intent it starts.
 */
package tv.wizzard.podcastapp.Settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import bitly.BitlyService;
import tv.wizzard.podcastapp.MainViews.ShowContactActivity;
import tv.wizzard.podcastapp.MainViews.ShowExtrasActivity;
import tv.wizzard.podcastapp.MainViews.ShowShareActivity;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.WebViewActivity;

public class ContactShareExtrasTest extends ScreensTestCase {
    /** Another app that views links, writes mail and messages and dials, so intents resolve. */
    private void installHandlerApp() throws Exception {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName other = new ComponentName("com.other", "com.other.Handler");
        pm.addActivityIfNotPresent(other);
        String[][] filters = {{Intent.ACTION_VIEW, "http"}, {Intent.ACTION_VIEW, "https"}, {Intent.ACTION_SENDTO, "mailto"},
                {Intent.ACTION_SENDTO, "smsto"}, {Intent.ACTION_DIAL, "tel"}};
        for (String[] f : filters) {
            IntentFilter filter = new IntentFilter(f[0]);
            // Implicit activity starts match only filters that include the default category, so
            // without it none of these intents would resolve.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(f[1]);
            pm.addIntentFilterForActivity(other, filter);
        }
    }

    private Activity start(Class<? extends Activity> c, long destId) {
        // All three screens are given the show id under the contact screen's EXTRA_DESTID key.
        return Robolectric.buildActivity(c, new Intent(app(), c).putExtra(ShowContactActivity.EXTRA_DESTID, destId)).setup().get();
    }

    private Intent click(Activity activity, String title) {
        clickRow((ListView) activity.findViewById(R.id.mainListView), title);
        // Polls up to 50 times, idling the main looper and sleeping 20 ms between tries, so a
        // start posted after the click is still caught. If nothing starts, it throws an
        // AssertionError naming the row.
        for (int i = 0; i < 50; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        throw new AssertionError("nothing started by " + title);
    }

    @Test
    public void contactOptionsOpenTheirIntents() throws Exception {
        installShows(1001);
        installHandlerApp();
        Activity activity = start(ShowContactActivity.class, 1001);
        assertEquals("http://127.0.0.1:8765/pages/morning-signal", click(activity, "Website").getDataString());
        Intent mail = click(activity, "Email");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:hello@morningsignal.example.com", mail.getDataString());
        Intent dial = click(activity, "Phone");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0101", dial.getDataString());
        assertEquals("https://twitter.com/morningsignal", click(activity, "Twitter").getDataString());
        assertEquals("https://www.facebook.com/morningsignal", click(activity, "Facebook").getDataString());
        Intent trouble = click(activity, "Troubleshooting");
        assertEquals(WebViewActivity.class.getName(), trouble.getComponent().getClassName());
        String url = trouble.getDataString();
        // The troubleshooting page opens in the in-app web view, with a URL that carries app,
        // show, OS version and device model parameters.
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/mobile/troubleshooting/?app_id="));
        assertTrue(url, url.contains("&destination_id=1001&") && url.contains("os_version=") && url.contains("model="));
    }

    @Test
    public void shareSendsShortenedLinkAndSocialIntents() throws Exception {
        installShows(1001);
        installHandlerApp();
        Activity activity = start(ShowShareActivity.class, 1001);
        // The share text is expected to contain whatever BitlyService returns for the show's page
        // URL.
        String shortUrl = BitlyService.shorten("http://127.0.0.1:8765/pages/morning-signal");
        Intent mail = click(activity, "Email");
        // Share mail and message use an empty mailto or smsto address, leaving the recipient to
        // the user, and put the link in the extras.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Morning Signal", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(shortUrl));
        Intent message = click(activity, "Message");
        assertEquals("smsto:", message.getDataString());
        assertTrue(message.getExtras().toString(), message.getExtras().toString().contains(shortUrl));
        assertTrue(click(activity, "Twitter").getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        assertTrue(click(activity, "Facebook").getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
    }

    @Test
    public void bonusExtraOpensTheShowsBonus() throws Exception {
        installShows(1002);
        Activity activity = start(ShowExtrasActivity.class, 1002);
        Intent bonus = click(activity, "Studio Tour");
        assertEquals(1002, bonus.getLongExtra("tv.wizzard.podcastapp.list_show_id", 0));
        assertEquals(1, bonus.getIntExtra("tv.wizzard.podcastapp.bonus_subtype", -1)); // video (.mp4)
    }
}
