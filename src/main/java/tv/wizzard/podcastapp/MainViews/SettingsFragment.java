/*
 * Builds the settings screen as a flat list of section headers, switches, radio-style group rows
 * and action rows. Taps on those rows write group choices, launch other screens, delete downloads
 * or force a full refresh. addMenuItems fills the shared items list, which the adapter shows and
 * the click handler scans, and updateLoginMenu rebuilds that list whenever the premium account
 * rows no longer match the login state. Signing out starts a backend refresh behind a working
 * dialog, and the receivers registered in onCreate report back: each finished show leaves
 * mShowsToRefresh, and the dialog closes when none remain.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AboutActivity;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Views.MarkPlayedActivity;
import tv.wizzard.podcastapp.Views.SelectDownloadActivity;
import tv.wizzard.podcastapp.Views.SettingItem;
import tv.wizzard.podcastapp.Views.SettingItemAdapter;
import tv.wizzard.podcastapp.Views.SettingItemGroupItem;
import tv.wizzard.podcastapp.Views.SettingItemSection;
import tv.wizzard.podcastapp.Views.SettingItemSwitch;
import tv.wizzard.podcastapp.Views.SettingItemText;
import tv.wizzard.podcastapp.Views.ShowSettingsActivity;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class SettingsFragment extends MainFragment {

    /**
     * These are the stored indexes of the auto-download rows under libsynAutoDownload;
     * getAutoDownloadCount turns them into keep counts, so they must stay in step with both the
     * group rows and that switch.
     */
    private static final int AUTO_OFF = 0;
    private static final int AUTO_THREE = 1;
    private static final int AUTO_FIVE = 2;
    private static final int AUTO_SEVEN = 3;
    private static final int AUTO_ALL = 4;
    private static final int AUTO_PLAYED = 5;

    private static final String TAG = "SettingsFragment";
    private ListView mSettingsListView;
    /**
     * Decides whether the ACCOUNTS section is built. updateLoginMenu recomputes it before each
     * rebuild, so the first addMenuItems call from onCreateView uses the false default.
     */
    protected boolean includePremium = false;
    /**
     * Shows still waiting for a refresh broadcast after a sign-out; createUpdateList fills it and
     * updateShow drains it.
     */
    private ArrayList<Show> mShowsToRefresh = new ArrayList<Show>();

    /**
     * Rows behind the list adapter. The click handler and updateLoginMenu read them by position
     * and title, so the ACCOUNTS section must stay first when present.
     */
    private ArrayList<SettingItem> items = new ArrayList<SettingItem>();

    /**
     * Drops the first pending show whose dest id matches, then closes the "Dialog" working dialog
     * once nothing is pending; the break ends the loop right after the removal, before the
     * iterator advances again. An unmatched id, such as the -1 default from the receivers, removes
     * nothing but still dismisses the dialog if the list is already empty.
     */
    private void updateShow(long destId) {
        for (Show item : mShowsToRefresh) {
            if (item.getDestId() == destId) {
                mShowsToRefresh.remove(item);
                break;
            }
        }
        if (mShowsToRefresh.isEmpty()) {
            WorkingDialogFragment dlg = (WorkingDialogFragment) getFragmentManager().findFragmentByTag("Dialog");
            if (dlg != null) {
                dlg.getDialog().dismiss();
            }
        }
    }

    @Override
    protected void setSecondaryViews() {
        // Settings has no secondary fragment or activity to show beside it.
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Each receiver is registered on the application context with a broadcast permission, so
        // only senders holding that permission reach it; onDestroy must unregister all three or
        // the application context keeps them alive.
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, filter, "com.workforce180.android.talentmagnet.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnPremiumUpdateCompleteNotification, filter, "com.workforce180.android.talentmagnet.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, filter, "com.workforce180.android.talentmagnet.PRIVATE", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnPremiumUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = super.onCreateView(inflater, container, state);
        mSettingsListView = (ListView) view.findViewById(R.id.mainListView);

        // Fills items before the adapter is built around it.
        addMenuItems();

        SettingItemAdapter adapt = new SettingItemAdapter(getActivity(), items);

        mSettingsListView.setAdapter(adapt);
        mSettingsListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                SettingItem item = (SettingItem) parent.getItemAtPosition(position);

                // Section headers do nothing; every other row is routed by its setting name.
                if (!item.isSection()) {
                    if (item instanceof SettingItemGroupItem) {
                        String settingName = item.getSettingName();

                        // Group rows that share a setting name act as one radio group: every row
                        // in the group is told the value of the tapped row.
                        for (SettingItem settingItem : items) {
                            if (settingItem instanceof SettingItemGroupItem && settingItem.getSettingName().equals(settingName)) {
                                ((SettingItemGroupItem) settingItem).groupSelectedWithValue(((SettingItemGroupItem) item).getValue());

                            }
                        }

                        // SkipManager is told to reload after either skip group changes.
                        if (settingName.equals(SkipManager.skipBackIncrementSetting)) {
                            SkipManager.get().skipSettingChanged();
                        } else if (settingName.equals(SkipManager.skipAheadIncrementSetting)) {
                            SkipManager.get().skipSettingChanged();
                        }
                    } else if (item.getSettingName() == "libsynMyLibsyn") {
                        // The pending-show list is captured before signing out, because updateShow
                        // closes the dialog only after every captured show has reported back.
                        createUpdateList();

                        // When logged out in a public build, this opens the login screen for this
                        // app's dest id. Otherwise, when logged in or in a private build, it signs
                        // out, rebuilds the account rows and runs a full backend refresh behind a
                        // working dialog.
                        if (!LoginFragment.isLoggedIn().booleanValue() && !LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.putExtra(LoginActivity.DEST_ID, getResources().getString(R.string.app_dest_id));
                            getActivity().startActivity(intent);
                        } else {
                            LoginFragment.logout();
                            updateLoginMenu();

                            Intent intent = new Intent(getActivity(), BackendService.class);
                            intent.putExtra("tv.wizzard.podcastapp.refresh", true);
                            getActivity().startService(intent);
                            FragmentManager manager = getFragmentManager();
                            WorkingDialogFragment dialog = new WorkingDialogFragment();
                            // The "Dialog" tag is what updateShow looks up to dismiss it.
                            dialog.show(manager, "Dialog");

                            // In a private build with no shows to wait for, no broadcast would
                            // close the dialog, so the activity restarts itself with its own
                            // intent.
                            if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && mShowsToRefresh.size() == 0) {
                                getActivity().finish();
                                startActivity(getActivity().getIntent());
                            }
                        }
                    } else if (item.getSettingName() == "libsynDeleteDownloads") {
                        // The delete runs only on Yes; No just closes the dialog.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Delete Downloads")
                                .setMessage("Are you sure you want to delete all downloads?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DownloadsManager.get().deleteAllDownloads(0);

                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    } else if (item.getSettingName() == "libsynDeletePlayedDownloads") {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Delete Played Downloads")
                                .setMessage("Are you sure you want to delete all played downloads?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        DownloadsManager.get().deleteAllPlayedDownloads(0);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    } else if (item.getSettingName() == "libsynAbout") {
                        Intent intent = new Intent(getActivity(), AboutActivity.class);
                        getActivity().startActivity(intent);
                    } else if (item.getSettingName() == "libsynForceRefresh") {
                        // Announces the change through the app-wide system message broadcast, then
                        // resets every stored show's cutoff date to the epoch, new Date(0), and
                        // saves each one through ShowManager.
                        Bundle data = new Bundle();

                        data.putString("title", "Refresh");
                        data.putString("message", "Full Refresh has been enabled");
                        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", data);

                        ShowDatabase.ShowCursor cursor = ShowManager.get().getShows();

                        // Position -1 sits before the first row, so the loop's first moveToNext
                        // lands on row 0 and no show is skipped.
                        cursor.moveToPosition(-1);

                        while (cursor.moveToNext()) {
                            Show show = cursor.getShow();

                            show.setCutoffDate(new Date(0));
                            ShowManager.get().updateShow(show);
                        }

                        cursor.close();

                    } else if (item.getSettingName() == "libsynMarkEpisodes") {
                        Intent intent = new Intent(getActivity(), MarkPlayedActivity.class);
                        getActivity().startActivity(intent);
                    } else if (item.getSettingName() == "libsynDownload") {
                        Intent intent = new Intent(getActivity(), SelectDownloadActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        // Show entries use the show's dest id as their setting name
                        long destId = -1;
                        // A name that is not a number, such as the switch row libsynHighQuality,
                        // leaves destId at -1, and both -1 and 0 are ignored. For example, a show
                        // row named "4821" parses to 4821 and opens ShowSettingsActivity for that
                        // show.
                        try {
                            destId = Long.parseLong(item.getSettingName());
                        } catch (NumberFormatException e) {
                        }
                        if (destId != 0 && destId != -1) {
                            Intent intent = new Intent(getActivity(), ShowSettingsActivity.class);
                            intent.putExtra(ShowSettingsActivity.DEST_ID, destId);
                            getActivity().startActivity(intent);
                        }
                    }

                }
            }
        });

        return view;
    }

    /**
     * Lists the shows a sign-out refresh will touch: only the app's own show when app_dest_id is
     * set, otherwise every show from queryMyShows with an empty query. The list is cleared first
     * so entries left from an earlier sign-out are not waited on again.
     */
    private void createUpdateList() {
        boolean myMagnetApp = !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

        mShowsToRefresh.clear();

        if (myMagnetApp) {
            mShowsToRefresh.add(ShowManager.get().getShow(Long.valueOf(getResources().getString(R.string.app_dest_id))));
        } else {
            ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows("");

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                Show show = cursor.getShow();

                mShowsToRefresh.add(show);
            }
            cursor.close();
        }
    }

    /**
     * Appends rows to items without clearing it, so callers that rebuild must clear first.
     * Single-show apps, where app_dest_id is set, get the full-refresh and mark-episodes rows.
     * Other apps instead get a SHOWS section with one row per show from queryMyShows, and each row
     * is named by its dest id so the click handler can parse it back.
     */
    private void addMenuItems() {
        boolean myMagnetApp = !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

        if (includePremium) {
            items.add(new SettingItemSection("ACCOUNTS"));

            // The account row always carries the libsynMyLibsyn name, and only its label changes:
            // Premium Login for private builds, otherwise Sign Out or Sign In by login state.
            if (getResources().getString(R.string.is_private).equals("1")) {
                items.add(new SettingItemText("Premium Login", "libsynMyLibsyn"));
            } else if (LoginFragment.isLoggedIn().booleanValue()) {
                items.add(new SettingItemText("Premium Sign Out", "libsynMyLibsyn"));
            } else {
                items.add(new SettingItemText("Premium Sign In", "libsynMyLibsyn"));
            }
        }
        items.add(new SettingItemSection("CONTINUOUS PLAYBACK"));
        items.add(new SettingItemSwitch("Continuous Playback", "libsynContinuousPlayback", false));
        items.add(new SettingItemSwitch("Play Top to Bottom", "libsynPlayTopToBottom", true));
        items.add(new SettingItemSection("NEW EPISODE AUTO DOWNLOAD"));
        items.add(new SettingItemGroupItem("Off", "libsynAutoDownload", AUTO_OFF));
        items.add(new SettingItemGroupItem("Keep 3 Episodes", "libsynAutoDownload", AUTO_THREE));
        items.add(new SettingItemGroupItem("Keep 5 Episodes", "libsynAutoDownload", AUTO_FIVE));
        items.add(new SettingItemGroupItem("Keep 7 Episodes", "libsynAutoDownload", AUTO_SEVEN));
        items.add(new SettingItemGroupItem("Keep All", "libsynAutoDownload", AUTO_ALL));
        items.add(new SettingItemGroupItem("Keep Until Played", "libsynAutoDownload", AUTO_PLAYED));
        items.add(new SettingItemSwitch("Auto Download Wifi Only", "libsynDownloadWifiOnly", true));
        items.add(new SettingItemSection("SKIP BACK TIME INCREMENT"));
        // The labels give the seconds, but the stored value is the row index 0 to 2 under
        // SkipManager's setting names.
        items.add(new SettingItemGroupItem("5 Seconds", SkipManager.skipBackIncrementSetting, SkipManager.SKIP_5));
        items.add(new SettingItemGroupItem("10 Seconds", SkipManager.skipBackIncrementSetting, SkipManager.SKIP_10));
        items.add(new SettingItemGroupItem("30 Seconds", SkipManager.skipBackIncrementSetting, SkipManager.SKIP_30));
        items.add(new SettingItemSection("SKIP AHEAD TIME INCREMENT"));
        items.add(new SettingItemGroupItem("5 Seconds", SkipManager.skipAheadIncrementSetting, SkipManager.SKIP_5));
        items.add(new SettingItemGroupItem("10 Seconds", SkipManager.skipAheadIncrementSetting, SkipManager.SKIP_10));
        items.add(new SettingItemGroupItem("30 Seconds", SkipManager.skipAheadIncrementSetting, SkipManager.SKIP_30));
        items.add(new SettingItemSection("OTHER SETTINGS"));
        items.add(new SettingItemSwitch("High Quality Playback", "libsynHighQuality", false));
        items.add(new SettingItemText("Delete All Downloads", "libsynDeleteDownloads"));
        items.add(new SettingItemText("Delete Played Downloads", "libsynDeletePlayedDownloads"));
        items.add(new SettingItemText("Download Location", "libsynDownload"));
        if (myMagnetApp) {
            items.add(new SettingItemText("Enable Full Refresh", "libsynForceRefresh"));
            items.add(new SettingItemText("Mark Episodes", "libsynMarkEpisodes"));
        }
        items.add(new SettingItemText("About", "libsynAbout"));
        if (!myMagnetApp) {
            ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows(null);

            // Tracks whether the SHOWS header was added, so the header appears only when at least
            // one show exists.
            boolean first = false;

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                if (!first) {
                    first = true;
                    items.add(new SettingItemSection("SHOWS"));
                }
                Show show = cursor.getShow();

                items.add(new SettingItemText(show.getTitle(), String.valueOf(show.getDestId())));
            }
            cursor.close();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_main;
    }

    /**
     * Both database receivers pass the dest id of a finished show to updateShow; a missing extra
     * yields -1.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long destId = intent.getLongExtra("destId", -1);

            updateShow(destId);
        }
    };

    private BroadcastReceiver mOnPremiumUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long destId = intent.getLongExtra("destId", -1);

            updateShow(destId);
        }
    };

    /**
     * A show update can change login or premium status, so the account rows are checked again.
     */
    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLoginMenu();
        }
    };

    /**
     * Maps the stored auto-download choice to a keep count: 3, 5 or 7 episodes, -1 for keep all,
     * -2 for keep until played, and 0 for off or any unknown value. For example, a stored 2
     * (AUTO_FIVE) returns 5.
     */
    public static int getAutoDownloadCount() {
        int downloadSetting = Utils.readIntPreference("libsynAutoDownload", 0);

        switch (downloadSetting) {
            case AUTO_ALL:
                return -1;
            case AUTO_FIVE:
                return 5;
            case AUTO_SEVEN:
                return 7;
            case AUTO_THREE:
                return 3;
            case AUTO_PLAYED:
                return -2;
            default:
                return 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Login may have changed while this fragment was away, so the account rows are checked
        // again on return.
        updateLoginMenu();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        updateLoginMenu();
    }

    /**
     * Does nothing until onCreateView has set mSettingsListView. Otherwise it recomputes
     * includePremium, reads the current account rows from items, and rebuilds the whole list with
     * a fresh adapter when they differ from the wanted state.
     */
    private void updateLoginMenu() {
        if (mSettingsListView != null) {
            boolean limsynItems = false;
            boolean signedInItem = false;

            // Because && binds tighter than ||, premium rows are hidden when init_token is set, or
            // when premium is not installed in a public build. For example, an empty init_token
            // with premium installed sets includePremium to true.
            if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.init_token)) || !ShowManager.get().premiumInstalled() && !LibsynApp.getContext().getString(R.string.is_private).equals("1")) {
                includePremium = false;
            } else {
                includePremium = true;
            }

            // The current menu is recognised by title: ACCOUNTS first means account rows exist,
            // and a second row titled Premium Sign In marks the logged-out label.
            if (items.size() > 0 && items.get(0).getTitle().equals("ACCOUNTS")) {
                limsynItems = true;

                if (items.get(1).getTitle().equals("Premium Sign In")) {
                    signedInItem = true;
                }
            }

            // Rebuilds when the section's presence is wrong, or when the Sign In flag equals the
            // login flag. That covers being logged in with Sign In shown (true == true) and being
            // logged out without Sign In shown (false == false), which includes the private
            // Premium Login row and having no account rows.
            if (limsynItems != includePremium || (signedInItem == LoginFragment.isLoggedIn().booleanValue())) {
                items.clear();
                addMenuItems();

                SettingItemAdapter adapt = new SettingItemAdapter(getActivity(), items);

                mSettingsListView.setAdapter(adapt);
            }
        }
    }

    /**
     * Reads the libsynDownloadWifiOnly key that the Auto Download Wifi Only switch row uses.
     */
    public static boolean AutoDownloadWifiOnly() {
        return Utils.readBooleanPreference("libsynDownloadWifiOnly");
    }
}
