/*
 * Puts an HTML link into the description of episode 100104 on disk and refreshes show 1001. It
 * then opens the pager at position 3 and checks that the text-only detail view shows the item and
 * that tapping the link starts WebViewActivity for that URL. The second test starts
 * WebViewActivity directly and uses Robolectric's ShadowWebView to check the first load, the
 * toolbar buttons, in-view navigation for http links and how a mailto link becomes a send intent.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;

public class TextAndWebViewTest extends DetailTestCase {
    @Test
    public void textEpisodeShowsDetailsAndLinkOpensWebView() throws Exception {
        File f = new File(mData, "shows/1001/episodes/100104.json");
        // In Java source the replacement holds \\\", which is written to the file as \" so the
        // quotes stay escaped inside the JSON string value and the file still parses.
        String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("No media, just text.",
                "Read <a href=\\\"http://127.0.0.1:8765/pages/letter\\\">the letter</a>.");
        // The file is written before refresh(1001) runs, so that refresh sees the edited
        // description.
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        refresh(1001);
        ItemPagerActivity a = openPager(1001, 3).get();
        ItemDetailFragment d = ItemPagerActivityTest.current(a, (LibsynViewPager) a.findViewById(R.id.viewPager));
        assertTrue(d instanceof TextItemDetailFragment);
        View v = d.getView();
        assertEquals("Editor's Letter", ((TextView) v.findViewById(R.id.itemTitle)).getText().toString());
        // The date text must read as a weekday name, a comma, a month word, a day number and a
        // four-digit year, with no comma after the day.
        assertTrue(((TextView) v.findViewById(R.id.textView)).getText().toString().matches("\\w+day, \\w+ \\d+ \\d{4}"));
        assertNotNull(((android.widget.ImageView) v.findViewById(R.id.itemImage)).getDrawable());
        // Position 3 holds the text-only item, so the play button must be GONE rather than merely
        // invisible.
        assertEquals(View.GONE, v.findViewById(R.id.playImageButton).getVisibility());
        TextView description = v.findViewById(R.id.itemDescription);
        // Only the link text remains, which shows the anchor was parsed as HTML and not displayed
        // as raw markup.
        assertTrue(description.getText().toString().contains("Read the letter."));

        ClickableSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // The span's onClick is called directly, standing in for a tap on the link.
        links[0].onClick(description);
        // Robolectric records started activities on the application shadow instead of launching
        // them, so the link's intent is read back from there.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/pages/letter", web.getDataString());
    }

    @Test
    public void webViewerLoadsButtonsAndMailto() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .setData(Uri.parse("http://127.0.0.1:8765/pages/catalog"));
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        WebView web = a.findViewById(R.id.webView);
        ShadowWebView sw = shadowOf(web);
        assertEquals("http://127.0.0.1:8765/pages/catalog", sw.getLastLoadedUrl());

        // Makes the shadow report canGoBack() as true before the back button is pressed.
        sw.setCanGoBack(true);
        a.findViewById(R.id.webReload).performClick();
        a.findViewById(R.id.webBack).performClick();
        a.findViewById(R.id.webForward).performClick();
        assertEquals(1, sw.getReloadInvocations());
        assertEquals(1, sw.getGoBackInvocations());
        a.findViewById(R.id.webOpenIn).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1:8765/pages/catalog", open.getDataString());

        // An http link returns true and is then loaded into the same WebView, so the last loaded
        // URL changes to it.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/pages/other"));
        assertEquals("http://127.0.0.1:8765/pages/other", sw.getLastLoadedUrl());
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:hello@example.com?subject=Hi"));
        Intent mail = shadowOf(a).getNextStartedActivity();
        // A mailto link becomes an ACTION_SEND e-mail intent, with the address taken from before
        // the '?' and the subject from the query.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("hello@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mailto URL itself must not be loaded into the WebView.
        assertFalse(sw.getLastLoadedUrl().startsWith("mailto"));
    }
}
