/*
 * Holds one catalog category's list of shows, filled either from the remote backend or from the
 * local database of the user's shows. fetchShows starts an asynchronous request, and
 * callbackComplete later appends the shows that pass release-date and subscription filters. Both
 * loading paths, and a failed request, end by calling categoriesUpdated so the owner can refresh.
 * The list is created by fetchShows or getMyShows, and callbackComplete adds to it without
 * creating it.
 */
package tv.wizzard.podcastapp.CatalogData;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class CatalogCategory implements MobileBackend.BackendCallback
{
    private static final String TAG = "CatalogCategory";

    private long mCategoryId;
    private String mCategoryName;
    /**
     * Null until the first load; the count, lookup and contains methods treat null as empty.
     */
    private ArrayList<Show> mCategoryShows;
    private final CatalogCategoryCallback mCallback;

    public int getShowCount() {
        if (mCategoryShows == null)
            return 0;
        return mCategoryShows.size();
    }

    /**
     * A position at or past the end returns null instead of throwing.
     */
    public Show getShowAtPosition(int position) {
        if (mCategoryShows != null && mCategoryShows.size() > position)
            return mCategoryShows.get(position);
        return null;
    }

    public boolean containsShow(long destId) {
        if (mCategoryShows == null)
            return false;
        for (Show show : mCategoryShows) {
            if (show.getDestId() == destId)
                return true;
        }
        return false;
    }

    public interface CatalogCategoryCallback {
        void categoriesUpdated();
    }

    public CatalogCategory(long categoryId, String categoryName, CatalogCategoryCallback callback) {
        mCategoryId = categoryId;
        mCategoryName = categoryName;
        mCallback = callback;
    }

    public long getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() { return mCategoryName; }

    public ArrayList<Show> getCategoryShows() { return mCategoryShows; }

    /**
     * Paging works through offset: offset 0 starts a new list, and a later offset appends to the
     * shows already held.
     */
    public void fetchShows(String query, int offset, int limit)
    {
        if (mCategoryShows == null || offset == 0) {
            // if offset is 0, then it is implied that an entirely new query is being made. empty list
            mCategoryShows = new ArrayList<>();
        }
        // A fresh backend is used per request, and it reports back to this object through
        // callbackComplete or callbackError.
        MobileBackend backend = new MobileBackend();
        backend.fetchShowsForCategory(this, mCategoryId,
                LibsynApp.getContext().getResources().getString(R.string.app_catalog_id),
                query, offset, limit);
    }

    public void getMyShows(String query)
    {
        // The local query is synchronous, so the list is rebuilt in full and the listener is
        // notified right away.
        mCategoryShows = new ArrayList<>();
        ShowDatabase.ShowCursor showCursor = ShowManager.get().queryMyShows(query);
        // Placing the cursor before the first row lets the loop's first moveToNext land on row 0.
        showCursor.moveToPosition(-1);
        while (showCursor.moveToNext()) {
            Show show = showCursor.getShow();
            mCategoryShows.add(show);
        }
        showCursor.close();

        mCallback.categoriesUpdated();
    }

    @Override
    public void callbackComplete(MobileBackend backend) {
        Log.i("CatalogCategory", "Called with backend:" + backend.toString());

        Object resultsObj = backend.getObjectForKey("results");
        // Anything other than a list adds no shows, but the listener is still notified at the end.
        if (resultsObj instanceof List) {
            // Only a private build loads the stored sets, and the premium check further down is
            // skipped when they stay null.
            boolean private_version = LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1");
            List<Map> results = (List<Map>) resultsObj;

            Set<String> validShows = null;
            Set<String> validPremiumShowIds = null;

            if (private_version) {
                validShows = Utils.readStringSetPreference("LibsynValidShows");
                validPremiumShowIds = Utils.readStringSetPreference("LibsynValidShowIds");
            }

            // The cutoff is one year before now; for example, a release date 400 days ago falls
            // before it and is skipped.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -365);
            Date currentDate = calendar.getTime();

            for (Object result : results) {
                if (result instanceof Map) {
                    Map resultObj = (Map) result;

                    if (resultObj.get("destination_id") == null) {
                        continue;
                    }
                    // Numeric fields are expected as Double, e.g. 12345.0 becomes destination id
                    // 12345.
                    long destId = ((Double)resultObj.get("destination_id")).longValue();

                    // When the catalog id is "1", only shows released within the last year are
                    // kept; a missing or unparseable release date also drops the show.
                    if (LibsynApp.getContext().getResources().getString(R.string.app_catalog_id).equals("1")) {
                        try {
                            String releaseDateStr = (String) resultObj.get("release_date");
                            if (releaseDateStr != null)
                            {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // Release dates are read as UTC timestamps in the form "yyyy-MM-dd
                                // HH:mm:ss".
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date releaseDate = sdf.parse(releaseDateStr);
                                if (releaseDate.before(currentDate)) {
                                    continue;
                                }
                            }
                            else
                                continue;
                        } catch (ParseException ex) {
                            continue; //bad release date, skip it
                        }
                    }

                    // has_premium is expected as the string "1"; a missing value counts as no
                    // premium.
                    boolean hasPremium = resultObj.get("has_premium") == null ? false : ((String) resultObj.get("has_premium")).equals("1");
                    // make sure that if the show has premium content, we're subscribed to it
                    boolean validPremiumShow = validPremiumShowIds != null && validPremiumShowIds.contains(resultObj.get("premium_show_id"));
                    // In a private build, a premium show is kept only when its destination id, as
                    // a string, is in the stored valid set; non-premium shows pass without the
                    // check.
                    if ((validPremiumShow || hasPremium) && validShows != null) {
                        if (!validShows.contains(String.valueOf(destId)))
                            continue; // show was not valid.
                    }

                    Show show = new Show(destId);
                    show.setTitle((String)resultObj.get("show_title"));
                    show.setUrl((String)resultObj.get("icon_url"));
                    show.setDescription((String)resultObj.get("show_description"));
                    show.setShowId(((Double)resultObj.get("show_id")).longValue());

                    mCategoryShows.add(show);
                }
            }
        }

        // Notification happens however many shows were added, including none.
        mCallback.categoriesUpdated();
    }

    @Override
    public void callbackError() {
        // A failed request still reports back, so the listener stops loading.
        mCallback.categoriesUpdated();
    }
}
