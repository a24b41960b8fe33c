package tv.wizzard.podcastapp.Alarm;

import android.preference.PreferenceManager;

import java.util.Calendar;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The settings of the single alarm, saved in the preferences. The time of day is a minute stamp,
 * whole minutes since the epoch, and -1 means no time is stored.
 */
public class AlarmDetails {
    private static final String PREF_TIME_OF_DAY = "LibsynAlarmTimeOfDay";
    private static final String PREF_EPISODE_ID = "LibsynAlarmEpisodeId";
    private static final String PREF_DEST_ID = "LibsynAlarmDestId";
    private static final String PREF_SNOOZE = "LibsynAlarmSnooze";
    private static final String PREF_VOLUME = "LibsynAlarmVolume";
    private static final String PREF_ACTIVE = "LibsynAlarmActive";

    private long mTimeOfDay = -1;
    private long mEpisodeId;
    private long mDestId;
    private boolean mSnooze;
    /**
     * Percent of the device's media volume, 0 to 100.
     */
    private int mVolume = 100;
    private boolean mAlarmActive;

    public void readFromPrefs() {
        mTimeOfDay = PreferenceManager.getDefaultSharedPreferences(LibsynApp.getContext()).getLong(PREF_TIME_OF_DAY, -1);
        mEpisodeId = Utils.readLongPreference(PREF_EPISODE_ID);
        mDestId = Utils.readLongPreference(PREF_DEST_ID);
        mSnooze = Utils.readBooleanPreference(PREF_SNOOZE);
        mVolume = Utils.readIntPreference(PREF_VOLUME, 100);
        mAlarmActive = Utils.readBooleanPreference(PREF_ACTIVE);
    }

    public void saveToPrefs() {
        Utils.saveLongPreference(mTimeOfDay, PREF_TIME_OF_DAY);
        Utils.saveLongPreference(mEpisodeId, PREF_EPISODE_ID);
        Utils.saveLongPreference(mDestId, PREF_DEST_ID);
        Utils.saveBooleanPreference(mSnooze, PREF_SNOOZE);
        Utils.saveIntPreference(mVolume, PREF_VOLUME);
        Utils.saveBooleanPreference(mAlarmActive, PREF_ACTIVE);
    }

    /**
     * Today's date at the given minutes after midnight, local time, as a minute stamp. For
     * example, 390 gives today at 06:30.
     */
    public static long convertToMinuteStamp(int dayMinutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, dayMinutes / 60);
        calendar.set(Calendar.MINUTE, dayMinutes % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 60000;
    }

    /**
     * The local time of day of a minute stamp, in minutes after midnight, or -1 when no time is
     * stored (a negative stamp).
     */
    public static int convertToDayMinutes(long minuteStamp) {
        if (minuteStamp < 0)
            return -1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(minuteStamp * 60000);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    public long getTimeOfDay() {
        return mTimeOfDay;
    }

    public void setTimeOfDay(long timeOfDay) {
        mTimeOfDay = timeOfDay;
    }

    public long getEpisodeId() {
        return mEpisodeId;
    }

    public void setEpisodeId(long episodeId) {
        mEpisodeId = episodeId;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) {
        mDestId = destId;
    }

    public boolean isSnooze() {
        return mSnooze;
    }

    public void setSnooze(boolean snooze) {
        mSnooze = snooze;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public boolean isAlarmActive() {
        return mAlarmActive;
    }

    public void setAlarmActive(boolean alarmActive) {
        mAlarmActive = alarmActive;
    }
}
