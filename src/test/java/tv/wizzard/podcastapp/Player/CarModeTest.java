/*
 * Plays an audio episode from the detail pager, then rotates to landscape to check that car mode
 * opens. It checks that car mode's controls fit the landscape window and drive the player service,
 * and that the day/night and lock buttons behave. Setup writes a second audio episode, 100107, so
 * Next has an audio episode to move to. It gives both episodes media lengths (1830 s and 600 s),
 * starts the service and opens the detail for 100101.
 */
package tv.wizzard.podcastapp.Player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.CarModeActivity;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;

public class CarModeTest extends PlayerTestCase {
    @Test
    public void rotatingToLandscapeWhileAudioPlaysOpensCarMode() throws Exception {
        Files.write(new File(mData, "shows/1001/episodes/100107.json").toPath(), ("{\"item_id\": 100107, \"item_title\": \"Late Edition\","
                + " \"release_date\": \"-2d\", \"roles\": [{\"role_tag\": \"mobile_audio_high\","
                + " \"file_class\": \"audio\", \"file\": \"late.mp3\", \"duration\": 600}]}").getBytes());
        refresh(1001);
        media(100101, 1830);
        media(100107, 600);
        startService();
        ActivityController<ItemPagerActivity> pager = openDetail(new ListDescriptor(0, 1001), 100101);
        pager.get().findViewById(R.id.playImageButton).performClick();
        // Playback runs for 10.5 s before the rotation, so audio is playing when the pager is
        // recreated in landscape.
        advance(10500);
        RuntimeEnvironment.setQualifiers("+land");
        pager.recreate();
        advance(100);
        // Recreating the pager in landscape must start CarModeActivity, and that started intent is
        // used to build it.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CarModeActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<CarModeActivity> car = Robolectric.buildActivity(CarModeActivity.class, intent).setup();
        advance(1000);
        CarModeActivity activity = car.get();
        android.view.View window = activity.getWindow().getDecorView();
        for (int id : new int[]{R.id.carmode_toggle, R.id.carmode_daynight, R.id.itemTitle, R.id.playImageButton,
                R.id.mediaPrev, R.id.mediaBack30, R.id.mediaForward30, R.id.mediaNext}) {   // all on the landscape screen
            android.view.View control = activity.findViewById(id);
            int[] at = new int[2];
            control.getLocationInWindow(at);
            // Each control must have a nonzero size and lie wholly inside the decor view, measured
            // from its position in the window.
            assertTrue(control.getWidth() > 0 && control.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                    && at[0] + control.getWidth() <= window.getWidth() && at[1] + control.getHeight() <= window.getHeight());
        }
        assertEquals("Interview: The City Budget", text(activity.getWindow().getDecorView(), R.id.itemTitle));
        activity.findViewById(R.id.playImageButton).performClick();
        assertTrue(mService.isPaused());
        activity.findViewById(R.id.playImageButton).performClick();
        advance(600);
        assertTrue(mService.isPlaying());
        int at = mService.getProgress();
        activity.findViewById(R.id.mediaForward30).performClick();   // 5 s step (default)
        advance(100);
        assertEquals(at + 5, mService.getProgress());
        activity.findViewById(R.id.mediaNext).performClick();   // the next audio episode
        advance(1000);
        assertEquals(100107, playing());

        android.view.View root = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        // Day mode shows a white fragment background; the day/night button turns it black.
        assertEquals(Color.WHITE, ((ColorDrawable) root.getBackground()).getColor());
        activity.findViewById(R.id.carmode_daynight).performClick();
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());

        Button lock = activity.findViewById(R.id.carmode_toggle);
        // Locking relabels the button Unlock, and while locked a turn to portrait must not finish
        // the activity; unlocking then finishes it.
        lock.performClick();
        assertEquals("Unlock", lock.getText().toString());
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        RuntimeEnvironment.setQualifiers("+port");
        car.configurationChange(portrait);
        assertFalse(activity.isFinishing());
        lock.performClick();
        assertTrue(activity.isFinishing());
        // Tearing the activity down must clear the static CarModeActive flag.
        car.pause().stop().destroy();
        assertFalse(tv.wizzard.podcastapp.Views.CarModeFragment.CarModeActive);
    }
}
