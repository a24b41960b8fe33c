/*
 * An AsyncTaskLoader that asks ApplicationManager for the stored application record on a
 * background thread and caches the last result in mApplication. A restart hands the cached value
 * straight back, and it loads again only when content changed or nothing is cached.
 */
package tv.wizzard.podcastapp.Loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.Managers.ApplicationManager;

/**
 * Loads the stored application settings in the background; the result is null until they exist.
 */
public class ApplicationLoader extends AsyncTaskLoader<Application> {
    private Application mApplication;

    public ApplicationLoader(Context context) {
        super(context);
    }

    @Override
    public Application loadInBackground() {
        return ApplicationManager.get().getApplication();
    }

    /**
     * Caches even while stopped, so the next onStartLoading can deliver the value without a
     * reload.
     */
    @Override
    public void deliverResult(Application data) {
        mApplication = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mApplication != null) {
            deliverResult(mApplication);
        }
        // A null result counts as nothing cached, so while no settings exist, every start runs
        // another load.
        if (takeContentChanged() || mApplication == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Cancels any load in flight before dropping the cache, so the next start loads afresh.
     */
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mApplication = null;
    }
}
