package tv.wizzard.podcastapp.MainViews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;

/** Starts MainActivity as Android does and lets the refresh it asks for run as the service would. */
public abstract class StartHelper extends AppTestCase {
    @Before
    public void freshProcess() throws Exception {
        // A new process: the app's static flags and the background-image singleton start over.
        LibsynApp.setScreenshotting(false);
        LibsynApp.setNewBoot(true);
        Field f = BgImageManager.class.getDeclaredField("sBgImageManager");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Handles every started BackendService intent (and the pages it queues) as the IntentService would. */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Method handle = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        BackendService service = null;
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && BackendService.class.getName().equals(next.getComponent().getClassName())) {
                if (service == null) service = Robolectric.buildService(BackendService.class, next).create().get();
                handle.invoke(service, next);
            }
        }
    }

    protected static void refresh(long destId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackendService.class);
        if (destId != -1) intent.putExtra(BackendService.EXTRA_DESTID, destId);
        RuntimeEnvironment.getApplication().startService(intent);
        runServices();
    }

    /** The data a user has after a first refresh: show 1001 fetched and (in the catalog) added to My Shows. */
    protected static void prepare() throws Exception {
        refresh(1001);
        ShowManager.get().updateInstallPositionForShow(1001, 0);
        refresh(-1);
    }

    /** Lets loaders, delayed posts and the refreshes the activity asked for run. */
    protected static void settle(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            runServices();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        runServices();
        ShadowLooper.idleMainLooper();
    }

    protected static MainActivity start(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(7); // a show not stored yet is loaded again after 5 s
        return activity;
    }

    protected static Intent launch() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    protected static ListView drawerList(MainActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /** The drawer's rows as the user reads them. */
    protected static List<String> drawer(MainActivity activity) {
        ListView list = drawerList(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.drawer_row_title)).getText().toString());
        return rows;
    }

    /** Taps the drawer row with this title; returns its position. */
    protected static int choose(MainActivity activity, String title) throws Exception {
        int position = drawer(activity).indexOf(title);
        ListView list = drawerList(activity);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(1);
        return position;
    }

    /** The started activity of this class (TaskStackBuilder starts a whole stack at once). */
    protected static Intent started(List<Intent> started, Class<?> activityClass) {
        for (Intent intent : started)
            if (intent.getComponent() != null && activityClass.getName().equals(intent.getComponent().getClassName()))
                return intent;
        throw new AssertionError(activityClass.getSimpleName() + " not started: " + started);
    }

    /** Draws the window as the device's frames would, so the drawer's slide runs to its end. */
    protected static void drawFrames(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < 3; i++) {
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888)));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    protected static Fragment page(MainActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(position));
    }

    protected static List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            started.add(next);
        return started;
    }
}
