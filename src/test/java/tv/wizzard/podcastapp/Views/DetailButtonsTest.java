/*
 * Tests the buttons on an episode's detail page. Comment opens CommentActivity loading the
 * episode's comment URL, and share opens a chooser carrying the share text. A show-only detail
 * hides share. Bonus opens BonusActivity with three tabs, whose image tab zooms, offers saving and
 * restores on a tap. openFirst edits the stored episode JSON before refreshing so the first
 * episode has a comment URL, then opens the pager at position 0.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynFragmentTabHost;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;
import tv.wizzard.podcastapp.Widgets.SaveGalleryButton;

/**
 * The shadows listed here apply only to the tests in this class.
 */
@Config(shadows = {DetailButtonsTest.RealTabHost.class, DetailButtonsTest.RealTabSpec.class})
public class DetailButtonsTest extends DetailTestCase {
    /** Robolectric's default TabHost shadow fakes the tabs; these let the real TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup { }

    // No methods are replaced, so TabSpec runs its own code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    private ItemDetailFragment openFirst() throws Exception {
        File f = new File(mData, "shows/1001/episodes/100101.json");
        // replaceFirst on the first "{" inserts comment_url as the first key of the top-level
        // object; the brace is escaped because it is a regex metacharacter.
        String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replaceFirst("\\{",
                "{\"comment_url\": \"http://127.0.0.1:8765/pages/comments/100101\",");
        // Written back before the refresh so the refreshed episode carries the comment URL.
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        refresh(1001);
        ItemPagerActivity a = openPager(1001, 0).get();
        // The visible detail fragment is the episode at position 0.
        return ItemPagerActivityTest.current(a, (LibsynViewPager) a.findViewById(R.id.viewPager));
    }

    @Test
    public void commentAndShareButtons() throws Exception {
        ItemDetailFragment d = openFirst();
        View comment = d.getView().findViewById(R.id.commentButton);
        // Visible because the edited JSON gave the episode a comment URL.
        assertEquals(View.VISIBLE, comment.getVisibility());
        comment.performClick();
        // The shadow records the intent the click started, so it can be checked and then launched
        // by hand.
        Intent c = shadowOf(d.getActivity()).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), c.getComponent().getClassName());
        // Robolectric does not start the recorded activity, so it is built from the captured
        // intent.
        CommentActivity ca = Robolectric.buildActivity(CommentActivity.class, c).setup().get();
        assertEquals("Interview: The City Budget", ((TextView) ca.findViewById(R.id.commentTitle)).getText().toString());
        assertEquals("http://127.0.0.1:8765/pages/comments/100101", shadowOf((android.webkit.WebView) ca.findViewById(R.id.webView)).getLastLoadedUrl());

        d.getView().findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(d.getActivity()).getNextStartedActivity();
        // Sharing goes through a chooser whose EXTRA_INTENT holds the actual share intent with the
        // text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Interview: The City Budget", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out \"Interview: The City Budget\" via web: http://127.0.0.1:8765/pages/episode/100101",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showOnlyDetailHasNoShareButton() throws Exception {
        refresh(1001);
        // The fragment is added by hand to a bare ItemDetailActivity with explicit arguments
        // instead of going through the pager.
        ItemDetailActivity a = Robolectric.buildActivity(ItemDetailActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putSerializable(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID, 0L);   // item id 0: the show alone
        args.putSerializable(ItemDetailFragment.EXTRA_LIST_SHOW_ID, 1001L);
        ItemDetailFragment f = new AudioItemDetailFragment();
        f.setArguments(args);
        // commitNow attaches the fragment synchronously so its view exists for the assertion.
        a.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, f).commitNow();
        assertEquals(View.GONE, f.getView().findViewById(R.id.shareButton).getVisibility());
    }

    @Test
    public void bonusButtonOpensFloatingBonusWithTabs() throws Exception {
        ItemDetailFragment d = openFirst();
        d.getView().findViewById(R.id.bonusButton).performClick();
        Intent b = shadowOf(d.getActivity()).getNextStartedActivity();
        assertEquals(BonusActivity.class.getName(), b.getComponent().getClassName());
        BonusActivity ba = Robolectric.buildActivity(BonusActivity.class, b).setup().get();
        // idle sleeps 50 ms and idles the main looper 20 times, giving the tab host time to attach
        // its fragments.
        idle();
        LibsynFragmentTabHost tabs = ba.findViewById(android.R.id.tabhost);
        // The audio tab is shown first, and the pdf and image tabs are then reached by tag.
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertTrue(shown(ba) instanceof AudioBonusFragment);
        tabs.setCurrentTabByTag("pdf");
        idle();
        assertTrue(shown(ba) instanceof PdfBonusFragment);
        // the menu key builds the options menu; the nested detail fragment adds its spacer to it
        ba.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new MenuBuilder(ba));
        tabs.setCurrentTabByTag("image");
        idle();
        assertTrue(shown(ba) instanceof ImageBonusFragment);

        shown(ba).getView().findViewById(R.id.itemImage).performClick();   // the image zooms
        idle();
        ImageView expanded = ba.findViewById(R.id.expanded_image);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        ViewGroup main = ba.findViewById(R.id.main_container);
        // While the image is zoomed, the save button is expected as the last child of
        // main_container.
        View save = main.getChildAt(main.getChildCount() - 1);
        assertTrue(save instanceof SaveGalleryButton);
        // The write permission is granted before the click so the save goes ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        save.performClick();                                                  // and is saved to the gallery
        // Runs 200 ms of main-looper time so the save's posted work and its broadcast complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Robolectric has no MediaStore provider, so insertImage returns null and the app reports it
        assertEquals("Unable to save Image.", sent.get(sent.size() - 1).getStringExtra("message"));
        expanded.performClick();                                              // a tap restores it
        // Two seconds of main-looper time let the zoom-out finish before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, expanded.getVisibility());
        // Once the image is restored, the save button is no longer at the end of main_container.
        assertFalse(main.getChildAt(main.getChildCount() - 1) instanceof SaveGalleryButton);
    }

    // Bonus content is a child fragment under the tab content of the fragment in
    // fragmentContainer, so the lookup goes through both fragment managers.
    private static Fragment shown(BonusActivity ba) {
        Fragment bonus = ba.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return bonus.getChildFragmentManager().findFragmentById(android.R.id.tabcontent);
    }
}
