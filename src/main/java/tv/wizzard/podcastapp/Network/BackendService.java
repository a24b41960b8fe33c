/*
 * Keeps the local show, episode, alert and category database in step with the mobile backend,
 * running as an IntentService that a repeating alarm wakes every hour. Each intent takes the
 * shared login lock and checks connectivity. It then refreshes either the catalog plus every
 * stored show, or a single show chosen by an extra or by the app's own dest id. A show update
 * fetches its metadata, then pages episodes one page per intent: each page re-queues this service
 * with a parcelled ShowParseProgress, first through new pages back to the previous cutoff, then
 * through a deleted-items pass. At the end it recounts content flags, runs auto downloads and
 * alerts, and broadcasts completion; because continuations of different shows interleave in one
 * queue, each intent restores the current show and backend fields before use.
 */
package tv.wizzard.podcastapp.Network;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.ItemCategoryDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.AutoDownloadManager;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ItemCategoryManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Managers.ShowParseProgress;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginFragment;

/**
 * Intents are handled one at a time on the service's worker thread, so the instance fields below
 * carry state between sequential intents but are never touched by two intents at once.
 */
public class BackendService extends IntentService {

	/**
	 * 1000 × 60 × 60 = 3,600,000 ms, the repeat period passed to setRepeating in scheduleBackend.
	 */
	private static final int POLL_INTERVAL = 1000 * 60 * 60; // 60 minutes
	/**
	 * Used only as the alert page length in updateAlerts.
	 */
	private static final int EPISODE_REQUEST_SIZE = 25;

	/**
	 * Built at field initialisation with the service itself as the context.
	 */
	private LibsynBroadcast mBroadcast = new LibsynBroadcast(this);

	/**
	 * Declaration order sets the ordinal ranking used by Role.isGreater: NONE < LOW < MED < HIGH <
	 * PDF.
	 */
	private static enum RoleQuality {NONE, LOW, MED, HIGH, PDF};
	
	private static final String TAG = "BackendService";
	
	/**
	 * Set by catalogInit from the catalog's enable_categories value; after a failed catalog fetch
	 * it keeps whatever value it held.
	 */
	private boolean					mCategoriesEnabled;
	/**
	 * Show being updated; set by updateShow or reloaded from the database for a continuation
	 * intent, and read by the item, alert and completion helpers.
	 */
	private Show					mShow;
	/**
	 * Backend for the current show; for continuations it comes from mMobileBackends, which is why
	 * completeUpdate removes the map entry only once paging ends.
	 */
	private MobileBackend			mMobileBackend;
	// The backend of each show still being paged, so continuation intents of different shows
	// (JSON or RSS) each go on with the backend that fetched their show.
	private Map<Long, MobileBackend>	mMobileBackends = new HashMap<Long, MobileBackend>();
	/**
	 * Reset for each item in updateItem and set by any helper that switches on a show-level flag,
	 * so that item triggers one DB_SHOW_UPDATED broadcast.
	 */
	private boolean					mShowUpdatedByItem;
	
	public static final String EXTRA_REFRESHING = "tv.wizzard.podcastapp.refresh";
	public static final String EXTRA_REFRESH_TYPE = "tv.wizzard.podcastapp.refresh_type";
	public static final String EXTRA_DESTID = "tv.wizzard.podcastapp.destId";
	/**
	 * Private extra that marks an intent as a paging continuation; when present, onHandleIntent
	 * skips the connectivity and show-selection logic.
	 */
	private static final String EXTRA_PARSE_PROGRESS = "tv.wizzard.podcastapp.parseProgress";

	public BackendService() {
		super(TAG);
	}

