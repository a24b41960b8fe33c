/*
 * Builds and holds the app's ordered list of main navigation entries, then answers per-position
 * questions about it (fragment, title, superscript, icon, header image, attached descriptor). A
 * caller first supplies a show or an application through the setters, then calls initializeMenus,
 * which picks one of two menu sets depending on whether the configured destination id string is
 * empty. The new list replaces the current one only when its names or superscripts differ, and a
 * replacement also starts the backend service. The position getters and getPageForDescriptor all
 * read the list most recently installed by initializeMenus.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import tv.wizzard.podcastapp.Alarm.AlarmFragment;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowFragment;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowRecyclerFragment;
import tv.wizzard.podcastapp.CatalogViews.MyShowsRecyclerFragment;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.AlertListMainFragment;
import tv.wizzard.podcastapp.MainViews.ItemCategoryMainFragment;
import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.MainViews.ListMainPagerFragment;
import tv.wizzard.podcastapp.MainViews.PlaylistListMainFragment;
import tv.wizzard.podcastapp.MainViews.PremiumSettingsFragment;
import tv.wizzard.podcastapp.MainViews.PushShowListFragment;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.MainViews.ShowContactFragment;
import tv.wizzard.podcastapp.MainViews.ShowExtrasFragment;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class MainMenuManager {
    // Tag for logging
    private static final String TAG = "MainMenuManager";

    /**
     * Current menu list, in display order; null until initializeMenus first installs one, and the
     * position getters index straight into it.
     */
    private ArrayList<MainMenu> mMainMenus;

    private static MainMenuManager sMainMenuManager;

    /**
     * Source of the show-specific entries when the destination id string is non-empty; may stay
     * null, and then only the episode and settings entries are built.
     */
    private Show mShow = null;
    private Application mApplication = null; // in case of libsyn

    public void setShow(Show show) {
        mShow = show;
    }

    public void setApplication(Application application) {
        mApplication = application;
    }

    public static final String FRAGMENT_USER_OBJECT = "tv.wizzard.podcastapp.fragment_user_object";

    /**
     * Lazily created shared instance; every caller sees the same menu list and the same show or
     * application.
     */
    public static MainMenuManager get() {
        if (sMainMenuManager == null)
            sMainMenuManager = new MainMenuManager();
        return sMainMenuManager;
    }


    /**
     * Implemented by user objects that can tell whether a given descriptor refers to their page.
     */
    public interface pageDescriptorCallback {
        public boolean isPageForDescriptor(Object descriptor);
    }

    /**
     * Returns the index of the first entry whose user object implements pageDescriptorCallback and
     * accepts the descriptor, or -1 if none does. Entries without a user object still advance idx,
     * so the result is a real position in mMainMenus.
     */
    public int getPageForDescriptor(Object descriptor) {
        int idx = 0;
        for (MainMenu mm : mMainMenus) {
            Parcelable userObject = mm.getUserObject();
            if (userObject != null) {
                if (userObject instanceof MainMenuManager.pageDescriptorCallback) {
                    MainMenuManager.pageDescriptorCallback callback = (MainMenuManager.pageDescriptorCallback) userObject;
                    if (callback.isPageForDescriptor(descriptor))
                        return idx;
                }
            }
            idx++;
        }
        return -1;
    }


    /**
     * Rebuilds the menu list from the current show or application and returns true only when it
     * was replaced. Within each branch the entry order here is the display order, because
     * positions are list indices.
     */
    public boolean initializeMenus() {
        boolean isTablet = LibsynApp.getContext ().getResources().getBoolean(R.bool.isTablet);
        // An empty destination id string selects the catalog menu set in the else branch; a
        // non-empty one selects the single-show menu set.
        boolean isLibsyn = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        ArrayList<MainMenu> mainMenus = new ArrayList<>();

        if (!isLibsyn) {
            String dashboardImage = null;
            if (mShow != null) {
                dashboardImage = mShow.getTopbarMainImageUrl();
            }
            // Tablets get three separate list entries with ListDescriptor 0, 1 and 2. Phones get
            // one pager entry instead, so the number of entries and every later index differ
            // between the two layouts.
            if (isTablet) {
                mainMenus.add(new MainMenu(ItemListMainFragment.class, R.string.title_episodes_view, 0, R.string.app_name,  R.drawable.ic_icon_episodes_list,dashboardImage, new ListDescriptor(0)));
                mainMenus.add(new MainMenu(ItemListMainFragment.class,R.string.title_favorites_view, 0, 0, R.drawable.ic_icon_favorites_list, null, new ListDescriptor(1)));
                mainMenus.add(new MainMenu(ItemListMainFragment.class,R.string.title_downloads_view, 0, 0,R.drawable.ic_icon_downloads_list, null, new ListDescriptor(2)));

            } else {
                mainMenus.add(new MainMenu(ListMainPagerFragment.class, R.string.title_episodes_view, 0, R.string.app_name, R.drawable.ic_icon_episodes_list, dashboardImage, new ListPagerDescriptor()));
            }

            if (mShow != null) {

                // The categories entry needs a non-empty state equal to "enabled"; any other
                // value, including null or empty, leaves it out.
                if (!Utils.empty(mShow.getCategoriesState())) {
                    if (mShow.getCategoriesState().equals("enabled")) {
                        mainMenus.add(new MainMenu(ItemCategoryMainFragment.class, R.string.title_category_view, 0, 0, R.drawable.ic_icon_episodes_list, null, new ItemCategoriesDescriptor()));
                    }
                }

                if (SNSManager.pushesEnabled())
                    mainMenus.add(new MainMenu(AlertListMainFragment.class, R.string.title_alerts_view, 0, 0, R.drawable.ic_icon_inbox, null, new AlertsDescriptor()));

                if (mShow.hasExtras())
                    mainMenus.add(new MainMenu(ShowExtrasFragment.class, R.string.title_extras_view, 0, 0, R.drawable.ic_icon_extras, null, new ShowDescriptor(mShow.getDestId())));


                // A private build (is_private equals "1") never offers sharing; otherwise the
                // share entry appears only if the show allows it.
                if (!LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1"))
                {
                    if (mShow.hasShare()) {
                        String shareBody = buildShareBody(mShow);
                        ShareDescriptor shareDescriptor = new ShareDescriptor("Share " + mShow.getTitle(), shareBody);
                        // The share entry has no fragment class; it carries only the share
                        // descriptor with the subject and body text.
                        mainMenus.add(new MainMenu(null, R.string.title_share_view, 0, 0, R.drawable.ic_icon_share, null, shareDescriptor));
                    }
                }

                if (mShow.hasContact()) {
                    mainMenus.add(new MainMenu(ShowContactFragment.class, R.string.title_contact_view, 0, 0, R.drawable.ic_info_contact, null, new ShowDescriptor(mShow.getDestId())));
                }

                if (mShow.hasAudio()) {
                    mainMenus.add(new MainMenu(AlarmFragment.class, R.string.title_alarm_view, R.string.title_alarm_superscript, 0, R.drawable.ic_alarm_clock, null, new AlarmDescriptor()));
                }

            }


            // Settings is always the last entry; a show whose archives state is "premium" gets the
            // premium settings fragment.
            if (mShow != null) {
                if (mShow.getArchivesState().equals("premium"))
                {
                    mainMenus.add(new MainMenu(PremiumSettingsFragment.class, R.string.title_settings_view,0, 0, R.drawable.ic_icon_settings, null, null));
                } else {
                    mainMenus.add(new MainMenu(SettingsFragment.class,R.string.title_settings_view, 0, 0, R.drawable.ic_icon_settings, null, null));
                }
            } else {
                mainMenus.add(new MainMenu(SettingsFragment.class,R.string.title_settings_view, 0, 0,R.drawable.ic_icon_settings, null, null));
            }
        } else {
            String dashboardImage = null;
            if (mApplication != null)
                dashboardImage = mApplication.getTopbarMainImageUrl();
            // The plain shows list is used only when an application exists and has categories
            // disabled; with no application the categorised catalog fragment is chosen.
            if (mApplication != null && !mApplication.getEnableCategories()) {
                mainMenus.add(new MainMenu(CatalogShowRecyclerFragment.class, R.string.title_catalog_shows_view, 0,R.string.app_name, R.drawable.ic_icon_shows, dashboardImage, null));
            } else {
                mainMenus.add(new MainMenu(CatalogShowFragment.class, R.string.title_catalog_shows_view, 0, R.string.app_name, R.drawable.ic_icon_shows, dashboardImage,null));
            }
            mainMenus.add(new MainMenu(MyShowsRecyclerFragment.class, R.string.title_catalog_my_shows_view, 0, 0, R.drawable.ic_icon_my, null, null));

            if (mApplication != null) {
                String categoryValue = mApplication.getCategoriesState();
                if (!Utils.empty(categoryValue)) {
                    boolean categoriesEnabled = categoryValue.equals("enabled");
                    if (categoriesEnabled == true) {
                        // Even with categories enabled, the entry is added only when at least one
                        // item category exists; with a count of 0 it is left out.
                        int categoryCount = ItemCategoryManager.get().countItemCategories();
                        if (categoryCount > 0)
                            mainMenus.add(new MainMenu(ItemCategoryMainFragment.class, R.string.title_category_view, 0, 0, R.drawable.ic_icon_episodes_list, null, new ItemCategoriesDescriptor()));
                    }
                }
            }

            if (SNSManager.pushesEnabled())
                mainMenus.add(new MainMenu(PushShowListFragment.class, R.string.title_alerts_view,  0, 0, R.drawable.ic_icon_inbox, null, null));

            mainMenus.add(new MainMenu(PlaylistListMainFragment.class, R.string.title_playlist_view,  0, 0, R.drawable.ic_icon_playlist, null, new PlaylistsDescriptor()));

            if (!LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1"))
            {
                if (mApplication != null) {
                    if (mApplication.getShareItems().size() > 0) {
                        String shareBody = buildShareBody(mApplication);
                        ShareDescriptor shareDescriptor = new ShareDescriptor("Share " + mApplication.getTitle(), shareBody);
                        mainMenus.add(new MainMenu(null, R.string.title_share_view, 0, 0, R.drawable.ic_icon_share, null, shareDescriptor));
                    }
                }
            }

            if (mApplication != null) {
                if (mApplication.getContactItems().size() > 0) {
                    mainMenus.add(new MainMenu(ShowContactFragment.class, R.string.title_contact_view,  0, 0, R.drawable.ic_icon_contact, null, null));
                }
            }

            // The alarm entry depends on the user's own shows, not the application: it appears
            // when any of them has audio.
            if (hasAudioPosts() == true)
                mainMenus.add(new MainMenu(AlarmFragment.class, R.string.title_alarm_view, R.string.title_alarm_superscript,  0, R.drawable.ic_alarm_clock, null, new AlarmDescriptor()));


            if (ShowManager.get().premiumInstalled())
                mainMenus.add(new MainMenu(PremiumSettingsFragment.class, R.string.title_settings_view, 0, 0, R.drawable.ic_icon_settings, null, null));
            else
                mainMenus.add(new MainMenu(SettingsFragment.class, R.string.title_settings_view, 0, 0, R.drawable.ic_icon_settings, null,null));

        }

        // When the new list matches the installed one, nothing changes: the service is not started
        // and mMainMenus keeps its old entries, even if their user objects differ.
        if (menusIdentical(mMainMenus, mainMenus) == true) {
            return false;
        }

        Context context = LibsynApp.getContext();
        Intent intent = new Intent(context, BackendService.class);
        context.startService(intent);

        // The new list is installed only after the service start, so the service is started only
        // when the list is replaced.
        mMainMenus = mainMenus;
        return true;
    }


    /**
     * Makes share text from a quoted title plus an optional website. A quoted title over 50
     * characters keeps its first 47 characters, then gets ...", so the result is 51 characters.
     * For example, a 60-character title gives 62 characters quoted and is cut to 51.
     */
    private String buildShareBody(BaseContactElem element)
    {
        String encodedSubject = "\"" + element.getTitle() +"\"";
        if (encodedSubject.length() > 50 ) {
            encodedSubject = encodedSubject.substring(0, 47) + "...\"";
        }

        String shareBody = "Check out " + encodedSubject;

        if (!Utils.empty(element.getWebsite())) {
            shareBody += " via web: " + element.getWebsite();
        }
        return shareBody;
    }


    /**
     * Scans the user's shows and reports whether any has audio. The cursor is closed on both the
     * early return and the normal exit.
     */
    private boolean hasAudioPosts()
    {
        ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows(null);
        // Placing the cursor before the first row lets the moveToNext loop visit every row,
        // starting with the first.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Show show = cursor.getShow();
            if (show.hasAudio()) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }
    /**
     * Compares only the menu name and superscript ids position by position, not fragment classes
     * or user objects. Lists of different lengths differ. A null old list against a non-null new
     * list counts as changed.
     */
    private boolean menusIdentical(ArrayList<MainMenu> oldMenus, ArrayList<MainMenu> newMenus)
    {
        if (oldMenus != null && newMenus != null) {
            if (oldMenus.size() != newMenus.size())
                return false;
            for (int idx=0; idx < oldMenus.size(); idx++) {
                MainMenu oldMenu = oldMenus.get(idx);
                MainMenu newMenu = newMenus.get(idx);
                if (oldMenu.getMenuName() != newMenu.getMenuName())
                    return false;
                if (oldMenu.getMenuSuperscript() != newMenu.getMenuSuperscript())
                    return false;
            }
        }
        // The old list is null only before the first install. Treating that case as different
        // makes the first call always install. Two null lists, or a non-null old list with a null
        // new one, count as identical.
        if (oldMenus == null && newMenus != null)
            return false;
        return true;
    }

    public int getNumberMenus() {
        return mMainMenus.size();
    }

    /**
     * Builds a fragment by calling the entry class's static newInstance(Class, int) through
     * reflection, passing the class and the position. A position at or past the end falls back to
     * entry 0. Any exception from the lookup or the call is logged and null is returned; for
     * example, the share entry has no class and yields null this way.
     */
    public Fragment getFragmentForPosition(int position) {
        try {
            if (mMainMenus == null)
                position = 0;
            if (position >= mMainMenus.size())
                position = 0;

            MainMenu mainMenu = mMainMenus.get(position);
            Fragment fragment = (Fragment) mainMenu.getMenuFragment().getMethod("newInstance", Class.class, int.class).invoke(null, mainMenu.getMenuFragment(), position);

            // The entry's parcelable user object is added to any existing arguments under
            // FRAGMENT_USER_OBJECT, so the fragment can read its descriptor. Entries without one
            // leave the arguments untouched.
            if (mainMenu.getUserObject() != null) {
                Bundle args = fragment.getArguments();
                if (args == null) {
                    args = new Bundle ();
                }
                args.putParcelable(FRAGMENT_USER_OBJECT, mainMenu.getUserObject());
                fragment.setArguments(args);
            }

            return fragment;
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        return null;
    }

    /**
     * Uses the same fallback to entry 0 as getFragmentForPosition; returns null when the entry has
     * no parcelable user object or when an exception is caught.
     */
    public Object getUserObjectForPosition(int position) {
        try {
            if (mMainMenus == null)
                position = 0;
            if (position >= mMainMenus.size())
                position = 0;

            MainMenu mainMenu = mMainMenus.get(position);
            return mainMenu.getUserObject();
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        return null;
    }

    /**
     * Page title, not menu label: it uses the entry's page name when one was given, otherwise its
     * menu name. A missing list or an out-of-range position yields an empty string.
     */
    public CharSequence getTitleForPosition(int position) {
        if (mMainMenus == null)
            return "";
        if (position >= mMainMenus.size())
            return "";

        MainMenu menu = mMainMenus.get(position);
        Resources resources = LibsynApp.getContext().getResources();
        return resources.getString(menu.getTitleName());
    }

    public CharSequence getSuperscriptForPosition(int position) {
        if (mMainMenus == null)
            return "";
        if (position >= mMainMenus.size())
            return "";

        MainMenu menu = mMainMenus.get(position);
        // A superscript id of 0 means the entry has none; only the alarm entries set one.
        if (menu.getMenuSuperscript() == 0)
            return "";
        Resources resources = LibsynApp.getContext().getResources();
        return resources.getString(menu.getMenuSuperscript());
    }

    /**
     * Menu label, always taken from the menu name, unlike getTitleForPosition.
     */
    public CharSequence getMenuTitleForPosition(int position) {
        if (mMainMenus == null)
            return "";
        if (position >= mMainMenus.size())
            return "";

        MainMenu menu = mMainMenus.get(position);
        Resources resources = LibsynApp.getContext().getResources();
        return resources.getString(menu.getMenuName());
    }

    public int getImageResourceForPosition(int position) {
        if (mMainMenus == null)
            return 0;
        if (position >= mMainMenus.size())
            return 0;

        MainMenu menu = mMainMenus.get(position);
        return menu.getImageResource();
    }
    /**
     * Header image URL; it is null for every entry except the first, which uses the show's or
     * application's top-bar image when one is available.
     */
    public String getMenuImageForPosition(int position) {
        if (mMainMenus == null)
            return "";
        if (position >= mMainMenus.size())
            return "";

        MainMenu menu = mMainMenus.get(position);
        return menu.getImageUrl();
    }

    /**
     * Immutable description of one menu entry: the fragment class to create, resource ids for the
     * label, the superscript, the page title and the icon, an optional image URL, and a
     * descriptor.
     */
    private class MainMenu {
        private Class<?> mMenuFragment;
        private int mMenuName;
        private int mMenuSuperscript;
        private int mPageName;
        private int mIconResource;
        private String mImageUrl;
        private Parcelable mUserObject;
        /**
         * A user object that is not Parcelable is dropped and leaves mUserObject null, so it is
         * never passed to the fragment or matched by getPageForDescriptor.
         */
        private MainMenu(Class<?> menuFragment, int menuName, int menuSuperscript, int pageName, int iconResource, String imageUrl, Object userObject)  {
            mMenuFragment = menuFragment;
            mMenuName = menuName;
            mMenuSuperscript = menuSuperscript;
            mPageName = pageName;
            mIconResource = iconResource;
            mImageUrl = imageUrl;
            if (userObject instanceof Parcelable) {
                mUserObject = (Parcelable) userObject;
            }
        }

        public Parcelable getUserObject() {
            return mUserObject;
        }

        public Class<?> getMenuFragment() {
            return mMenuFragment;
        }
        public int getMenuName () { return mMenuName; }
        public int getMenuSuperscript () { return mMenuSuperscript; }
        /**
         * A page name of 0 or less falls back to the menu name; for example, the first entry shows
         * the app name as its title and Episodes in the menu.
         */
        public int getTitleName () { return mPageName > 0 ? mPageName : mMenuName; }
        public String getImageUrl () { return mImageUrl; }
        public int getImageResource () { return mIconResource; }
    }

}
