package tv.wizzard.podcastapp.Views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Network.BackendService;

/** Refreshes a show through BackendService and opens its episode list's pager like the list does. */
public abstract class DetailTestCase extends AppTestCase {

    /** Runs the refresh and the pages it queues on one service, as a running IntentService does. */
    protected void refresh(long destId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BackendService.class).putExtra(BackendService.EXTRA_DESTID, destId);
        BackendService service = Robolectric.buildService(BackendService.class, intent).create().get();
        Method handle = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BackendService.class.getName()))
                handle.invoke(service, intent);
        }
    }

    /** The pager at a list position, with the extras ListMainFragment puts on its click. */
    protected ActivityController<ItemPagerActivity> openPager(long destId, int position) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemPagerActivity.class);
        i.putExtra("tv.wizzard.podcastapp.list_position", position);
        i.putExtra("tv.wizzard.podcastapp.list_descriptor", new ListDescriptor(0, destId));
        ActivityController<ItemPagerActivity> c = Robolectric.buildActivity(ItemPagerActivity.class, i).setup();
        idle();
        return c;
    }

    protected static void idle() {
        for (int n = 0; n < 20; n++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