	/**
	 * Uses request code 0 and the same explicit intent as isBackendScheduled, so that check
	 * matches this PendingIntent. The first run is due at once; an RTC alarm does not wake a
	 * sleeping device, so runs wait until it is awake.
	 */
	public static void scheduleBackend(Context context) {
		// If a backend is already scheduled then don't do anything
		if (isBackendScheduled(context)) {
			return;
		}

		Intent i = new Intent(context, BackendService.class);
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

		// Setup a repeating alarm
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC, 
				System.currentTimeMillis(), POLL_INTERVAL, pi);			
	}

	/**
	 * FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a matching
	 * PendingIntent already exists, as scheduleBackend would have made.
	 */
	public static boolean isBackendScheduled(Context context) {
		// See if PendingIntent exists
		Intent i = new Intent(context, BackendService.class);
		int flags = PendingIntent.FLAG_NO_CREATE;
		return PendingIntent.getService(context, 0, i, flags) != null;
	}

	/**
	 * Every path runs while holding LoginFragment.loginLock, which the finally block releases, so
	 * this handling never overlaps other holders of that lock. A failure in the first block ends
	 * the intent quietly; a failure in a single-show update falls through to the item-count reset
	 * below.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		LoginFragment.loginLock.lock();
		try {
			int refreshType;
			long destId;
			try {
				if (LibsynApp.getContext() == null)
					return;
				
				// Continuation intents carry the progress of a show that is part-way through
				// paging; they bypass the network checks and handle that show's next page.
				ShowParseProgress progress = (ShowParseProgress) intent.getParcelableExtra(EXTRA_PARSE_PROGRESS);
				if (progress != null) {
					// Both fields are reloaded on every continuation because another show's
					// continuation may have run in between and replaced them.
					mShow = ShowManager.get().getShow(progress.getDestId());
					mMobileBackend = mMobileBackends.get(progress.getDestId());
					// A page that fails still ends the show's update with its broadcast.
					try {
						if (updateItems(progress)) {
							completeUpdate(progress);
						}
					} catch (Exception e) {
						sendUpdateCompleteBroadcast(progress.getDestId());
					}
					return;
				}
				// Defaults: refreshType -1 means no type was given, and destId -1 means no
				// particular show was asked for.
				boolean refreshing = intent.getBooleanExtra(EXTRA_REFRESHING, false);
				refreshType = intent.getIntExtra(EXTRA_REFRESH_TYPE, -1);
				destId = intent.getLongExtra(EXTRA_DESTID, -1);
			
				if (!Utils.isNetworkAvailable(this)) {
					// libsyn_offline_sent makes DEVICE_OFFLINE fire once per offline spell; the
					// first run that finds the network again clears it and sends DEVICE_ONLINE.
					if (!Utils.readBooleanPreference("libsyn_offline_sent")) {
						mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DEVICE_OFFLINE");
						Utils.saveBooleanPreference(true, "libsyn_offline_sent");
					}
					// A requested refresh gets an immediate message plus an update-complete
					// broadcast with no destId, so listeners of the refresh still receive a
					// completion.
					if (refreshing) {
						Bundle bundle = new Bundle();
						bundle.putString("title", "Offline");
						bundle.putString("message", "Unable to refresh.  Device is Offline");
							
						LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
						broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE",bundle);
						mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
						return;
					} else if (System.currentTimeMillis() > 
								Utils.readLongPreference("libsyn_last_offline_message") + 60 * 1000) {
						// Reached only when more than 60 × 1000 = 60,000 ms have passed since the
						// stored time; saving the current time restarts that minute, so background
						// runs show this message at most once a minute.
						Utils.saveLongPreference(System.currentTimeMillis(), "libsyn_last_offline_message");
						Bundle bundle = new Bundle();
						bundle.putString("title", "Offline");
						bundle.putString("message", "Device appears to be offline, playback will be limited to downloaded episodes");
							
						LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
						broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE",bundle);
					}
					return;
				} else if (Utils.readBooleanPreference("libsyn_offline_sent")) {
					mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DEVICE_ONLINE");
					Utils.saveBooleanPreference(false, "libsyn_offline_sent");
				}
				
				// With no app dest id configured and no show requested, categories are refreshed
				// first and then every show from queryMyShows is updated in turn. Each show's
				// later pages arrive as queued continuations, so they run only after this loop has
				// finished.
				if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)) &&
						destId == -1) {
					updateCategories();
					mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE");
					ShowDatabase.ShowCursor sc = ShowManager.get().queryMyShows("");
					// Position -1 places the cursor before the first row, so the loop's moveToNext
					// visits every row, including the first.
					sc.moveToPosition(-1);
					while (sc.moveToNext()) {
						Show show = sc.getShow();
						// One show failing ends only its own update, with its broadcast, and the
						// loop goes on to the next show.
						try {
							doUpdateShow(show.getDestId(), refreshType);
						} catch (Exception e) {
							sendUpdateCompleteBroadcast(show.getDestId());
						}
						Log.i(TAG,"updating show "+show.getTitle());
					}
					sc.close();
					return;
				}
			} catch (Exception e) {
				return;
			}
			try {
				// Without an explicit show, the configured app dest id is used. If it does not
				// parse as an integer, destId stays -1 and the reset below is skipped.
				if (destId == -1) {
					destId = Integer.parseInt(getResources().getString(R.string.app_dest_id));
				}
				doUpdateShow(destId, refreshType);	
				return;
			} 
			catch (Exception e) {}
			// Any id other than -1 and 0: a failed single-show update stores an item count of -1
			// for the show and still broadcasts completion for it.
			if (destId > 0 || destId < -1) {
				Show show = ShowManager.get().getShow(destId);
				if (show != null) {
					show.setItemCount(-1);
					ShowManager.get().updateShow(show);
				}
				sendUpdateCompleteBroadcast(destId);
			}
		} finally {
			LoginFragment.loginLock.unlock();
            // The worker pauses half a second after releasing the lock, before the next queued
            // intent, such as a paging continuation, is handled.
            try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
		}

	}
	
	/**
	 * Starts a fresh pass for one show: metadata first, which also copies the stored cutoff into
	 * the progress, then page 1 of the new-items pass. For refresh types -1 and 0 the first page
	 * always re-queues, so completeUpdate runs from a later continuation; other types complete
	 * here at once.
	 */
	private void doUpdateShow(long destId, int refreshType) throws Exception {
       	ShowParseProgress progress = new ShowParseProgress(destId, refreshType);					
		updateShow(destId, progress);
		progress.setUpdateStartTime(new Date(System.currentTimeMillis()));
		progress.setProcessingDeleted(false);
		progress.setPageNumber(1);
		if (doUpdateItems(progress))
			completeUpdate(progress);
		// Continuations do not depend on this field surviving, because each one reloads the show
		// from the database.
		mShow = null;

	}
	
	/**
	 * Ends a show's update. It drops the kept backend, passes the progress cutoff (captured before
	 * itemUpdateComplete stamped a new one) to auto downloads, runs alerts and broadcasts
	 * completion.
	 */
	private void completeUpdate(ShowParseProgress progress) {
		mMobileBackends.remove(progress.getDestId());
		AutoDownloadManager adm = new AutoDownloadManager();
		adm.manageAutoDownloadsForShow(mShow, progress.getCutoffDate());
		doUpdateAlerts(progress); 
		sendUpdateCompleteBroadcast(progress.getDestId());
	}
	
	/**
	 * Listeners read destId from the bundle to tell which show finished.
	 */
	private void sendUpdateCompleteBroadcast(long destId) {
		Bundle bundle = new Bundle();
		bundle.putLong("destId", destId);
		bundle.putLong("destId", destId);
		
		mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE", bundle);
		
	}
	
	/**
	 * Episodes are paged only for refresh type -1 or 0. Any other type reports done, so the caller
	 * goes straight to completion; for example, type 3 fetches show metadata and alerts only.
	 */
	private boolean doUpdateItems(ShowParseProgress progress) throws Exception {
		if (progress.getRefreshType() == -1 || 
				progress.getRefreshType() == 0)
			return updateItems(progress);
		return true;
	}
	
	/**
	 * Alerts are fetched for refresh type -1 or 3, and only when the show's mobile_push_state was
	 * enabled.
	 */
	private void doUpdateAlerts(ShowParseProgress progress) {
		if ((progress.getRefreshType() == -1 || 
				progress.getRefreshType() == 3) 
				&& mShow.hasAlerts()) {
			updateAlerts();
		}
	}
	
	/**
	 * Fetches show metadata into mShow, creating a new Show when none is stored, and saves it. The
	 * backend is registered in mMobileBackends before the fetch, so later pages of this show reuse
	 * it. A failed fetch throws, which ends the update through the caller's catch.
	 */
	private void updateShow(long destId, ShowParseProgress progress) throws Exception {  
		mShow = ShowManager.get().getShow(destId);
		if (mShow == null)
			mShow = new Show(destId);

		mMobileBackend = MobileBackend.BackendFactory(destId);		
		mMobileBackends.put(destId, mMobileBackend);
        if (!mMobileBackend.fetchShow(String.valueOf(destId))) {
        	throw new Exception("Error Fetching Show");
        }
		boolean isAppSpecific = !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        // Reduces to isAppSpecific or an empty URL: a single-show app always takes the backend
        // image, while a catalog app keeps an image URL it already has.
        if (isAppSpecific ||
        	(!isAppSpecific && (Utils.empty(mShow.getUrl()))))
        {
			String imgUrl = mMobileBackend.getStringForKey("image_url");
			if (!Utils.empty(imgUrl)) {
				mShow.setUrl(imgUrl);
			}
        }
		String title = mMobileBackend.getStringForKey("title");
		if (!Utils.empty(title)) {
			mShow.setTitle(title);
		}
		mShow.setLastUpdated(new Date(System.currentTimeMillis()));
		// play_button_thumbnail must be numeric when present; a non-numeric value throws
		// NumberFormatException out of this method.
		if (!Utils.empty(mMobileBackend.getStringForKey("play_button_thumbnail"))) {
			mShow.setThumbnail(Integer.parseInt(mMobileBackend.getStringForKey("play_button_thumbnail")));
		}
		mShow.setWebsite(mMobileBackend.getStringForKey("contact_website"));
		mShow.setTwitter(mMobileBackend.getStringForKey("contact_twitter"));
		mShow.setPhone(mMobileBackend.getStringForKey("contact_phone"));
		mShow.setEmail(mMobileBackend.getStringForKey("contact_email"));
		mShow.setFacebook(mMobileBackend.getStringForKey("contact_facebook"));
		mShow.setTroubleshootingUrl(mMobileBackend.getStringForKey("troubleshooting_url"));
		mShow.setArchivesState(mMobileBackend.getStringForKey("mobile_archives_state"));
		mShow.setCategoriesState(mMobileBackend.getStringForKey("mobile_categories_state"));
		mShow.setTopbarMainImageUrl(mMobileBackend.getStringForKey("topbar_main_image_url"));
		mShow.setItemsUrl(mMobileBackend.getStringForKey("items_url"));

		// background_override_content_url wins over splash_screen_url whenever it is non-empty.
		String bgImage = "";
		if (!Utils.empty(mMobileBackend.getStringForKey("background_override_content_url")))
			bgImage = mMobileBackend.getStringForKey("background_override_content_url");
		else
			bgImage = mMobileBackend.getStringForKey("splash_screen_url");
		mShow.setBgUrl(bgImage);
		
		mShow.setItemCount(mMobileBackend.getIntForKey("item_count"));
		
		if (!Utils.empty(mMobileBackend.getStringForKey("show_description")))
			mShow.setDescription(mMobileBackend.getStringForKey("show_description"));

		String alerts = mMobileBackend.getStringForKey("mobile_push_state");
		// Only the exact value enabled turns alerts on; doUpdateAlerts reads this flag.
		if (alerts.equals("enabled"))
			mShow.setHasAlerts(true);
		else 
			mShow.setHasAlerts(false);
		
		// The extras are cleared before parsing, so one the backend no longer lists does not
		// linger. An entry needs string content_type and content_url, unknown types are ignored,
		// and a later entry of the same type overwrites an earlier one.
		Object extras = mMobileBackend.getObjectForKey("extra_content");

		// Parse Extras
		clearShowExtras();
		if (extras instanceof List) {
			for(Object oRole: (List<Object>) extras) {
				if (oRole instanceof Map) {
					Map<String, Object> role = (Map<String, Object>) oRole;
					Object oContentType = role.get("content_type");
					Object oContentUrl = role.get("content_url");
					Object oContentTitle = role.get("content_title");
					if (oContentType instanceof String && oContentUrl instanceof String)
					{
						String contentType = (String) oContentType;
						String contentUrl = (String) oContentUrl;
						String contentTitle = null;
						if (oContentTitle instanceof String)
							contentTitle = (String) oContentTitle;
						if (contentType.equals("wallpaper"))
						{
							mShow.setWallpaperUrl(contentUrl);
							if (!Utils.empty(contentTitle))
								mShow.setWallpaperTitle(contentTitle);
						}
						else if (contentType.equals("pdf"))
						{
							mShow.setPdfUrl(contentUrl);
							if (!Utils.empty(contentTitle))
								mShow.setPdfTitle(contentTitle);
						}
						else if (contentType.equals("bonus"))
						{
							mShow.setBonusUrl(contentUrl);
							if (!Utils.empty(contentTitle))
								mShow.setBonusTitle(contentTitle);
						}
					}
				}
					
				Log.i(TAG,"show extra is "+oRole);		
			}
		}
		
		// The autologin token is passed along with this show; catalogInit passes null for the
		// app-wide token.
		if (!Utils.empty(mMobileBackend.getStringForKey("autologin_token"))) {
			LoginFragment.updateLoginToken(mMobileBackend.getStringForKey("autologin_token"), mShow);
		}
		
		// Any non-empty force_reauthentication value sends the reauthenticate message; the value
		// itself is not checked.
		if (!Utils.empty(mMobileBackend.getStringForKey("force_reauthentication")))
		{
			Bundle bundle = new Bundle();
			bundle.putString("title", "Reauthenticate");
			bundle.putString("message", "Your authentication status has changed.  Please go to settings to login.");
				
			LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
			broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE",bundle);

		}
		
		mShow.setAppId(getResources().getString(R.string.app_id));
				
		// The cutoff is read from the stored show before itemUpdateComplete replaces it, so paging
		// stops where the previous completed update ended.
		progress.setCutoffDate(mShow.getCutoffDate());
		
		// A missing or non-numeric login_timeout is ignored, and the stored preference stays as it
		// was.
		try {
			Utils.saveLongPreference(Long.parseLong(mMobileBackend.getStringForKey("login_timeout")), 
					"libsyn_login_timeout");
		} catch (Exception e) {}
			
		// The show is saved and announced before any episode is fetched, so listeners see the new
		// metadata even if paging fails later.
		ShowManager.get().updateShow(mShow);
		Bundle bundle = new Bundle();
		bundle.putLong("destId", mShow.getDestId());
		mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
	}
	
	private void clearShowExtras() {
		mShow.setWallpaperUrl("");
		mShow.setWallpaperTitle("");
		mShow.setPdfUrl("");
		mShow.setPdfTitle("");
		mShow.setBonusUrl("");
		mShow.setBonusTitle("");			
	}
	
	/**
	 * Finishes the item pass only when doItemUpdate reports the last page handled; false means a
	 * continuation has been queued.
	 */
	private boolean updateItems(ShowParseProgress progress) throws Exception {
		if (doItemUpdate(progress)) {
			itemUpdateComplete(progress);
			return true;
		}
		return false;
	}
	
	/**
	 * Handles one page, returning false after queuing the next continuation and true when the
	 * deleted pass has ended. The new-items pass pages forward until an item older than the cutoff
	 * or a failed fetch, then restarts at page 1 as the deleted pass. The deleted pass removes
	 * each item it reads until it reaches the same boundary or its fetch fails; with no cutoff
	 * every page is read.
	 */
	private boolean doItemUpdate(ShowParseProgress progress) throws Exception {
		if (mShow == null)
			return true;
		
		if (mMobileBackend.fetchItems(mShow.getItemsUrl(), progress.getPageNumber(), progress.processingDeleted())) {
			
			boolean hasNewItems = false;
			Map<String, Object> itemMap;
			int i=0;
			itemMap = (Map<String, Object>) mMobileBackend.getObjectForArrayIndex(i);
			while (itemMap != null)
			{ 
				// The boundary compares last_updated, not release_date; a malformed value throws
				// ParseException out of this page.
				String release_date =  (String) itemMap.get("last_updated");
				SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				parser.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date episodeDate = null;
				if (release_date != null)
					episodeDate = parser.parse(release_date);
				// Recomputed from progress for every item, so the shift does not accumulate: a
				// cutoff of 12:00 becomes 04:00 each time, and an item last updated at 03:59 ends
				// the pass.
				Date cutoffDate = progress.getCutoffDate();
				if (cutoffDate != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(cutoffDate);
					cal.add(Calendar.HOUR, -8);  // Move the cutoff back by eight hours
					cutoffDate = cal.getTime();					
				}
				if (episodeDate != null && cutoffDate != null) {
					// Items before this one on the page have already been stored; the rest of the
					// page is not read.
					if (cutoffDate.after(episodeDate)) {
						if (!progress.processingDeleted()) {
							// New episodes saved on this page are announced before the deleted
							// pass, which never finds any.
							if (hasNewItems)
								mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_NEW_ADDED");
							progress.setProcessingDeleted(true);
							progress.setPageNumber(1);
							Intent intent = new Intent(this, BackendService.class);
							intent.putExtra(EXTRA_DESTID, mShow.getDestId());
							intent.putExtra(EXTRA_PARSE_PROGRESS, progress);
							startService(intent);
							return false;
						} else {
							finalizeUpdate(progress, hasNewItems);
							return true;
						}
					}
				}
				// The episode count rises in both passes, even though in the deleted pass
				// updateItem removes items instead of saving them.
				if (updateItem(mMobileBackend, i, progress))
					hasNewItems = true;
				progress.setEpisodeCount(progress.getEpisodeCount()+1);
				itemMap = (Map<String, Object>) mMobileBackend.getObjectForArrayIndex(++i);
			}
			
			if (hasNewItems)
				mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_NEW_ADDED");
			// The whole page was newer than the cutoff, so the next page is queued as a new intent
			// rather than fetched in this one.
			progress.setPageNumber(progress.getPageNumber()+1);
			Intent intent = new Intent(this, BackendService.class);
			intent.putExtra(EXTRA_DESTID, mShow.getDestId());
			intent.putExtra(EXTRA_PARSE_PROGRESS, progress);
			startService(intent);
			return false;
		} else {
			// A failed fetch marks the end of a pass: it starts the deleted pass, or ends the
			// update if the deleted pass was already running.
			if (!progress.processingDeleted()) {
				progress.setProcessingDeleted(true);
				progress.setPageNumber(1);
				Intent intent = new Intent(this, BackendService.class);
				intent.putExtra(EXTRA_DESTID, mShow.getDestId());
				intent.putExtra(EXTRA_PARSE_PROGRESS, progress);
				startService(intent);
				return false;
			} else {
				finalizeUpdate(progress, false);
				return true;
			}
		}
	}

	/**
	 * Called when the deleted pass ends, just before updateItems runs itemUpdateComplete.
	 */
	private void finalizeUpdate(ShowParseProgress progress, boolean hasNewItems) {
		checkRemoveLegacySDCardDir();
		if (hasNewItems)
			mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_NEW_ADDED");
	}
		
	/**
	 * True when the item_count stored from the backend differs from the number of items held
	 * locally for the show.
	 */
	private boolean showCountsInvalid() {
		if (mShow.getItemCount() != ItemManager.get().getItemCount(mShow.getDestId()))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Recomputes the show's content flags from counts in the local database, replacing the flags
	 * set one by one while paging; an empty file class counts as text. Stamping the cutoff with
	 * the current time makes the next update page back only to this moment, less eight hours.
	 */
	private void itemUpdateComplete(ShowParseProgress progress) {
		Log.i(TAG,"Episode Loading Done");
		if (ItemManager.get().getItemCountForFileClass(mShow.getDestId(),
				"audio") > 0) {
			mShow.setHasAudio(true);
		} else {
			mShow.setHasAudio(false);
		}
		if (ItemManager.get().getItemCountForFileClass(mShow.getDestId(),
				"video") > 0) {
			mShow.setHasVideo(true);
		} else {
			mShow.setHasVideo(false);
		}
		if (ItemManager.get().getItemCountForFileClass(mShow.getDestId(),
				"pdf") > 0) {
			mShow.setHasPdf(true);
		} else {
			mShow.setHasPdf(false);
		}
		if (ItemManager.get().getItemCountForFileClass(mShow.getDestId(),
				"") > 0) {
			mShow.setHasText(true);
		} else {
			mShow.setHasText(false);
		}
		if (ItemManager.get().getItemCountForPremium(mShow.getDestId()) > 0)
			mShow.setHasPremium(true);
		else
			mShow.setHasPremium(false);
		if (ItemManager.get().getItemCountForBonus(mShow.getDestId()) > 0)
			 mShow.setHasBonus(true);
		else
			 mShow.setHasBonus(false);
			
		mShow.setCutoffDate(new Date(System.currentTimeMillis()));
		ShowManager.get().updateShow(mShow);
		checkRemoveLegacySDCardDir();
		Bundle bundle = new Bundle();
		bundle.putLong("destId", mShow.getDestId());
		mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
		
	}
	
	
	/**
	 * Writes or removes the item in row i of the current page, returning true only for an item not
	 * yet in the database. In the deleted pass, and for any row flagged primary_content_issue, an
	 * existing item is removed and nothing is saved.
	 */
	private boolean updateItem(MobileBackend mb, int i, ShowParseProgress progress)
	{
		int libsyndbId = 0;
		boolean isNewEpisode = false;
		libsyndbId = mb.getIntForKeyAtIndex("item_id", i);
		Item item = ItemManager.get().getItem(libsyndbId);

		if (mb.getBooleanForKeyAtIndex("primary_content_issue", i) || 
				progress.processingDeleted())
		{
			if (item != null) {
				ItemManager.get().removeItem(libsyndbId);
			}
			return false;
		}

		if (item == null)
		{
			item = new Item(libsyndbId);
			isNewEpisode = true;
		}
		// Reset here so the helpers below can flag a show change caused by this item alone.
		mShowUpdatedByItem = false;

		item.setDestId(mShow.getDestId());
		item.setTitle(mb.getStringForKeyAtIndex("item_title", i));
		// Newlines are swapped for a placeholder because Html.fromHtml treats them as plain
		// whitespace; restoring them afterwards keeps the body's line breaks. If fromHtml throws,
		// the raw body is kept.
		String body = mb.getStringForKeyAtIndex("item_body", i).replaceAll("\n", "@___@");
		try {
			body = Html.fromHtml(body).toString();
		} catch (Exception e) {}
		item.setBody(body.replaceAll("@___@", "\n"));

		// The UTC timestamp is stored as a Date, and the released text becomes its long form with
		// pattern EEEE, MMM d yyyy. If parsing fails, the raw string is stored and the timestamp
		// is left unset.
		String release_date =  mb.getStringForKeyAtIndex("release_date", i);
		try {
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date episodeDate = parser.parse(release_date);
			SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM d yyyy");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			String formattedDate = formatter.format(episodeDate);
			Date resultDate = new Date(episodeDate.getTime());
			item.setTimeStamp(resultDate);
			// Sort dates are set only when the item is created, so later updates keep its place.
			// isNew is set only when the show already has a non-zero cutoff, so items stored while
			// it has none are not flagged new.
			if (isNewEpisode)
			{
				item.setSortDate(resultDate);
				item.setStarSortDate(resultDate);
				if (progress.getCutoffDate() != null && progress.getCutoffDate().getTime() != 0)
					item.setIsNew(true);
			}
			
			if (!Utils.empty(formattedDate))
				release_date = formattedDate;
		} catch (Exception e) {}

		item.setReleased(release_date);
		item.setBgImage(mb.getStringForKeyAtIndex("bg_image_content_url", i));
		item.setThumb(mb.getStringForKeyAtIndex("image_url", i));
		item.setBodyDirty(mb.getStringForKeyAtIndex("item_body_full", i));
		item.setPermalink(mb.getStringForKeyAtIndex("permalink_url", i));
		item.setCommentUrl(mb.getStringForKeyAtIndex("comment_url", i));

		// Roles, extras and category may each switch on a show flag through mShowUpdatedByItem.
		updateItemRoleValues(item, mb.getObjectForKeyAtIndex("roles", i), progress);
		updateItemExtras(item, mb.getObjectForKeyAtIndex("extra_content", i), progress);
		updateItemCategories(item, mb.getObjectForKeyAtIndex("item_category_name", i));

		item.checkAlreadyDownloaded(mShow.getAppId());
		
		item.setLockable(mb.getNumberBooleanForKeyAtIndex("is_lockable", i));
		// progress carries the show-level flags for this run, so only the first lockable item
		// writes the show; itemUpdateComplete later recomputes hasPremium from counts.
		if (!progress.showHasPremium() && item.isLockable()) {
			progress.setShowHasPremium(true);
			mShow.setHasPremium(true);
			ShowManager.get().updateShow(mShow);
			mShowUpdatedByItem = true;
		}
		
		item.setUpdateTimestamp(new Date(System.currentTimeMillis()));
		ItemManager.get().updateItem(item);
		
		if (mShowUpdatedByItem) {
			Bundle bundle = new Bundle();
			bundle.putLong("destId", mShow.getDestId());
			mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
			
		}
		return isNewEpisode;	
	}
	
	/**
	 * Links the item to the category found or created by its trimmed name, or to id 0 when the
	 * name is empty, then deletes every category that has no items. The item's own category is
	 * skipped in that sweep because the item is saved only afterwards, so a new category would
	 * still count zero. A null name throws before the id is set, and the catch leaves the item's
	 * category unchanged.
	 */
	private void updateItemCategories(Item item, Object oItemCategory) {
		try {
			String itemCatName = (String) oItemCategory;
			itemCatName = itemCatName.trim();
			long autoId = 0;
			if (itemCatName.length() != 0) {
				ItemCategoryDatabase.ItemCategoryCursor ic = ItemCategoryManager.get().queryItemCategoryByName(itemCatName);
				ic.moveToPosition(0);
				ItemCategory itemCat = ic.getCategory();
				if (itemCat != null) {
					autoId = itemCat.getId();
				} else {
					itemCat = new ItemCategory(0);
					itemCat.setName(itemCatName);
					autoId = ItemCategoryManager.get().updateItemCategory(itemCat);
				}
				ic.close();
			}
			item.setItemCategoryId(autoId);
			
			ItemCategoryDatabase.ItemCategoryCursor ic = ItemCategoryManager.get().queryItemCategories();
			ic.moveToPosition(-1);
			while (ic.moveToNext()) {
				ItemCategory icTemp = ic.getCategory();
				int count = ItemManager.get().getItemCategoryCount(icTemp.getId());
				if (icTemp.getId() == autoId)
					continue;
				if (count == 0)
					ItemCategoryManager.get().removeItemCategory(icTemp.getId());
			}
			ic.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Picks the item's main and low-quality media from its roles list. highRole and lowRole hold
	 * the two best distinct qualities seen. A role whose quality equals either one's is skipped,
	 * so the first role of each quality wins, and NONE roles are skipped from the start. Example:
	 * roles mobile_low then mobile_high end with the HIGH role as main and the LOW role as low.
	 */
	private void updateItemRoleValues(Item item, Object oRoles, ShowParseProgress progress) {
		// Local holder for one role's media fields, ranked by its RoleQuality ordinal.
		class Role {
			private RoleQuality quality;
			private String url;
			private int durationSeconds;
			private int fileSize;
			private String fileClass;
			
			public Role() {
				quality = RoleQuality.NONE;
				url = "";
				durationSeconds = 0;
				fileSize = 0;
				fileClass = "";
			}
			
			/**
			 * Maps role tags to qualities; null and unknown tags give NONE, and only the exact tag
			 * PDF gives PDF.
			 */
			public void determineRoleQuality(String roleTag) {
				if (roleTag == null)
					setRoleQuality(RoleQuality.NONE);
				else if (roleTag.equals("mobile_high") ||
						roleTag.equals("mobile_audio_high") ||
						roleTag.equals("high_quality"))
				{
					setRoleQuality(RoleQuality.HIGH);
					setRoleQuality(RoleQuality.HIGH);
				}
				else if (roleTag.equals("mobile_med") ||
						roleTag.equals("mobile_audio_medium") ||
						roleTag.equals("medium_quality"))
					setRoleQuality(RoleQuality.MED);
				else if (roleTag.equals("mobile_low") ||
						roleTag.equals("mobile_audio_low") ||
						roleTag.equals("low_quality"))
					setRoleQuality(RoleQuality.LOW);
				else if (roleTag.equals("PDF"))
					setRoleQuality(RoleQuality.PDF);
				else
					setRoleQuality(RoleQuality.NONE);
			}
			
			/**
			 * Compares strictly by ordinal, so neither of two roles with the same quality is
			 * greater than the other.
			 */
			public Boolean isGreater(Role compareRole) {
				return (quality.ordinal() > compareRole.getQuality().ordinal());
			}
			
			public Boolean isEqual(Role compareRole) {
				return (quality.ordinal() == compareRole.getQuality().ordinal());
			}
			
			public void setRoleQuality(RoleQuality inQuality) {
				quality = inQuality;
			}
			public void setUrl(String inUrl) {
				url = inUrl;
			}
			public void setDurationSeconds(int inDuration) {
				durationSeconds = inDuration;
			}
			public void setFileSize(int inFileSize) {
				fileSize = inFileSize;
			}
			public void setFileClass(String inClass){
				fileClass = inClass;
			}
			
			public RoleQuality getQuality() {
				return quality;
			}
			public String getUrl() {
				return url;
			}
			public int getDurationSeconds() {
				return durationSeconds;
			}
			public int getFileSize() {
				return fileSize;
			}
			public String getFileClass() {
				return fileClass;
			}
		}
		
		Role highRole = new Role();
		Role lowRole = new Role();
		// tempRole is overwritten by every role and so ends up holding the last one; duration is
		// set only when present, so it can carry over from an earlier role.
		Role tempRole = new Role();
		
		// set the role and quality here
		if (oRoles instanceof List)
		{
			for(Iterator obIt = ((List) oRoles).iterator(); obIt.hasNext(); ) {
				Map<String, Object> role = (Map<String, Object>) obIt.next();
				String roleTag = (String) role.get("role_tag");
				String contentUrl = (String) role.get("content_url");

				tempRole.setUrl(contentUrl);
				// Numbers arrive as Double. duration may be absent, but file_size is cast without
				// a check and must be present.
				if (role.get("duration") != null)
					tempRole.setDurationSeconds(((Double) role.get("duration")).intValue());
				tempRole.setFileSize(((Double) role.get("file_size")).intValue());
				tempRole.setFileClass((String) role.get("file_class"));
				tempRole.determineRoleQuality(roleTag);

				Role curRole = new Role();
				curRole.determineRoleQuality(roleTag);
				curRole.setUrl(contentUrl);
				if (role.get("duration") != null)
					curRole.setDurationSeconds(((Double) role.get("duration")).intValue());
				curRole.setFileSize(((Double) role.get("file_size")).intValue());
				curRole.setFileClass((String) role.get("file_class"));
				
				if (curRole.isEqual(highRole) || curRole.isEqual(lowRole)) {
					continue;
				}
				// A new top quality moves the previous high into the low slot; a quality between
				// the two replaces only low.
				if (curRole.isGreater(highRole)) {
					lowRole = highRole;
					highRole = curRole;
					continue;
				} else if (curRole.isGreater(lowRole)) {
					lowRole = curRole;
				}
				if (roleTag.equals("PDF")) {
					highRole = curRole;
					lowRole = highRole;
				}
			}
			// Fallbacks: with no ranked role, the last role becomes the main media, and the low
			// slot takes lowRole when that has a URL, otherwise the last role. Example: a single
			// role tagged original ranks NONE, so it supplies both the URL and the low URL. If the
			// last role has no URL, the low slot takes lowRole as it is.
			if (!Utils.empty(tempRole.getUrl())) {
				if (Utils.empty(highRole.getUrl()))
					highRole = tempRole;
				if (!Utils.empty(lowRole.getUrl()))
					tempRole = lowRole;
			} else {
				tempRole = lowRole;
			}

			item.setUrl(highRole.getUrl());
			item.setFileClass(highRole.getFileClass());
			item.setDuration(highRole.getDurationSeconds());
			item.setFileSize(highRole.getFileSize());
			item.setLowUrl(tempRole.getUrl());
			item.setLowFileClass(tempRole.getFileClass());
			item.setLowDuration(tempRole.getDurationSeconds());
			item.setLowFileSize(tempRole.getFileSize());
			
			// The first item in a run whose main file class is audio, video, pdf or empty (text)
			// switches on the matching show flag and saves the show.
			if (!progress.showHasAudio() && highRole.getFileClass().equals("audio")) {
				progress.setShowHasAudio(true);
				mShow.setHasAudio(true);
				ShowManager.get().updateShow(mShow);
				mShowUpdatedByItem = true;
			}
			if (!progress.showHasVideo() && highRole.getFileClass().equals("video")) {
				progress.setShowHasVideo(true);
				mShow.setHasVideo(true);
				ShowManager.get().updateShow(mShow);
				mShowUpdatedByItem = true;
			}
			if (!progress.showHasPdf() && highRole.getFileClass().equals("pdf")) {
				progress.setShowHasPdf(true);
				mShow.setHasPdf(true);
				ShowManager.get().updateShow(mShow);
				mShowUpdatedByItem = true;
			}
			if (!progress.showHasText() && Utils.empty(highRole.getFileClass())) {
				progress.setShowHasText(true);
				mShow.setHasText(true);
				ShowManager.get().updateShow(mShow);
				mShowUpdatedByItem = true;
			}
		}
	}
	
	/**
	 * Copies wallpaper, pdf and bonus extras that have non-empty URLs onto the item; the first
	 * such extra in a run also turns on the show's hasBonus flag and saves the show. Entries
	 * without content_type are skipped.
	 */
	private void updateItemExtras(Item item, Object oExtras, ShowParseProgress progress) {
		// Parse Extras
		if (oExtras instanceof List)
		{
			for(Object oRole: (List<Object>) oExtras) {
				Map<String, Object> role = (Map<String, Object>) oRole;
				String contentType = (String) role.get("content_type");
				String contentUrl = (String) role.get("content_url");
				String fileClass = (String) role.get("file_class");
				String contentTitle = (String) role.get("content_title");
				if (contentType == null)
					continue;
				if (contentType.equals("wallpaper") && !Utils.empty(contentUrl)) {
					item.setWallpaper(contentUrl);
					item.setBonusWallpaperTitle(contentTitle);
					if (!progress.showHasBonus()) {
						progress.setShowHasBonus(true);
						mShow.setHasBonus(true);
						ShowManager.get().updateShow(mShow);
						mShowUpdatedByItem = true;
					}
				} else if (contentType.equals("pdf") && !Utils.empty(contentUrl)) {
					item.setPdf(contentUrl);
					item.setBonusPdfTitle(contentTitle);
					if (!progress.showHasBonus()) {
						progress.setShowHasBonus(true);
						mShow.setHasBonus(true);
						ShowManager.get().updateShow(mShow);
						mShowUpdatedByItem = true;
					}
				} else if (contentType.equals("bonus") && !Utils.empty(contentUrl)) {
					item.setBonus(contentUrl);
					item.setBonusFileClass(fileClass);
					item.setBonusTitle(contentTitle);
					if (!progress.showHasBonus()) {
						progress.setShowHasBonus(true);
						mShow.setHasBonus(true);
						ShowManager.get().updateShow(mShow);
						mShowUpdatedByItem = true;
					}
				}
			}
		}
	}
	
	/**
	 * File.delete removes a directory only when it is empty, so a non-empty folder at this path
	 * stays in place.
	 */
	private void checkRemoveLegacySDCardDir() {
		// Remove the directory that is no longer needed
		File f = new File(Environment.getExternalStorageDirectory()+"/" + mShow.getAppId());
		if (f.exists())
			f.delete();
	}
	
	/**
	 * Pages alerts 25 at a time. offset advances by one per alert read, so each fetch starts after
	 * the last alert seen, and the loop ends when a fetch fails. A notification needs at least one
	 * new alert and at least one already stored: a sync of 3 alerts that are all new shows none,
	 * while 1 new among 24 known shows the first new one in response order.
	 */
	private void updateAlerts()
	{
		boolean allDataExists = true;
		Alert latestAlert = null;
		int offset = 0;
		int length = EPISODE_REQUEST_SIZE;
		// Alerts use a fresh backend instance, separate from mMobileBackend.
		MobileBackend mobileBackend = new MobileBackend();
		while (mobileBackend.fetchAlerts(Long.toString(mShow.getDestId()), offset, length))
		{ 
			Map<String, Object> itemMap;
			int i=0;
	        itemMap = (Map<String, Object>) mobileBackend.getObjectForArrayIndex(i);
	        while (itemMap != null)
	        { 
	        	Alert alert;
				alert = updateAlert(mobileBackend, i);
	        	if (alert == null) {
	        		allDataExists = false;
	        	}
	        	if (latestAlert == null && alert != null)
	        		latestAlert = alert;
				offset++;
				i++;
	        	itemMap = (Map<String, Object>) mobileBackend.getObjectForArrayIndex(i);
	        }
		}
		// Show a local notification only when there is no push registration token
		if (latestAlert != null) {
			if (!allDataExists && Utils.empty(SNSManager.getRegistrationToken())) {
				AlertNotificationHelper anh = new AlertNotificationHelper();
				anh.createNotification(latestAlert);
			}
		}
	}
	
	/**
	 * Stores row i as a new alert and returns it. If an alert with that notification_id already
	 * exists, it returns null and changes nothing; updateAlerts reads null as already known.
	 */
	private Alert updateAlert(MobileBackend mobileBackend, int i)
	{
		Alert alert;
		int libsyndbId = 0;
		libsyndbId = mobileBackend.getIntForKeyAtIndex("notification_id", i);
		Log.i(TAG,"Alert "+mobileBackend.getStringForKeyAtIndex("notification_message", i));
		alert = AlertsManager.get().getAlert(libsyndbId);
		if (alert != null)
			return null;
		
		alert = new Alert(libsyndbId);

		alert.setDestId(mShow.getDestId());
		// Same UTC parse and long-form date as items; on a parse failure the raw string is stored
		// and neither timestamp is set.
		String release_date =  mobileBackend.getStringForKeyAtIndex("last_updated", i);
		try {
			SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date alertDate = parser.parse(release_date);
			SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM d yyyy");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			String formattedDate = formatter.format(alertDate);
			alert.setTimeStamp(new Date(alertDate.getTime()));
			
			if (!Utils.empty(formattedDate))
				release_date = formattedDate;
			
			alert.setUpdateTimestamp(new Date(System.currentTimeMillis()));
		} catch (Exception e) {}

		alert.setReleased(release_date);
		alert.setTitle(mobileBackend.getStringForKeyAtIndex("notification_message", i));
		alert.setUrl(mobileBackend.getStringForKeyAtIndex("notification_url", i));
		alert.setItemId(mobileBackend.getIntForKeyAtIndex("item_id", i));
		AlertsManager.get().updateAlert(alert);
		return alert;
	}
	
	/**
	 * The start time is taken before any category is written and then passed to
	 * removeUnupdatedCategories as the boundary for categories this run did not stamp. When
	 * categories are disabled, they are neither fetched nor pruned.
	 */
	private void updateCategories() {
		Date inDate = new Date(System.currentTimeMillis());
		catalogInit();
		if (mCategoriesEnabled) {
			parseCategories();
			removeUnupdatedCategories(inDate);
		}
		
	}
	
	/**
	 * Loads app-wide settings from the catalog into the single Application record, creating it if
	 * absent. A failed fetch sends an error message and leaves both the record and
	 * mCategoriesEnabled unchanged.
	 */
	private void catalogInit() {
		MobileBackend mobileNetwork = new MobileBackend();
        if (!mobileNetwork.fetchCatalog(getResources().getString(R.string.app_catalog_id))) {
			Bundle bundle = new Bundle();
			bundle.putString("title", "Catalog Init Error");
			bundle.putString("message", "Unable to initialize catalog");
				
			LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
			broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE",bundle);
			return;
        }
        
        // Any enable_categories value other than 0 enables categories.
        if (mobileNetwork.getIntForKey("enable_categories") == 0)
        	mCategoriesEnabled = false;
        else 
        	mCategoriesEnabled = true;
        
        Application app = ApplicationManager.get().getApplication();
        if (app == null)
        	app = new Application();
        app.setEnableCategories(mCategoriesEnabled);
        app.setTwitter(mobileNetwork.getStringForKey("twitter"));
        app.setFacebook(mobileNetwork.getStringForKey("facebook"));
        app.setEmail(mobileNetwork.getStringForKey("contact_email"));
        app.setPhone(mobileNetwork.getStringForKey("phone_number"));
        app.setWebsite(mobileNetwork.getStringForKey("web_site_url"));
		String alerts = mobileNetwork.getStringForKey("mobile_push_state");
		if (alerts.equals("enabled"))
			app.setHasAlerts(true);
		else 
			app.setHasAlerts(false);
		app.setShowSort(mobileNetwork.getStringForKey("mobile_shows_sort"));
		String tUrl = mobileNetwork.getStringForKey("troubleshooting_url");
		// An empty troubleshooting_url falls back to the base mobile URL resource with
		// troubleshooting/ appended.
		if (Utils.empty(tUrl) )
			tUrl = getResources().getString(R.string.libsyn_mobile_base_url) + "troubleshooting/";
		app.setTroubleshootingUrl(tUrl);
		app.setTitle(LibsynApp.getContext().getResources().getString(R.string.app_name));
		// The override background wins when non-empty; otherwise the launch background image is
		// used.
		if (mobileNetwork.getStringForKey("background_override_content_url").length() > 0)
			app.setBgUrl(mobileNetwork.getStringForKey("background_override_content_url"));
		else
			app.setBgUrl(mobileNetwork.getStringForKey("launch_background_image_url"));
		app.setTopbarMainImageUrl(mobileNetwork.getStringForKey("topbar_main_image_url"));
		
		if (!Utils.empty(mobileNetwork.getStringForKey("autologin_token"))) {
			LoginFragment.updateLoginToken(mobileNetwork.getStringForKey("autologin_token"), null);
		}
		app.setCategoriesState(mobileNetwork.getStringForKey("mobile_categories_state"));
		
		try {
			Utils.saveLongPreference(Long.parseLong(mobileNetwork.getStringForKey("login_timeout")), 
					"libsyn_login_timeout");
		} catch (Exception e) {}
		ApplicationManager.get().updateApplication(app);	
	}
	
	/**
	 * Walks the category array from index 0 until getObjectForArrayIndex returns null, saving each
	 * row; a failed fetch sends an error message and stores nothing.
	 */
	private void parseCategories()
	{
		MobileBackend mobileNetwork = new MobileBackend();
		if (!mobileNetwork.fetchCategories(getResources().getString(R.string.app_catalog_id))) {
			Bundle bundle = new Bundle();
			bundle.putString("title", "Category Error");
			bundle.putString("message", "Unable to get list of categories");
				
			LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
			broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE",bundle);
			return;
		}

		Map<String, Object> catMap;
		int i=0;
        catMap = (Map<String, Object>) mobileNetwork.getObjectForArrayIndex(i);
        while (catMap != null)
        { 
        	updateCategory(mobileNetwork, i);
        	catMap = (Map<String, Object>) mobileNetwork.getObjectForArrayIndex(++i);
        }
		
	}

	/**
	 * Saves the category by category_id, creating it when unknown, and stamps the current time so
	 * this run counts it as updated. A failure while reading fields is swallowed, and the category
	 * is still saved with whatever was set before it.
	 */
	private void updateCategory(MobileBackend mb, int i)
	{
		int libsyndbId = 0;
		libsyndbId = mb.getIntForKeyAtIndex("category_id", i);
		Category cat = CategoryManager.get().getCategory(libsyndbId);
		if (cat == null)
			cat = new Category(libsyndbId); 
		
		try {
			cat.setName(mb.getStringForKeyAtIndex("category_name", i));
			cat.setCount(mb.getIntForKeyAtIndex("destination_count", i));
			cat.setImageUrl(mb.getStringForKeyAtIndex("category_image_url", i));
			cat.setTimeStamp(new Date(System.currentTimeMillis()));
		} catch (Exception e) {}
		CategoryManager.get().updateCategory(cat);
	}
	
	private void removeUnupdatedCategories(Date inDate)
	{
		// Position -1 followed by moveToNext visits every returned row; each one is removed by its
		// catalog id.
		CategoryDatabase.CategoryCursor cc = CategoryManager.get().queryUnupdatedCategories(inDate);
		cc.moveToPosition(-1);
		Category cat = null;
		while (cc.moveToNext()) {
			cat = cc.getCategory();
			CategoryManager.get().removeCategory(cat.getCatId());
		}
		cc.close();
	}

}
