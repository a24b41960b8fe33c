package tv.wizzard.podcastapp.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import tv.wizzard.podcastapp.LibsynApp;

/**
 * Static helpers: emptiness checks, preferences (saved value first, then key), network state,
 * download file locations, dates and screen metrics.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * Which file of an item a URL points to. Each kind gets its own file name, so a bonus or
     * wallpaper with the same name as the episode does not overwrite it.
     */
    public enum URL_TYPE {
        MASTER,
        BONUS,
        WALLPAPER
    }

    private static final String[] RFC822_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z"
    };

    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean empty(long l) {
        return l == 0;
    }

    public static boolean empty(Object o) {
        return o == null;
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(LibsynApp.getContext());
    }

    public static void saveStringPreference(String value, String key) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static String readStringPreference(String key) {
        return getPreferences().getString(key, "");
    }

    public static void saveIntPreference(int value, String key) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static int readIntPreference(String key) {
        return readIntPreference(key, 0);
    }

    public static int readIntPreference(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void saveLongPreference(long value, String key) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static long readLongPreference(String key) {
        return getPreferences().getLong(key, 0);
    }

    public static void saveBooleanPreference(boolean value, String key) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static boolean readBooleanPreference(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static void saveStringSetPreference(Set<String> value, String key) {
        getPreferences().edit().putStringSet(key, value).apply();
    }

    /**
     * Returns a copy, empty when nothing is saved; the set SharedPreferences hands out must not be
     * changed.
     */
    public static Set<String> readStringSetPreference(String key) {
        return new HashSet<String>(getPreferences().getStringSet(key, new HashSet<String>()));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The active network's type name, for example "WIFI" or "MOBILE"; empty when offline.
     */
    public static String networkConnectionType(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return "";
        return info.getTypeName();
    }

    /**
     * The app's external files folder (or the download location chosen in the settings), or
     * folder/subFolder below it when given. With create set the folders are made. Returns null
     * when external storage is not available or the folders cannot be made.
     */
    public static File getExternalDir(String folder, String subFolder, boolean create) {
        File dir = LibsynApp.getContext().getExternalFilesDir(null);
        // The location chosen on the download location screen, when there is one.
        if (!empty(readStringPreference("libsynSaveLocation")))
            dir = new File(readStringPreference("libsynSaveLocation"));
        if (dir == null)
            return null;
        if (!empty(folder))
            dir = new File(dir, folder);
        if (!empty(subFolder))
            dir = new File(dir, subFolder);
        if (create && !dir.exists() && !dir.mkdirs())
            return null;
        return dir;
    }

    /**
     * The last path segment without the query, prefixed by kind for bonus and wallpaper files.
     * For example "http://h/a/ep.mp3?x=1" gives "ep.mp3" as MASTER and "bonus_ep.mp3" as BONUS.
     * An empty URL gives "".
     */
    public static String getFileNameFromUrl(String url, URL_TYPE type) {
        if (empty(url))
            return "";
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null)
            name = "";
        switch (type) {
            case BONUS:
                return "bonus_" + name;
            case WALLPAPER:
                return "wallpaper_" + name;
            case MASTER:
            default:
                return name;
        }
    }

    /**
     * The name older versions saved downloads under: everything after the last slash, query
     * included.
     */
    public static String getLegacyFileNameFromUrl(String url) {
        if (empty(url))
            return "";
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * The folder part of a relative path, for example "app/42/ep.mp3" gives "app/42".
     */
    public static String getPathNameFromUrl(String path) {
        if (empty(path))
            return "";
        int idx = path.lastIndexOf('/');
        if (idx < 0)
            return "";
        return path.substring(0, idx);
    }

    /**
     * Parses an RFC 822 date as found in RSS pubDate, with or without the day name and seconds.
     * Returns null when the text matches none of the forms.
     */
    public static Date parseRfc822DateString(String dateText) {
        if (empty(dateText))
            return null;
        String text = dateText.trim();
        for (String format : RFC822_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        Log.e(TAG, "Unable to parse date " + dateText);
        return null;
    }

    public static String getPackageVersion() {
        Context context = LibsynApp.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "Unable to read package version", e);
            return "";
        }
    }

    public static Point getScreenSize() {
        WindowManager wm = (WindowManager) LibsynApp.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getStatusBarHeight() {
        Resources res = LibsynApp.getContext().getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            return res.getDimensionPixelSize(resourceId);
        return 0;
    }
}
