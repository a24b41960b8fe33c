/*
 * Maps the stored skip-back and skip-ahead preference codes to toolbar icons and to skip lengths
 * in seconds, and broadcasts a notice when the setting changes. The four getters each read the
 * preference afresh on every call, so they reflect the current setting without any cached state. A
 * stored code of SKIP_5 or SKIP_10 gives 5 or 10 seconds. Any other value, including SKIP_30,
 * gives 30 seconds.
 */
package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public class SkipManager {
    /**
     * Created on the first get() call and reused after that.
     */
    private static SkipManager sSkipManager;
    /**
     * Preference keys holding a SKIP_* code, not a number of seconds; the back key drives the back
     * getters and the ahead key drives the ahead getters.
     */
    public static String skipBackIncrementSetting = "libsynBackIncrement";
    public static String skipAheadIncrementSetting = "libsynAheadIncrement";
    /**
     * Codes as stored in preferences: code 2 (SKIP_30) means 30 seconds, not 2.
     */
    public static final int SKIP_5 = 0;
    public static final int SKIP_10 = 1;
    public static final int SKIP_30 = 2;

    public static SkipManager get() {
        if (sSkipManager == null) {
            sSkipManager = new SkipManager();
        }
        return sSkipManager;
    }

    private SkipManager() {
    }

    /**
     * Broadcasts SKIP_CHANGED so listeners can call the getters again; this method does not write
     * the preference itself.
     */
    public void skipSettingChanged() {
        LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
        broadcast.sendBroadcast("tv.wizzard.podcastapp.SKIP_CHANGED");
    }

    public int getBackImageResource() {
        int retVal;
        // SKIP_30 shares the default branch, so an unrecognised or out-of-range code still shows
        // the 30-second icon.
        switch (Utils.readIntPreference(skipBackIncrementSetting)) {
            case SKIP_10:
                retVal = R.drawable.ic_icons_last10;
                break;
            case SKIP_5:
                retVal = R.drawable.ic_icons_last5;
                break;
            case SKIP_30:
            default:
                retVal = R.drawable.ic_icons_last30;
                break;
        }
        return retVal;
    }

    public int getAheadImageResource() {
        int retVal;
        switch (Utils.readIntPreference(skipAheadIncrementSetting)) {
            case SKIP_10:
                retVal = R.drawable.ic_icons_next10;
                break;
            case SKIP_5:
                retVal = R.drawable.ic_icons_next5;
                break;
            case SKIP_30:
            default:
                retVal = R.drawable.ic_icons_next30;
                break;
        }
        return retVal;
    }

    /**
     * Example: a stored ahead code of 1 matches SKIP_10 and returns 10; a stored 7 falls to the
     * default and returns 30.
     */
    public int getAheadInterval() {
        int increment;
        switch (Utils.readIntPreference(skipAheadIncrementSetting)) {
            case SKIP_10:
                increment = 10;
                break;
            case SKIP_5:
                increment = 5;
                break;
            case SKIP_30:
            default:
                increment = 30;
                break;
        }
        return increment;
    }

    public int getBackInterval() {
        int increment;
        switch (Utils.readIntPreference(skipBackIncrementSetting)) {
            case SKIP_10:
                increment = 10;
                break;
            case SKIP_5:
                increment = 5;
                break;
            case SKIP_30:
            default:
                increment = 30;
                break;
        }
        return increment;
    }
}
