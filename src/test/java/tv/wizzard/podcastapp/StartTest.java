package tv.wizzard.podcastapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import tv.wizzard.podcastapp.MainViews.MainActivity;

public class StartTest extends AppTestCase {
    @Test
    public void mainActivityStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Podcast", activity.getString(R.string.app_name));
    }
}
