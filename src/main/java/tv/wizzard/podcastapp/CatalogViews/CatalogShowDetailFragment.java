/*
 * Shows the catalog detail page for one podcast show, looked up by the destination id passed in
 * the fragment arguments. onCreateView loads the Show from ShowManager, then updateDisplay fills
 * the action-bar title, artwork, description and a column of action buttons; setupButtons runs
 * again after an add or remove so the buttons follow the new state. Two broadcast receivers,
 * registered on the application context in onCreate and unregistered in onDestroy, redraw the page
 * when this show's database row changes and raise an error dialog when an update ends with a
 * negative item count.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.MainViews.ShowContactActivity;
import tv.wizzard.podcastapp.MainViews.ShowExtrasActivity;
import tv.wizzard.podcastapp.MainViews.ShowShareActivity;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynInfoButton;

public class CatalogShowDetailFragment extends LibsynFragment {
    private final static String TAG = CatalogShowDetailFragment.class.getSimpleName();

    /**
     * Set in onCreateView and reused by updateDisplay whenever the show is reloaded.
     */
    private LibsynImageView mImageView;
    private TextView mDescription;
    /**
     * Kept so getShowButton can find button slots by id long after inflation, including from
     * dialog and receiver callbacks.
     */
    private View mRootView;

    /**
     * Argument key; the id is stored through putSerializable as a boxed long and read back with
     * getLong in onCreateView and the show-updated receiver.
     */
    public static final String EXTRA_SHOW_DESTID = "tv.wizzard.podcastapp.show_destid";
    /**
     * Replaced by the show-updated receiver, so callbacks read it at click time rather than
     * capturing it.
     */
    private Show mShow;

    /**
     * A destination id of 0 returns null instead of a fragment, so callers must check the result
     * before adding it.
     */
    public static CatalogShowDetailFragment newInstance(long showDestId) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SHOW_DESTID, showDestId);
        if (showDestId == 0)
            return null;
        CatalogShowDetailFragment fragment = new CatalogShowDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CatalogShowDetailFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both receivers are registered with a broadcast permission, so they only get broadcasts
        // from senders holding it; they sit on the application context, which is why onDestroy
        // must unregister them.
        IntentFilter showUpdatedFilter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, showUpdatedFilter,
                "com.workforce180.android.talentmagnet.PRIVATE", null);
        IntentFilter dbUpdatedFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, dbUpdatedFilter,
                "com.workforce180.android.talentmagnet.PRIVATE", null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.catalog_show_detail_fragment, container, false);
        mImageView = (LibsynImageView) mRootView.findViewById(R.id.showImage);

        mDescription = (TextView) mRootView.findViewById(R.id.showDescription);
        mDescription.setMovementMethod(new ScrollingMovementMethod());
        // If ShowManager has no show for the id, null is returned and no view is shown;
        // updateDisplay is never reached with a null mShow from here.
        mShow = ShowManager.get().getShow(getArguments().getLong(EXTRA_SHOW_DESTID));
        if (mShow == null) {
            return null;
        }
        updateDisplay();
        return mRootView;
    }

    private void updateDisplay() {
        // The host must be a LibsynActionBarActivity; if it set a custom action-bar view, the
        // title goes into that view's actionbar_title TextView instead of the standard title.
        ActionBar ab = ((LibsynActionBarActivity)getActivity()).getSupportActionBar();
        View cv = ab.getCustomView();
        if (cv != null) {
            TextView tv = (TextView)cv.findViewById(R.id.actionbar_title);
            tv.setText(mShow.getTitle());
        } else {
            ab.setTitle(mShow.getTitle());
        }

        // Artwork loads only when the show has a URL and the image view was found; it is requested
        // at 750 by 750 with the launcher icon passed for both drawable arguments.
        if(!Utils.empty(mShow.getUrl()) && !Utils.empty(mImageView))
            mImageView.imageLoadUrl(LibsynApp.getContext(), mShow.getUrl(), 750, 750,
                    R.drawable.ic_launcher, R.drawable.ic_launcher);
        setupButtons();
        if(!Utils.empty(mDescription))
            mDescription.setText(mShow.getDescription());
    }

    // Fills the show_button_N slots in order; unused slots up to 7 are hidden
    private void setupButtons() {
        // Slots are numbered from 1 and filled in a fixed order: add or remove, then contact,
        // extras and share when the show has them, then episodes, then favorites and downloads
        // when their counts are above zero. For example, a show with contact and share but no
        // extras, favorites or downloads fills slot 1 add, 2 contact, 3 share, 4 episodes, and
        // slots 5 to 7 are hidden.
        int selector = 1;
        LibsynInfoButton button = getShowButton(selector);
        setupAddButton(button);
        button.setVisibility(View.VISIBLE);
        selector++;
        if (mShow.hasContact()) {
            button = getShowButton(selector);
            setupContactButton(button);
            button.setVisibility(View.VISIBLE);
            selector++;
        }
        if (mShow.hasExtras()) {
            button = getShowButton(selector);
            setupExtrasButton(button);
            button.setVisibility(View.VISIBLE);
            selector++;
        }
        if (mShow.hasShare()) {
            button = getShowButton(selector);
            setupShareButton(button);
            button.setVisibility(View.VISIBLE);
            selector++;
        }
        button = getShowButton(selector);
        setupEpisodesButton(button);
        button.setVisibility(View.VISIBLE);
        selector++;
        if (ItemManager.get().getFavoritedCount(mShow.getDestId()) > 0) {
            button = getShowButton(selector);
            setupFavoritedButton(button);
            button.setVisibility(View.VISIBLE);
            selector++;
        }
        if (ItemManager.get().getDownloadedCount(mShow.getDestId()) > 0) {
            button = getShowButton(selector);
            setupDownloadedButton(button);
            button.setVisibility(View.VISIBLE);
            selector++;
        }
        // Hiding the leftover slots matters on a rerun: after a remove, the favorites and
        // downloads buttons drop out and their old slots would otherwise stay visible.
        for (int iii = selector; iii < 8; iii++) {
            button = getShowButton(iii);
            button.setVisibility(View.GONE);
        }
    }

    private LibsynInfoButton getShowButton(int selector) {
        String buttonId = "show_button_" + String.valueOf(selector);
        // The view id is resolved by name at runtime, so the layout must define show_button_1
        // through show_button_7 for every selector this method is given.
        int resId = getResources().getIdentifier(buttonId, "id", getActivity().getPackageName());
        LibsynInfoButton button = (LibsynInfoButton)mRootView.findViewById(resId);
        // Clearing the icon first keeps a reused slot from showing the previous button's icon when
        // setupButtons runs again.
        button.setButtonDrawable(null);
        return button;
    }

    private void setupContactButton(LibsynInfoButton button) {
        button.setText(getResources().getString(R.string.title_contact_view));
        button.setButtonDrawable(R.drawable.ic_icon_contact_white);
        // The button acts as a launcher: the callback opens the contact screen with this show's
        // destination id and answers false to allowCheckChange.
        button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange(boolean checkedChanged) {
                Intent i = new Intent(LibsynApp.getContext(), ShowContactActivity.class);
                i.putExtra("tv.wizzard.android.dest_id", mShow.getDestId());
                getActivity().startActivity(i);
                return false;
            }
        });
    }

    private void setupExtrasButton(LibsynInfoButton button) {
        button.setText(getResources().getString(R.string.title_extras_view));
        button.setButtonDrawable(R.drawable.ic_icon_extras_white);
        // Same launcher pattern as the contact button, opening the extras screen for this show.
        button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange(boolean checkedChanged) {
                Intent i = new Intent(LibsynApp.getContext(), ShowExtrasActivity.class);
                i.putExtra("tv.wizzard.android.dest_id", mShow.getDestId());
                getActivity().startActivity(i);
                return false;
            }
        });
    }

    private void setupShareButton(LibsynInfoButton button) {
        button.setText(getResources().getString(R.string.title_share_view));
        button.setButtonDrawable(R.drawable.ic_icon_share_small);
        // Same launcher pattern, opening the share screen for this show.
        button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange(boolean checkedChanged) {
                Intent i = new Intent(LibsynApp.getContext(), ShowShareActivity.class);
                i.putExtra("tv.wizzard.android.dest_id", mShow.getDestId());
                getActivity().startActivity(i);
                return false;
            }
        });
    }

    private void setupAddButton(LibsynInfoButton button) {
        // A non-negative install position is treated as installed, so the button offers removal;
        // any negative value offers adding.
        if (mShow.getInstallPosition() >= 0) {
            button.setText(getResources().getString(R.string.title_remove_show));
            button.setButtonDrawable(R.drawable.ic_info_remove);
        } else {
            button.setText(getResources().getString(R.string.title_add_show));
            button.setButtonDrawable(R.drawable.ic_info_add);
        }
        button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange(boolean checkedChanged) {
                // The install state is checked again at click time, so the dialog follows the
                // current state even if the label was set before a reload.
                if (mShow.getInstallPosition() >= 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Remove")
                            .setMessage("Are you sure you want to remove \"" + mShow.getTitle() + "\" from My Shows?\n\nThis will also remove all favorited and downloaded episodes.")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uninstall comes first, then this show's downloads and
                                    // favorites are deleted; setupButtons runs last so its
                                    // favorited and downloaded counts see the cleared state and
                                    // the add label replaces remove.
                                    mShow.uninstallShow(getActivity());
                                    DownloadsManager.get().deleteAllDownloads(mShow.getDestId());
                                    FavoritesManager.get().removeAllFavorited(mShow.getDestId());
                                    setupButtons();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Add")
                            .setMessage("Add \"" + mShow.getTitle() + "\" to My Shows?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After installing, setupButtons relabels slot 1 as remove; no
                                    // other slot depends on install state.
                                    mShow.installShow(getActivity());
                                    setupButtons();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
                return false;
            }
        });
    }

    private void setupEpisodesButton(LibsynInfoButton button) {
        button.setText(getResources().getString(R.string.title_episodes_view));
        button.setButtonDrawable(R.drawable.ic_action_list);
        button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange(boolean checkedChanged) {

                Intent intent = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);
                // The episodes, favorites and downloads buttons build the same intent and differ
                // only in the first ListDescriptor argument (0, 1 or 2) and their label and icon.
                ListDescriptor ld = new ListDescriptor(0,
                        mShow.getDestId());
                // Carries the saved navigation drawer position into the list screen, with -1 when
                // nothing has been saved.
                ld.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position",
                        -1));
                intent.putExtra("tv.wizzard.android.list_descriptor", ld);
                getActivity().startActivity(intent);
                return false;
            }
        });
    }

    private void setupFavoritedButton(LibsynInfoButton button) {
        button.setText(getResources().getString(R.string.title_favorites_view));
        button.setButtonDrawable(R.drawable.ic_icon_favorites_list_white);
        button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange(boolean checkedChanged) {

                Intent intent = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);
                // Shown only while ItemManager reports at least one favorited item for this show.
                ListDescriptor ld = new ListDescriptor(1,
                        mShow.getDestId());
                ld.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position",
                        -1));
                intent.putExtra("tv.wizzard.android.list_descriptor", ld);
                getActivity().startActivity(intent);
                return false;
            }
        });
    }

    private void setupDownloadedButton(LibsynInfoButton button) {
        button.setText(getResources().getString(R.string.title_downloads_view));
        button.setButtonDrawable(R.drawable.ic_icon_downloads_list_white);
        button.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
            @Override
            public boolean allowCheckChange(boolean checkedChanged) {

                Intent intent = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);
                // Shown only while ItemManager reports at least one downloaded item for this show.
                ListDescriptor ld = new ListDescriptor(2,
                        mShow.getDestId());
                ld.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position",
                        -1));
                intent.putExtra("tv.wizzard.android.list_descriptor", ld);
                getActivity().startActivity(intent);
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the two registrations in onCreate; the receivers are anonymous fields, so
        // these are the same instances that were registered.
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
    }

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which the id > 0 test rules out; any show's id passes the
            // test, not only the one on screen.
            long id = intent.getLongExtra("destId", -1);
            Show show = ShowManager.get().getShow(id);
            // A negative item count on a known show is read as a failed fetch, and the dialog only
            // offers Done.
            if (id > 0 && show.getItemCount() < 0) {
                // An error occurred retrieving show info
                new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("Error reading show.  Please try again later")
                        .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    };

    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long shownDestId = intent.getLongExtra("destId", -1);
            // Broadcasts for other shows, or ones arriving while no show is loaded, are ignored.
            if (mShow == null || shownDestId != mShow.getDestId()) {
                // No show loaded, or the update is for another show
                return;
            }
            // The show is fetched again by the argument id, which equals mShow's id here, so the
            // redraw uses the updated row rather than the cached object.
            mShow = ShowManager.get().getShow(getArguments().
                    getLong(CatalogShowDetailFragment.EXTRA_SHOW_DESTID));
            updateDisplay();
        }
    };

}
