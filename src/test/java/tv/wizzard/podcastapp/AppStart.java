package tv.wizzard.podcastapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.MainViews.StartHelper;

/**
 * Starts the app as its users do (not a test by name; the README's start command runs it):
 * the stand-in server, then MainActivity with the refresh Android would run as a service. Prints
 * what the first screen shows and writes target/screenshot-<build>.png (drawer open) and
 * target/screenshot-<build>-page.png (drawer closed).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StartHelper {
    @Test
    public void start() throws Exception {
        String build = System.getProperty("tests.build", "catalog");
        MainActivity activity = start(launch());
        settle(8);
        View page = page(activity, 0).getView();

        System.out.println("=== " + build + " build: first screen ===");
        System.out.println("Title: " + activity.getSupportActionBar().getTitle() + texts(activity.getSupportActionBar().getCustomView()));
        System.out.println("Drawer: " + drawer(activity));
        System.out.println("Page 0 (" + page(activity, 0).getClass().getSimpleName() + "): " + texts(page));

        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        screenshot(activity, new File("target/screenshot-" + build + "-page.png"));
        drawerLayout.openDrawer(GravityCompat.START, false);
        settle(1);
        screenshot(activity, new File("target/screenshot-" + build + ".png"));
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private static void screenshot(MainActivity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }
}
