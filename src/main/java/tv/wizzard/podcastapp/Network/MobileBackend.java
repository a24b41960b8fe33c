/*
 * Client for the app's mobile backend, built on the getUrl and postUrl calls inherited from
 * UrlLoader. Each fetch method clears the previous response, builds a GET URL from a base-URL
 * string resource plus query parameters, and calls doRequest. doRequest parses the body with Gson
 * into parsedResponse and reports success only for a non-empty list or map. Callers then read
 * fields through the getXForKey and getXForKeyAtIndex accessors, which return fixed defaults when
 * a value is missing or has the wrong type. Because the result lives in instance fields, an
 * instance holds only one response at a time, and it must be read before the next request.
 * AsyncSend and AsyncSendWithResult run requests off the calling thread.
 */
package tv.wizzard.podcastapp.Network;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginFragment;

public class MobileBackend extends UrlLoader {
  private static final String TAG = "MobileBackend";
  /**
   * Raw body of the most recent request; it is null until a response arrives.
   */
  private String jsonResponse;
  /**
   * Opaque value that a caller attaches to this backend; nothing in this class reads it.
   */
  private Object mUserObject;

  /**
   * Gson result of the last doRequest: a List, a Map, or the value under parsedKey. All the
   * accessors read from it.
   */
  protected Object parsedResponse;

  /**
   * Replaces the parsed result, so the accessors then read the supplied object instead of a
   * fetched one.
   */
  public void setParsedResponse(Object response) {
    parsedResponse = response;
  }

  /**
   * A destId greater than 0 gets this class; 0 or a negative id gets RSSMobileBackend.
   */
  public static MobileBackend BackendFactory(long destId) {
    if (destId > 0) {
      return new MobileBackend();
    } else {
      return new RSSMobileBackend();
    }
  }

