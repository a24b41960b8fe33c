package tv.wizzard.podcastapp.Settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.R;

public class SettingsTest extends ScreensTestCase {
    @Test
    public void explore() throws Exception {
        installShows(1001, 1002);
        MainActivity activity = mainActivity();
        SettingsFragment page = openPage(activity, SettingsFragment.class);
        ListView list = page.getView().findViewById(R.id.mainListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("ROW " + rowText(list.getAdapter().getView(i, null, list)));
    }
}
