package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.ApplicationDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Process-wide access point for the single application settings record.
 */
public class ApplicationManager {
    private static final String TAG = "ApplicationManager";
    private static ApplicationManager sApplicationManager;

    public static ApplicationManager get() {
        if (sApplicationManager == null)
            sApplicationManager = new ApplicationManager();
        return sApplicationManager;
    }

    private ApplicationManager() {
    }

    /**
     * Returns the stored application, or null before the first catalog load has saved one.
     */
    public Application getApplication() {
        ApplicationDatabase.AppCursor cursor = PodcastAppDatabaseHelper.get().queryApplication();
        Application app = null;
        if (cursor.moveToFirst())
            app = cursor.getApp();
        cursor.close();
        return app;
    }

    public long updateApplication(Application app) {
        return PodcastAppDatabaseHelper.get().updateApplication(app);
    }
}
