/*
 * An AsyncTaskLoader that looks up one show through ShowManager on a background thread and keeps
 * the last result in mShow. On restart the cached show is delivered at once, and a load runs again
 * only after a content change or when nothing is cached.
 */
package tv.wizzard.podcastapp.Loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ShowManager;

/**
 * Loads one show by destination id in the background; the result is null if it is not stored.
 */
public class ShowLoader extends AsyncTaskLoader<Show> {
    /**
     * Fixed at construction, so every load of this loader fetches the same show.
     */
    private long mDestId;
    private Show mShow;

    public ShowLoader(Context context, long destId) {
        super(context);
        mDestId = destId;
    }

    @Override
    public Show loadInBackground() {
        return ShowManager.get().getShow(mDestId);
    }

    @Override
    public void deliverResult(Show data) {
        mShow = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mShow != null) {
            deliverResult(mShow);
        }
        // A show that is not stored leaves mShow null, so each start queries for it again.
        if (takeContentChanged() || mShow == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels a running load before the cached show is dropped.
        onStopLoading();
        mShow = null;
    }
}
