/*
 * Gives each Robolectric test a fresh starting state. First, the singleton instance field of each
 * listed class is set to null. Next, Facebook's stored context is pointed at this test's
 * Application. Last, stubs/server/data is copied into a new temporary directory, and StandInServer
 * serves that copy on port 8765. After every test the server is stopped, so subclasses may freely
 * change files under mData.
 */
package tv.wizzard.podcastapp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import server.StandInServer;

/**
 * Base of the app's tests: each test gets the app's singletons fresh (Robolectric makes a new
 * Application per test) and the stand-in server on 127.0.0.1:8765 serving a copy of stubs/server/data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * The names are relative to tv.wizzard.podcastapp. A name that does not resolve makes
     * Class.forName throw, which fails every test's setup.
     */
    private static final String[] SINGLETONS = {
            "DB.PodcastAppDatabaseHelper", "Managers.ShowManager", "Managers.AlertsManager",
            "Managers.PlaylistOrderManager", "Managers.FavoritesManager", "Managers.ItemCategoryManager",
            "Managers.DownloadsManager", "Managers.RestoreViewManager", "Managers.ApplicationManager",
            "Managers.ItemManager", "Managers.SNSManager", "Managers.PlaylistManager",
            "Managers.MainMenuManager", "Managers.CategoryManager", "Managers.SkipManager"};

    /** The copy of the server's data that this test may change. */
    protected File mData;

    @Before
    public void startServer() throws Exception {
        // Runs before anything else in setup, so every listed singleton field is null when the
        // test body starts.
        resetSingletons();
        // FacebookSdk keeps the first test's context (SNSManager reads strings through it).
        Field facebookContext = com.facebook.FacebookSdk.class.getDeclaredField("applicationContext");
        facebookContext.setAccessible(true);
        // A static field is set, so null is passed as the target object.
        facebookContext.set(null, org.robolectric.RuntimeEnvironment.getApplication());
        // Each test gets its own temporary directory, so edits made to mData never reach
        // stubs/server/data.
        mData = Files.createTempDirectory("standin").toFile();
        copy(new File("stubs/server/data").toPath(), mData.toPath());
        StandInServer.start(8765, mData);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName("tv.wizzard.podcastapp." + name);
            for (Field f : c.getDeclaredFields()) {
                // Only static fields whose declared type is the class itself are cleared, which is
                // the singleton instance. Other static fields keep their values.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The walk starts with from itself, whose relative path is empty, so it maps to
                // the target directory. Parents are visited before their children, so each
                // directory exists before files are copied into it.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
