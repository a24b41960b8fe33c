package tv.wizzard.podcastapp.MainViews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;

/** Helpers of the list tests: a refresh through BackendService and waiting on loaders. */
public abstract class ListTestCase extends AppTestCase {

    /**
     * Runs BackendService for the show, then every page intent it queues, on the same instance
     * (as Android works through an IntentService's queue).
     */
    protected static void refresh(long destId) throws Exception {
        runBackend(new Intent(RuntimeEnvironment.getApplication(), BackendService.class)
                .putExtra(BackendService.EXTRA_DESTID, destId));
    }

    protected static void runBackend(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendService s = Robolectric.buildService(BackendService.class, intent).create().get();
        Method m = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s, intent);
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && BackendService.class.getName().equals(next.getComponent().getClassName()))
                m.invoke(s, next);
        }
    }

    /** Idles the main looper (and lets loader threads run) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    protected static void idleFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 25) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The next started intent of the given activity class, dropping the others. */
    protected static Intent nextStarted(Class<?> activityClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && activityClass.getName().equals(i.getComponent().getClassName()))
                return i;
        }
        return null;
    }

    /** Lays the list out so its rows exist as child views. */
    protected static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /** The texts of the given view id in the list's rows (header rows are skipped). */
    protected static List<String> rowTexts(ListView list, int id) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && i >= list.getHeaderViewsCount() - list.getFirstVisiblePosition())
                texts.add(t.getText().toString());
        }
        return texts;
    }

    /** Clicks the list row at the adapter position (headers not counted). */
    protected static void clickRow(ListView list, int position) {
        layout(list);
        int p = position + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
    }

    protected static int count(ViewGroup list) {
        return ((ListView) list).getAdapter() == null ? -1 : ((ListView) list).getCount() - ((ListView) list).getHeaderViewsCount();
    }

    protected static ListView listOf(View root) {
        return root.findViewById(R.id.listView1);
    }
}