  /**
   * Calls app/init/ for one destination. It returns true only when the response is a non-empty
   * list or map; network or parse exceptions are logged and reported as false.
   */
  public boolean fetchShow(String destId) {
    jsonResponse = null;
    parsedResponse = null;
    String urlString = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "app/init/";
    Uri.Builder uBuilder = Uri.parse(urlString)
        .buildUpon()
        .appendQueryParameter("version", Utils.getPackageVersion())
        .appendQueryParameter("destination_id", destId);
    // init_token is added only when the string resource is non-empty.
    if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.init_token))) {
      uBuilder.appendQueryParameter("init_token", LibsynApp.getContext().getResources().getString(R.string.init_token));
    }
    String myURL = uBuilder.build().toString();

    try {
      if (doRequest(myURL, null, null)) {
        return true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to fetch show", e);
    }

    return false;
  }

  /**
   * The response is narrowed to its "items" value, so parsedResponse afterwards holds the item
   * list itself. Up to 3 attempts are made.
   */
  public boolean fetchItems(String baseUrl, int page, boolean includeDeleted) {
    int tries = 0;
    boolean success = false;
    // Retry only when the request throws; a completed request returns its result directly
    while (!success && tries < 3) {
      tries++;
      jsonResponse = null;
      parsedResponse = null;
      try {
        long lastLogin = Utils.readLongPreference("LibsynLastLogin");
        Uri.Builder uBuilder = Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter("page", Integer.toString(page))
            .appendQueryParameter("libapp_version", Utils.getPackageVersion());
        if (includeDeleted) {
          // deleted_items=true is sent only on request; otherwise the parameter is left out
          // entirely.
          uBuilder.appendQueryParameter("deleted_items", "true");
        }
        String myURL = uBuilder.build().toString();

        if (doRequest(myURL, null, "items")) {
          return true;
        } else {
          return false;
        }
      } catch (Exception e) {
        Log.e(TAG, "Failed to fetch items", e);
      }
    }

    return false;
  }

  /**
   * Pages alerts newest first: for example, offset 20 with count 10 sends offset=20&size=10.
   * destId must parse as a long, and this parse runs outside the try block.
   */
  public boolean fetchAlerts(String destId, int offset, int count) {
    jsonResponse = null;
    parsedResponse = null;
    String urlString = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "app/push-notifications/";
    Uri.Builder uBuilder = Uri.parse(urlString)
        .buildUpon()
        .appendQueryParameter("version", Utils.getPackageVersion())
        .appendQueryParameter("destination_id", destId)
        .appendQueryParameter("sort_direction", "desc")
        .appendQueryParameter("offset", Integer.toString(offset))
        .appendQueryParameter("size", Integer.toString(count));
    // The login token is looked up per destination and is sent only when non-empty.
    String authToken = LoginFragment.getLoginToken(Long.parseLong(destId));
    if (!Utils.empty(authToken)) {
      uBuilder.appendQueryParameter("auth_token", authToken);
    }
    String myURL = uBuilder.build().toString();

    try {
      if (doRequest(myURL, null, null)) {
        return true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to fetch items", e);
    }

    return false;
  }

  public boolean doLogin(String login, String password, String token) {
    jsonResponse = null;
    parsedResponse = null;
    String urlString = LibsynApp.getContext().getResources().getString(R.string.libsyn_mylibsyn_base_url) + "app/login/";
    Uri.Builder uBuilder = Uri.parse(urlString)
        .buildUpon()
        .appendQueryParameter("version", Utils.getPackageVersion());
    // A non-empty token replaces the credentials, so neither email nor password is sent on that
    // path.
    if (!Utils.empty(token)) {
      uBuilder.appendQueryParameter("token", token);
    } else {
      // The password travels as the encryptPassword output, and encrypted=true is sent alongside
      // it.
      String maskedPass = encryptPassword(password);
      uBuilder.appendQueryParameter("email", login);
      uBuilder.appendQueryParameter("password", maskedPass);
      uBuilder.appendQueryParameter("encrypted", "true");
    }
    String myURL = uBuilder.build().toString();

    try {
      if (doRequest(myURL, null, null)) {
        return true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to do Login", e);
    }

    return false;
  }

  public boolean doRegistration(String login, String password) {
    String maskedPass = encryptPassword(password);

    jsonResponse = null;
    parsedResponse = null;
    String urlString = LibsynApp.getContext().getResources().getString(R.string.libsyn_mylibsyn_base_url) + "app/register/";
    Uri.Builder uBuilder = Uri.parse(urlString)
        .buildUpon()
        .appendQueryParameter("version", Utils.getPackageVersion());
    uBuilder.appendQueryParameter("email", login);
    uBuilder.appendQueryParameter("password", maskedPass);
    uBuilder.appendQueryParameter("encrypted", "true");
    String myURL = uBuilder.build().toString();

    try {
      if (doRequest(myURL, null, null)) {
        return true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to do Login", e);
    }

    return false;
  }

  /**
   * Ignored for show ids of 0 or below, and for apps whose app_catalog_id resource is not "1". The
   * request runs in the background; its response is only logged, and parsedResponse is not set.
   */
  public void sendAddShowNotification(boolean add, long showId) {
    if (showId <= 0) {
      return;
    }

    if (LibsynApp.getContext().getResources().getString(R.string.app_catalog_id).equals("1")) {
      jsonResponse = null;
      parsedResponse = null;
      String urlString = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "app/update-directory-install-count/";
      Uri.Builder uBuilder = Uri.parse(urlString)
          .buildUpon()
          .appendQueryParameter("show_id", "" + showId)
          .appendQueryParameter("show_type", "internal");
      if (!add) {
        // The add parameter is sent only when a show is removed.
        uBuilder.appendQueryParameter("add", "false");
      }
      String myURL = uBuilder.build().toString();
      AsyncSend asyncSend = new AsyncSend(this);
      asyncSend.execute(myURL);
    }
  }

  /**
   * The code is sent as the email parameter. The call does not wait for the response; AsyncSend
   * only logs it.
   */
  public boolean sendRegistration(String code, String destId) {
    jsonResponse = null;
    parsedResponse = null;
    String urlString = LibsynApp.getContext().getResources().getString(R.string.libsyn_mylibsyn_base_url) + "app/welcome/";
    Uri.Builder uBuilder = Uri.parse(urlString)
        .buildUpon()
        .appendQueryParameter("version", Utils.getPackageVersion())
        .appendQueryParameter("destination_id", destId)
        .appendQueryParameter("email", code);
    String myURL = uBuilder.build().toString();
    AsyncSend asyncSend = new AsyncSend(this);
    asyncSend.execute(myURL);

    return false;
  }

  public boolean fetchCatalog(String catalogId) {
    jsonResponse = null;
    parsedResponse = null;
    String urlString = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "catalog/init/";
    Uri.Builder uBuilder = Uri.parse(urlString)
        .buildUpon()
        .appendQueryParameter("version", Utils.getPackageVersion())
        .appendQueryParameter("catalog_id", catalogId);
    // The token stored for destination 0 is used. It is skipped when empty or equal to "free".
    String authToken = LoginFragment.getLoginToken(0L);
    if (!Utils.empty(authToken) && !"free".equals(authToken)) {
      uBuilder.appendQueryParameter("auth_token", authToken);
    }
    if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.init_token))) {
      uBuilder.appendQueryParameter("init_token", LibsynApp.getContext().getResources().getString(R.string.init_token));
    }
    String myURL = uBuilder.build().toString();

    try {
      if (doRequest(myURL, null, null)) {
        // A numeric nonzero force_reauthentication field in the response starts the logout path
        // below.
        boolean mustReAuth = getNumberBooleanForKey("force_reauthentication");

        // The destination checks below run only for private apps with a logged-in user.
        if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && LoginFragment.isLoggedIn()) {
          Map<String, String> validDestMap = null;
          Object miscValidDestIds = getObjectForKey("dest_ids");
          // Keys and values of dest_ids are saved as two separate preference sets, and each set
          // drops duplicates.
          if (miscValidDestIds instanceof Map) {
            validDestMap = (Map<String, String>) miscValidDestIds;
            Set<String> validDestKeyStringSet = new HashSet<>();
            Set<String> validDestValuesStringSet = new HashSet<>();

            for (Map.Entry<String, String> entry : validDestMap.entrySet()) {
              validDestKeyStringSet.add(entry.getKey());
              validDestValuesStringSet.add(entry.getValue());
            }
            Utils.saveStringSetPreference(validDestKeyStringSet, "LibsynValidShows");
            Utils.saveStringSetPreference(validDestValuesStringSet, "LibsynValidShowIds");
          }

          // Remove premium shows that are no longer among the valid destinations
          ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows("");
          // Positioning before the first row lets the moveToNext loop visit every show, starting
          // with the first.
          cursor.moveToPosition(-1);
          while (cursor.moveToNext()) {
            boolean destIsValid = false;
            Show show = cursor.getShow();
            // The map keys are compared with each show's destination id as strings. When dest_ids
            // is absent, no show counts as valid.
            if (validDestMap != null) {
              for (Map.Entry<String, String> entry : validDestMap.entrySet()) {
                String key = entry.getKey();
                if (key.equals(String.valueOf(show.getDestId()))) {
                  destIsValid = true;
                  break;
                }
              }
              if (destIsValid) {
                continue;
              }
            }
            // Only shows with premium content are uninstalled, and their downloads and favorites
            // are removed with them; other shows are kept even when not valid.
            if (show.hasPremium()) {
              show.uninstallShow(LibsynApp.getContext());
              DownloadsManager.get().deleteAllDownloads(show.getDestId());
              FavoritesManager.get().removeAllFavorited(show.getDestId());
            }
          }
          cursor.close();

          // A logged-in token that is not "free" but has no valid destinations also forces
          // re-authentication.
          if (!"free".equals(authToken) && (validDestMap == null || validDestMap.size() == 0)) {
            mustReAuth = true;
          }
        }

        // Logging out is followed by a DB_SHOW_UPDATED broadcast, so listeners can refresh the
        // show list.
        if (mustReAuth) {
          LoginFragment.logout();
          new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", null);
        }
        // Returns true even after a forced logout, because the catalog request itself succeeded.
        return true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to fetch show", e);
    }

    return false;
  }

  public boolean fetchCategories(String catalogId) {
    jsonResponse = null;
    parsedResponse = null;
    String urlString = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "catalog/categories/";
    Uri.Builder uBuilder = Uri.parse(urlString)
        .buildUpon()
        .appendQueryParameter("version", Utils.getPackageVersion())
        .appendQueryParameter("catalog_id", catalogId);
    String myURL = uBuilder.build().toString();

    try {
      if (doRequest(myURL, null, null)) {
        return true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to fetch categories", e);
    }

    return false;
  }

  /**
   * Uses GET when postParams is null and POST otherwise. IOExceptions propagate to the caller.
   * Gson maps JSON objects to Map, arrays to ArrayList and numbers to Double.
   */
  private boolean doRequest(String url, List postParams, String parsedKey) throws IOException {
    if (postParams == null) {
      jsonResponse = getUrl(url);
    } else {
      jsonResponse = postUrl(url, postParams);
    }

    if (jsonResponse == null) {
      return false;
    }

    Log.i(TAG, "Received json: " + jsonResponse);
    Gson gson = new Gson();
    parsedResponse = gson.fromJson(jsonResponse, Object.class);

    // Narrowing happens only when the top level is a Map. A missing key leaves null. Example:
    // {"items":[]} with key "items" becomes an empty list.
    if (parsedKey != null) {
      if (parsedResponse instanceof Map) {
        parsedResponse = ((Map<String, Object>) parsedResponse).get(parsedKey);
      }
    }

    // An empty container, a scalar or null gives false, even though parsedResponse keeps that
    // value.
    if ((parsedResponse instanceof ArrayList && ((ArrayList<Object>) parsedResponse).size() > 0) || (parsedResponse instanceof Map && ((Map<String, Object>) parsedResponse).size() > 0)) {
      return true;
    }
    return false;
  }

  /**
   * catalogId must be non-null. "1" switches to the directory endpoint and adds external=0. search
   * and category_id are sent only when non-empty or positive. The result reaches the callback
   * through AsyncSendWithResult.
   */
  public void fetchShowsForCategory(final BackendCallback callback, long category_id, String catalogId, String searchTerm, int start, int limit) {
    jsonResponse = null;
    parsedResponse = null;
    String endpoint = "search-catalog-shows/";
    if (catalogId.equals("1")) {
      endpoint = "search-directory-shows/";
    }
    String urlString = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "app/" + endpoint;
    Uri.Builder uBuilder = Uri.parse(urlString)
        .buildUpon()
        .appendQueryParameter("version", Utils.getPackageVersion())
        .appendQueryParameter("catalog_id", catalogId)
        .appendQueryParameter("start", String.valueOf(start))
        .appendQueryParameter("limit", String.valueOf(limit));
    Application app = ApplicationManager.get().getApplication();
    if (app != null && app.getShowSort().equals("position")) {
      uBuilder.appendQueryParameter("sort", "position");
    }
    if (catalogId.equals("1")) {
      uBuilder.appendQueryParameter("external", "0");
    }
    if (searchTerm != null && searchTerm.length() > 0) {
      uBuilder = uBuilder.appendQueryParameter("search", searchTerm);
    }
    if (category_id > 0) {
      uBuilder = uBuilder.appendQueryParameter("category_id", String.valueOf(category_id));
    }
    String myURL = uBuilder.build().toString();

    AsyncSendWithResult asyncSend = new AsyncSendWithResult(this, callback);
    asyncSend.execute(myURL);
  }

  /**
   * Returns "{md5}" followed by the Base64 of the MD5 digest of the UTF-8 bytes. Flag 0 is
   * Base64.DEFAULT, which ends with a newline that trim() removes. Any exception, including a null
   * password, yields "".
   */
  public static String encryptPassword(String pw) {
    String newPassword = "";
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] hash = md.digest(pw.getBytes("UTF-8"));
      newPassword = "{md5}" + Base64.encodeToString(hash, 0);
      newPassword = newPassword.trim();
    } catch (Exception e) {
    }
    return newPassword;
  }

  /**
   * Returns null when parsedResponse is not a list or the index is past its end.
   */
  public Object getObjectForArrayIndex(int itemNum) {
    if (parsedResponse instanceof ArrayList && itemNum < ((ArrayList<Object>) parsedResponse).size()) {
      return ((ArrayList<Object>) parsedResponse).get(itemNum);
    }
    return null;
  }

  public Object getObjectForKey(String key) {
    return getObjectForKey(parsedResponse, key);
  }

  public boolean getNumberBooleanForKey(String key) {
    return getNumberBooleanForKey(parsedResponse, key);
  }

  public int getIntForKey(String key) {
    return getIntForKey(parsedResponse, key);
  }

  public String getStringForKey(String key) {
    return getStringForKey(parsedResponse, key);
  }

  /**
   * These AtIndex accessors cast the element to Map, so the list elements are expected to be JSON
   * objects.
   */
  public boolean getNumberBooleanForKeyAtIndex(String key, int index) {
    Map<String, Object> item = (Map<String, Object>) getObjectForArrayIndex(index);
    return getNumberBooleanForKey(item, key);
  }

  public boolean getBooleanForKeyAtIndex(String key, int index) {
    Map<String, Object> item = (Map<String, Object>) getObjectForArrayIndex(index);
    return getBooleanForKey(item, key);
  }

  public int getIntForKeyAtIndex(String key, int index) {
    Map<String, Object> item = (Map<String, Object>) getObjectForArrayIndex(index);
    return getIntForKey(item, key);
  }

  public String getStringForKeyAtIndex(String key, int index) {
    Map<String, Object> item = (Map<String, Object>) getObjectForArrayIndex(index);
    return getStringForKey(item, key);
  }

  /**
   * Without a cast, an element that is not a map simply yields null.
   */
  public Object getObjectForKeyAtIndex(String key, int index) {
    Object map = getObjectForArrayIndex(index);
    return getObjectForKey(map, key);
  }

  private Object getObjectForKey(Object item, String key) {
    if (item instanceof Map) {
      return ((Map<String, Object>) item).get(key);
    }
    return null;
  }

  /**
   * Gson delivers numbers as Double. The value is truncated to int, so 1.0 gives true, 0.5 gives
   * false, and a JSON true gives false.
   */
  private boolean getNumberBooleanForKey(Object item, String key) {
    boolean returnVal = false;
    if (item instanceof Map) {
      Object oValue = ((Map<String, Object>) item).get(key);
      if (oValue instanceof Double) {
        if (((Double) oValue).intValue() != 0) {
          returnVal = true;
        }
      }
    }
    return returnVal;
  }

  /**
   * Only real JSON booleans count; a numeric 1 returns false here.
   */
  private boolean getBooleanForKey(Object item, String key) {
    if (item instanceof Map) {
      Object oValue = ((Map<String, Object>) item).get(key);
      if (oValue instanceof Boolean) {
        return ((Boolean) oValue).booleanValue();
      }
    }
    return false;
  }

  /**
   * Returns "" for a key that is missing or not a string.
   */
  private String getStringForKey(Object item, String key) {
    if (item instanceof Map) {
      Object oValue = ((Map<String, Object>) item).get(key);
      if (oValue instanceof String) {
        return (String) oValue;
      }
    }
    return "";
  }

  /**
   * Returns -1 when the key is missing or not numeric. A Double is truncated, so 3.9 gives 3.
   */
  private int getIntForKey(Object item, String key) {
    if (item instanceof Map) {
      Object oValue = ((Map<String, Object>) item).get(key);
      if (oValue instanceof Integer) {
        return ((Integer) oValue).intValue();
      } else if (oValue instanceof Double) {
        return ((Double) oValue).intValue();
      }
    }
    return -1;
  }

  /**
   * Sends the stored last-login time and the check type along with the destination. destId must
   * parse as a long.
   */
  public boolean fetchPremiumState(String destId, String type) {
    jsonResponse = null;
    parsedResponse = null;
    String urlString = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "app/check-state/";
    long lastLogin = Utils.readLongPreference("LibsynLastLogin");
    Uri.Builder uBuilder = Uri.parse(urlString)
        .buildUpon()
        .appendQueryParameter("LibsynLastLogin", String.valueOf(lastLogin))
        .appendQueryParameter("version", Utils.getPackageVersion())
        .appendQueryParameter("destination_id", destId)
        .appendQueryParameter("check_type", type);
    String authToken = LoginFragment.getLoginToken(Long.parseLong(destId));
    if (!Utils.empty(authToken)) {
      uBuilder.appendQueryParameter("auth_token", authToken);
    }
    String myURL = uBuilder.build().toString();

    try {
      if (doRequest(myURL, null, null)) {
        return true;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to fetch items", e);
    }

    return false;
  }

  /**
   * Sends a request without waiting for a result; it is used by sendAddShowNotification and
   * sendRegistration.
   */
  private static class AsyncSend extends AsyncTask<String, Void, Void> {
    private final MobileBackend mMobileBackend;

    public AsyncSend(MobileBackend mobileBackend) {
      mMobileBackend = mobileBackend;
    }

    @Override
    protected Void doInBackground(String... params) {
      try {
        // Calls getUrl directly, so the backend's parsed state is left untouched.
        String response = mMobileBackend.getUrl(params[0]);
        Log.i(TAG, "Response: " + response);
      } catch (IOException e) {
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Runs doRequest in the background, which fills the backend's parsedResponse. onPostExecute then
   * runs on the main thread and calls callbackComplete with the backend, or callbackError.
   */
  public static class AsyncSendWithResult extends AsyncTask<String, Void, Void> {
    private final MobileBackend mMobileBackend;
    private BackendCallback mCallback;
    private boolean mSuccess;

    public AsyncSendWithResult(MobileBackend mobileBackend, BackendCallback callback) {
      mMobileBackend = mobileBackend;
      mCallback = callback;
    }

    @Override
    protected Void doInBackground(String... params) {
      mSuccess = false;
      try {
        if (mMobileBackend.doRequest(params[0], null, null)) {
          mSuccess = true;
        }
      } catch (Exception e) {
        // Exceptions leave mSuccess false, so the caller receives callbackError.
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      if (mSuccess) {
        mCallback.callbackComplete(mMobileBackend);
      } else {
        mCallback.callbackError();
      }
    }
  }

  /**
   * On success the callback reads results from the passed backend through its accessors.
   */
  public interface BackendCallback {
    public void callbackComplete(MobileBackend backend);

    public void callbackError();
  }

  /**
   * Stored unchanged and returned by getUserObject, so a caller can recover its own context from
   * the backend passed to a callback.
   */
  public void setUserObject(Object userObject) {
    mUserObject = userObject;
  }

  public Object getUserObject() {
    return mUserObject;
  }
}
