package tv.wizzard.podcastapp.Widgets;

import android.app.Activity;

import tourguide.tourguide.TourGuide;

/**
 * A TourGuide that can tell whether its tour is still on screen, so callers can ignore taps on
 * views the tour highlights.
 */
public class LibsynTourGuide extends TourGuide {
    private static final String TAG = "LibsynTourGuide";

    public LibsynTourGuide(Activity activity) {
        super(activity);
    }

    public static LibsynTourGuide init(Activity activity) {
        return new LibsynTourGuide(activity);
    }

    /**
     * True while a tip of this tour shows, for a sequence until its last tip is dismissed.
     */
    public boolean tourGuideActive() {
        return isActive();
    }
}
