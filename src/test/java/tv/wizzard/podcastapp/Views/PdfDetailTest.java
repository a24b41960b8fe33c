/*
 * Follows a PDF episode, position 2 of show 1001 and episode 100103, from its detail page to
 * WebViewActivity. The page shows a PDF button instead of play, and the button starts the viewer
 * with the episode's PDF URL. The viewer fetches the file from StandInServer into a cache file and
 * displays it. Open-in then hands the file to another app through a content Uri.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.StrictMode;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import server.StandInServer;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;

public class PdfDetailTest extends DetailTestCase {
    @Test
    public void pdfButtonOpensViewerThatDownloadsThePdf() throws Exception {
        refresh(1001);
        ItemPagerActivity a = openPager(1001, 2).get();
        ItemDetailFragment d = ItemPagerActivityTest.current(a, (LibsynViewPager) a.findViewById(R.id.viewPager));
        assertTrue(d instanceof PdfItemDetailFragment);
        View pdf = d.getView().findViewById(R.id.pdfButton);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        assertEquals(View.GONE, d.getView().findViewById(R.id.playImageButton).getVisibility());
        pdf.performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer's URL carries the show id and the episode id in its path.
        assertTrue(viewer.getDataString().contains("/media/1001/100103/notes-march.pdf"));

        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, viewer).setup().get();
        idle();
        assertTrue(StandInServer.getRequestLog().stream().anyMatch(r -> r.startsWith("GET /media/1001/100103/notes-march.pdf")));
        // The filter matches only the downloaded PDF by its name prefix and suffix, so exactly one
        // file has to exist.
        File[] files = w.getCacheDir().listFiles((dir, name) -> name.startsWith("libsyn") && name.endsWith(".pdf"));
        assertEquals(1, files.length);
        // A size above 40000 bytes rules out an empty or cut-short file.
        assertTrue(files[0].length() > 40000);
        assertEquals(View.VISIBLE, w.findViewById(R.id.pdfImage).getVisibility());

        // Android 7 and later (targetSdk 24+) turn this on: a file Uri handed to another app throws.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // The policy is reset in finally so that a throw from the click cannot leave
        // death-on-exposure on for later tests.
        try {
            w.findViewById(R.id.webOpenIn).performClick();
        } finally {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        // The started intent wraps the one meant for the other app in EXTRA_INTENT, as a chooser
        // does.
        Intent open = shadowOf(w).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The file goes out through the app's FileProvider under the cache path, with the PDF type
        // and a read grant. That is why the strict-mode check above does not throw.
        assertEquals("content://tv.wizzard.podcastapp.fileprovider/cache/" + files[0].getName(), open.getDataString());
        assertEquals("application/pdf", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
