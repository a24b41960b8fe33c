package tv.wizzard.podcastapp.Utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls onPeriodicUpdate on the main thread every interval, the first time one interval after
 * startUpdates, until stopUpdates. A callback may stop the updates itself.
 */
public class PeriodicHandler {
    private static final String TAG = "PeriodicHandler";

    public interface PeriodicCallbacks {
        void onPeriodicUpdate();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PeriodicCallbacks mCallbacks;
    private long mInterval;
    private boolean mRunning = false;

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            if (!mRunning)
                return;
            mCallbacks.onPeriodicUpdate();
            if (mRunning)
                mHandler.postDelayed(this, mInterval);
        }
    };

    public PeriodicHandler(PeriodicCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void startUpdates(long intervalMs) {
        stopUpdates();
        mInterval = intervalMs;
        mRunning = true;
        mHandler.postDelayed(mUpdate, mInterval);
    }

    public void stopUpdates() {
        mRunning = false;
        mHandler.removeCallbacks(mUpdate);
    }
}
