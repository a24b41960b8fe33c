/*
 * Shows a list of podcast items for one show, a playlist or a category, loaded through a cursor
 * loader that asks ItemManager for the rows matching the current ListDescriptor. Two search views
 * sit above the list: one fixed in the layout and one added as a list header. Their scope and text
 * are mirrored into each other and into the descriptor, and each change reloads the list. Four
 * broadcast receivers are registered in onCreate and unregistered in onDestroy; three reload the
 * list on database changes, and one selects the item being played, deferring that while paused.
 * The inner adapter binds each row and turns drag-and-drop moves into new display orders.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.mobeta.android.dslv.DragSortListView;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynSearchView;
import tv.wizzard.podcastapp.Widgets.LibsynSmallDownloadButton;

/**
 * Item list screen; the row binding, search headers and reorder logic all live in this class,
 * while loading, selection and list plumbing come from ListMainFragment.
 */
public class ItemListMainFragment extends ListMainFragment implements CatalogMainActivity.screenShot {
    public static final String TAG = "ItemListMainFragment";
    /**
     * Re-entry guard for the search listeners: mirroring a change into the other header fires the
     * same listener again, and this flag makes that nested call return at once.
     */
    private boolean mInListener;
    /**
     * Search view inflated from the layout; it is shown only while the list is filtered.
     */
    private LibsynSearchView mSearchFixedHeader;
    /**
     * Search view created in code and added as a list header, so every list position is offset by
     * the header count.
     */
    private LibsynSearchView mSearchTableHeader;
    /**
     * Item whose description is shown in full; at most one at a time, matched by item id when rows
     * are rebound.
     */
    private Item mExpandedItem;
    /**
     * Set between onPause and onResume so a playthrough broadcast is stored instead of acted on.
     */
    private boolean mFragmentPaused;
    /**
     * Item id waiting to be selected on resume; -1 means nothing is pending.
     */
    private long mPendingItemId = -1;

    /**
     * Reacts to the playthrough broadcast only when the fragment is visible, has an adapter and
     * the item is in the current list; a missing extra reads as id 0.
     */
    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isHidden() && mAdapter != null) {
                long itemId = intent.getLongExtra("playthroughItemId", 0);
                if (((ItemCursorAdapter)mAdapter).getPositionWithLibsynId(itemId) != -1) {
                    // While paused the id is kept and applied by onResume, rather than changing
                    // selection on a view that is not showing.
                    if (mFragmentPaused)
                        mPendingItemId = itemId;
                    else
                        selectItemWithId(itemId);
                }
            }
        }
    };
    /**
     * Any newly added database rows may belong to this list, so the whole query is rerun.
     */
    private BroadcastReceiver mOnDbNewAddedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadList();
        }
    };
    /**
     * A changed item can alter a row's text, progress or filtering, so the list is reloaded.
     */
    private BroadcastReceiver mOnDbItemUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadList();
        }
    };
    /**
     * Playlist changes affect order and membership of playlist lists, so the list is reloaded.
     */
    private BroadcastReceiver mOnDbPlaylistUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadList();
        }
    };
    /**
     * Sets the fields naming the detail fragment and pager activity classes used for items of this
     * list.
     */
    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = ItemDetailFragment.class;
        secondaryActivityClass = ItemPagerActivity.class;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
        // The receivers sit on the application context with a broadcast permission, so only
        // senders holding that permission reach them; onDestroy must unregister each of the four.
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, filter, "com.workforce180.android.talentmagnet.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.DB_NEW_ADDED");
        LibsynApp.getContext().registerReceiver(mOnDbNewAddedNotification, filter, "com.workforce180.android.talentmagnet.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbItemUpdatedNotification, filter, "com.workforce180.android.talentmagnet.PRIVATE", null);

        filter = new IntentFilter("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbPlaylistUpdatedNotification, filter, "com.workforce180.android.talentmagnet.PRIVATE", null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The base class builds the view, including mElemList, which is needed before the table
        // header can be added below.
        View view = super.onCreateView(inflater, parent, savedInstanceState);

        // One listener serves both headers; it tells them apart by comparing the group that fired
        // with each header.
        LibsynSearchView.OnCheckedChangeListener checkedListener = new LibsynSearchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(LibsynSearchView group, int checkedId) {
                if (mInListener)
                    return;

                mInListener = true;

                RadioButton checkedButton = (RadioButton) group.findViewById(checkedId);

                // No button found for the id; the guard is released before leaving so later
                // changes are not blocked.
                if (checkedButton == null) {
                    mInListener = false;
                    return;
                }

                // Radio groups also report the button being cleared; only a newly checked button
                // changes the scope.
                if (checkedButton.isChecked()) {
                    LibsynSearchView updateSearch = null;

                    // The other header is updated so both show the same scope; the guard stops
                    // that update from looping back here.
                    if (mSearchFixedHeader.equals(group))
                        updateSearch = mSearchTableHeader;
                    else if (mSearchTableHeader.equals(group))
                        updateSearch = mSearchFixedHeader;
                    if (updateSearch != null)
                        updateSearch.setChecked(checkedButton.getText());
                    Log.i(TAG, "checked:" + checkedButton.getText());
                    ((ListDescriptor) mListDescriptor).setScope(checkedButton.getText().toString());
                    reloadList();
                }
                mInListener = false;
            }
        };

        // One text listener serves both headers, mirroring text the same way the scope listener
        // does.
        LibsynSearchView.OnQueryTextChangeListener textListener =  new LibsynSearchView.OnQueryTextChangeListener () {
            @Override
            public boolean onQueryTextSubmit(LibsynSearchView view, String query) {
                if (mInListener)
                    return true;

                mInListener = true;
                Log.i(TAG, "Submit text is " + query);

                // Submitting only drops focus from the fixed header, whichever header was typed
                // in; the query already ran as the text changed.
                mSearchFixedHeader.clearFocus();
                mInListener = false;
                return true;
            }

            @Override
            public boolean onQueryTextChange(LibsynSearchView view, String newText) {
                if (mInListener)
                    return true;

                mInListener = true;
                Log.i(TAG, "Change text is " + newText);

                LibsynSearchView updateSearch = null;

                // Copy the new text into the other header so both stay in step while either one is
                // edited.
                if (mSearchFixedHeader.equals(view))
                    updateSearch = mSearchTableHeader;
                else if (mSearchTableHeader.equals(view))
                    updateSearch = mSearchFixedHeader;
                if (updateSearch != null)
                    updateSearch.setText(newText);
                // The guard is released before the reload, so only the mirroring step is protected
                // from re-entry.
                mInListener = false;

                ((ListDescriptor) mListDescriptor).setSearchText(newText);
                // Each keystroke stores the text in the descriptor and reruns the query; there is
                // no delay between keystrokes.
                reloadList();
                return true;
            }
        };
        // The fixed header only gets a show and saved scope and text when the fragment has a show;
        // without one it stays collapsed.
        mSearchFixedHeader = (LibsynSearchView)view.findViewById(R.id.search_header);
        mSearchFixedHeader.setOnCheckedChangeListener(checkedListener);
        mSearchFixedHeader.setOnQueryTextListener(textListener);
        if (mShow != null) {
            mSearchFixedHeader.setShow(mShow);
            mSearchFixedHeader.setScopeAndSearchText(((ListDescriptor) mListDescriptor).getScopeText(), ((ListDescriptor) mListDescriptor).getSearchText());
        }

        Log.i(TAG,"onCreateView for " + mListDescriptor.getType() + "Show is " + mShow);

        // The table header is created here and added with addHeaderView, so adapter index i is
        // list position i plus getHeaderViewsCount().
        mSearchTableHeader = new LibsynSearchView(this.getActivity());
        mSearchTableHeader.setOnCheckedChangeListener(checkedListener);
        mSearchTableHeader.setOnQueryTextListener(textListener);
        if (mShow != null) {
            mSearchTableHeader.setShow(mShow);
            mSearchTableHeader.setScopeAndSearchText(((ListDescriptor) mListDescriptor).getScopeText(), ((ListDescriptor) mListDescriptor).getSearchText());
        }
        mElemList.addHeaderView(mSearchTableHeader);

        // Picks which header is visible from the descriptor's filtered state.
        setSearchLayout(mListDescriptor.isFiltered());
        return view;
    }

    /**
     * With no show both headers collapse. With a show, a filtered list shows the fixed header with
     * focus and collapses the table header; an unfiltered list expands the table header and hides
     * the fixed one, so only one search box is visible at a time.
     */
    private void setSearchLayout(boolean isFiltered) {
        if (mShow == null) {
            if (mSearchFixedHeader != null)
                mSearchFixedHeader.collapse();
            if (mSearchTableHeader != null)
                mSearchTableHeader.collapse();
        } else {
            if (mSearchFixedHeader != null)
                mSearchFixedHeader.expand();
            if (mSearchTableHeader != null)
                mSearchTableHeader.expand();
            // Filtered lists use the fixed header so the search box stays visible while the list
            // scrolls.
            if (isFiltered) {
                if (mSearchFixedHeader != null) {
                    mSearchFixedHeader.setVisibility(View.VISIBLE);
                    mSearchFixedHeader.checkRequestFocus();
                }
                if (mSearchTableHeader != null)
                    mSearchTableHeader.collapse();
            } else {
                if (mSearchTableHeader != null) {
                    mSearchTableHeader.expand();
                    mSearchTableHeader.checkRequestFocus();
                } if (mSearchFixedHeader != null)
                    mSearchFixedHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the show changes, both headers get the new show and have the descriptor's current scope
     * and text written back into them.
     */
    @Override
    public void onShowUpdated(Show show) {
        super.onShowUpdated(show);
        if (mSearchFixedHeader != null) {
            mSearchFixedHeader.setShow(show);
            mSearchFixedHeader.setScopeAndSearchText(((ListDescriptor) mListDescriptor).getScopeText(), ((ListDescriptor) mListDescriptor).getSearchText());
        }
        if (mSearchTableHeader != null) {
            mSearchTableHeader.setShow(show);
            mSearchTableHeader.setScopeAndSearchText(((ListDescriptor) mListDescriptor).getScopeText(), ((ListDescriptor) mListDescriptor).getSearchText());
        }

    }

    /**
     * The header layout is refreshed only when the base class reports that the reload went ahead.
     */
    @Override
    public boolean reloadList() {
        if (super.reloadList()) {
            setSearchLayout(mListDescriptor.isFiltered());
            return true;
        }
        return false;
    }


    /**
     * The loader keeps a reference to this fragment and reads its descriptor each time it loads.
     */
    @Override
    protected Loader<Cursor> getCursorLoader() {
        return new ItemListCursorLoader(getActivity(), this);
    }

    /**
     * Cursor Loader
     */
    private static class ItemListCursorLoader extends SQLiteCursorLoader {
        /**
         * Fragment whose current ListDescriptor defines the query.
         */
        private ItemListMainFragment mFragment;

        public ItemListCursorLoader(Context context, ItemListMainFragment fragment) {
            super(context);
            mFragment = fragment;
        }

        @Override
        protected Cursor loadCursor() {
            // Reads the descriptor at load time, so scope and search changes made before a reload
            // are used.
            return ItemManager.get().queryItems((ListDescriptor) mFragment.mListDescriptor);
        }
    }

    /**
     * Binds item rows and handles drag-and-drop reordering; mItemCursor is the same cursor the
     * adapter iterates, and several methods move it.
     */
    private class ItemCursorAdapter extends LibsynCursorAdapter implements DragSortListView.DragSortListener {
        /**
         * Typed view of the adapter's cursor, replaced together with it in refill.
         */
        private ItemDatabase.ItemCursor mItemCursor;
        /**
         * Set through setEditMode; controls the remove and drag controls and blocks description
         * taps.
         */
        private boolean mEditMode = false;

        public ItemCursorAdapter(ItemDatabase.ItemCursor cursor) {
            super(getActivity(), cursor, 0);
            mItemCursor = cursor;
        }


        /**
         * Keeps mItemCursor pointing at the cursor the adapter now uses; the cast requires every
         * cursor passed here to be an ItemCursor.
         */
        @Override
        public void refill(Cursor c) {
            super.changeCursor(c);
            mItemCursor = (ItemDatabase.ItemCursor) c;
        }

        @Override
        public void setEditMode(boolean flag) {
            mEditMode = flag;
        }

        @Override
        public View extractTransitionViewFromView(View v) {
            View animateFromView = null;
            if (v != null)
                animateFromView = v.findViewById(R.id.rowImage);
            return animateFromView;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.item_row_layout, parent, false);
        }

        /**
         * Locked items are dimmed to 70% opacity unless the is_private string resource equals "1",
         * in which case every row is fully opaque.
         */
        private void setupBackgroundAlpha(Item item, View view) {
            if (!item.locked() || getResources().getString(R.string.is_private).equals("1"))
                view.setAlpha(1.0f);
            else
                view.setAlpha(0.7f);
        }



        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The item is read from mItemCursor, which is the same cursor the adapter has moved to
            // this row before calling bindView.
            Item item = mItemCursor.getItem();

            // Each helper sets every view it touches in both branches, because rows are recycled
            // and would otherwise keep another item's state.
            setupBackgroundAlpha(item, view); // Make the entire view shade
            setupTitle(item, (TextView) view.findViewById(R.id.itemTitle));
            setupImage(context, item, (LibsynImageView) view.findViewById(R.id.rowImage));
            setupDate(item, (TextView) view.findViewById(R.id.itemDate));
            setupDetails(item, (TextView) view.findViewById(R.id.itemDetails), view.findViewById(R.id.pieProgress));
            setupDescriptionExpandAndDuration(item, (TextView) view.findViewById(R.id.itemDescription), (TextView) view.findViewById(R.id.row_expand_item), (TextView) view.findViewById(R.id.row_duration), cursor.getPosition());
            setupPlaying(item, (LibsynImageView)view.findViewById(R.id.itemPlaying));
            setupFavoriteButton(context, item, (ImageButton)view.findViewById(R.id.favoriteButton));
            setupDownloadButton(context, item, (LibsynSmallDownloadButton)view.findViewById(R.id.downloadButton));
            setupPremiumButton(context, item, (ImageButton) view.findViewById(R.id.premiumButton));
            setupTypeImage(context, item, (ImageView)view.findViewById(R.id.itemType));
            setupEditMode(context, item, (ImageButton)view.findViewById(R.id.row_remove_item), (ImageView)view.findViewById(R.id.row_move_item));
        }



        /**
         * New items get a red "New! " prefix built from HTML, which needs a spannable buffer;
         * other titles are set as plain text.
         */
        private void setupTitle(Item item, TextView title) {
            if (item.isNew())
                title.setText(Html.fromHtml("<font color='red'>New! </font>" + item.getTitle()), TextView.BufferType.SPANNABLE);
            else
                title.setText(item.getTitle(), TextView.BufferType.NORMAL);
        }

        private void setupImage(Context context, Item item, LibsynImageView rowImage) {
            // Each row's image gets a transition name unique to its item id so the detail screen
            // can animate from the right thumbnail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rowImage.setTransitionName("TransitionImage" + item.getItemId());
            }

            String path = item.getThumb();

            // Image source falls back in order: the item thumbnail, the fragment's show artwork,
            // the artwork of the item's own show found by destination id, and finally a null URL
            // that leaves the launcher icon placeholder.
            if (!Utils.empty(path))
                rowImage.imageLoadUrl(context, path, 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
            else if (mShow != null && !Utils.empty(mShow.getUrl()))
                rowImage.imageLoadUrl(context, mShow.getUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
            else {
                Show show = ShowManager.get().getShow(item.getDestId());
                if (show != null && !Utils.empty(show.getUrl()))
                    rowImage.imageLoadUrl(context, show.getUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
                else
                    rowImage.imageLoadUrl(context, null, 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
            }

        }

        private void setupDate(Item item, TextView itemDate) {
            itemDate.setText(item.getReleased());
        }

        /**
         * Computes the played share of an audio or video item from the last played position and
         * the duration. For example, 90 of 360 gives 25. Any last played value at or past the
         * duration shows as 100. A played item of another class gets -1, which shows "Viewed" with
         * a full pie. A value of 0 leaves the text empty and the background cleared.
         * A never played item with no duration stays at 0.
         */
        private void setupDetails(Item item, TextView itemDetails, View progress) {
            int perc = 0;

            if (item.getFileClass().equals("audio") || item.getFileClass().equals("video")) {
                int lp = item.getLastPlayed();
                int dur = item.getDuration();

                // Integer division truncates, so 100 of 300 seconds shows 33.
                if (lp < dur)
                    perc = lp * 100 / dur;
                else if (lp > 0 || item.isPlayed())
                    perc = 100;
            } else if (item.isPlayed()) {
                perc = -1;
            }

            Drawable pieProgress = null;
            if (perc > 0) {
                // Character 14 is the space after "Played", so the accent colour covers the number
                // and the percent sign.
                SpannableString span = new SpannableString("Episode Played " + perc + " %");
                int color = LibsynApp.getContext().getResources().getColor(R.color.accent);
                span.setSpan(new ForegroundColorSpan(color), 14, span.length(), 0);
                itemDetails.setText(span, TextView.BufferType.SPANNABLE);
                pieProgress = createProgress(perc);
            } else if (perc == -1){
                itemDetails.setText("Viewed");
                pieProgress = createProgress(100);
            } else {
                itemDetails.setText("");
            }

            // Before API 16 only setBackgroundDrawable exists; a null pie clears any progress left
            // on a recycled row.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                progress.setBackgroundDrawable(pieProgress);
            else
                progress.setBackground(pieProgress);

        }

        /**
         * Sets the description, its Read More or Read Less state, the duration text, and the two
         * click handlers for one row.
         */
        private void setupDescriptionExpandAndDuration(Item item, final TextView descriptionTextView, final TextView expandText, TextView duration, int position) {
            // Put the episode description in the row
            descriptionTextView.setText(item.getBody().trim());

            // The expanded state comes from mExpandedItem rather than the row view, so it survives
            // recycling and rebinding.
            if (mExpandedItem != null && mExpandedItem.getItemId() == item.getItemId()) {
                descriptionTextView.setMaxLines(Integer.MAX_VALUE);
                expandText.setText("Read Less");
            } else {
                descriptionTextView.setMaxLines(3);
                expandText.setText("Read More");
            }

            // The click handlers read the item from this tag.
            descriptionTextView.setTag(item);


            // Whole hours and leftover minutes, seconds dropped: 3725 seconds gives "1 hr 2 min",
            // 125 seconds gives "2 min".
            int hr = item.getDuration() / 3600;
            int min = (item.getDuration() % 3600) / 60;
            String fileClass = item.getFileClass();
            if (fileClass.equals("audio") || fileClass.equals("video")) {
                if (hr > 0)
                    duration.setText(hr + " hr " + min + " min");
                else
                    duration.setText(min + " min");
            } else
                duration.setText(null);

            // Tapping the description acts like tapping the row, so the list's normal item click
            // opens the detail view.
            descriptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode the tap is ignored so it does not open details while rows are
                    // being removed or moved.
                    if (mEditMode)
                        return;

                    final Item cellItem = (Item)descriptionTextView.getTag();
                    int index = getPositionWithLibsynId(cellItem.getLibsynId());

                    // Adapter index to list position and then to child index; for index 4, one
                    // header and first visible position 3, this gives position 5 and child 2.
                    int finalPosition = index + mElemList.getHeaderViewsCount();
                    int translatedPosition = finalPosition - mElemList.getFirstVisiblePosition();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        View view = null;
                        // A negative child index means the row is scrolled above the screen, so a
                        // null view is passed.
                        if (translatedPosition >= 0)
                            view = mElemList.getChildAt(translatedPosition);
                        mElemList.performItemClick(view, finalPosition, mElemList.getAdapter().getItemId(finalPosition));
                    }
                }
            });

            expandText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            // Read More or Read Less checks the row first, then waits 150 ms to toggle the text
            // and another 150 ms to scroll the row to the top.
            expandText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Item cellItem = (Item)descriptionTextView.getTag();

                    int index = getPositionWithLibsynId(cellItem.getLibsynId());
                    final int finalPosition = index + mElemList.getHeaderViewsCount();

                    mElemList.setItemChecked(finalPosition, true);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // More than 3 lines means the row is expanded, so it collapses;
                            // otherwise it expands and replaces any earlier mExpandedItem, so only
                            // one row stays open.
                            if (descriptionTextView.getMaxLines() > 3) {
                                 mExpandedItem = null;
                                descriptionTextView.setMaxLines(3);
                                expandText.setText("Read More");
                            } else {
                                mExpandedItem = cellItem;
                                descriptionTextView.setMaxLines(Integer.MAX_VALUE);
                                expandText.setText("Read Less");
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The second delay lets the new text height settle before the
                                    // row is scrolled to the top of the list.
                                    mElemList.smoothScrollToPositionFromTop(finalPosition, 0);
                                }
                            }, 150);
                        }
                    }, 150);
                }
            });
        }


        /**
         * The playing indicator is shown only for the item currently playing.
         */
        private void setupPlaying(Item item, final LibsynImageView playing) {
            if (item.isPlaying())
                playing.setVisibility(View.VISIBLE);
            else
                playing.setVisibility(View.GONE);
        }

        /**
         * A transparent circle with a 2 pixel black outline, with an accent arc inset 2 pixels on
         * top of it. The arc starts at 270 degrees, which is 12 o'clock, and sweeps perc times 360
         * over 100 degrees, so 25 gives a quarter turn.
         */
        private Drawable createProgress(int perc){
            GradientDrawable gd= new GradientDrawable();
            gd.setColor(Color.TRANSPARENT);
            gd.setShape(GradientDrawable.OVAL);
            gd.setStroke(2, Color.parseColor("#000000"));

            ShapeDrawable shape = new ShapeDrawable(new ArcShape(270, perc * 360 / 100));
            shape.getPaint().setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));

            Drawable[] arD = {gd,new InsetDrawable(shape, 2, 2, 2, 2)};
            return new LayerDrawable(arD);
        }


        /**
         * The star button is shown only for unlocked items. A click toggles the favourite either
         * when askToggle returns true or when it calls the yes listener, and each path flips the
         * item's star state as it is at that moment.
         */
        private void setupFavoriteButton(final Context context, final Item item, ImageButton fav) {

            if (!item.locked()) {
                fav.setVisibility(View.VISIBLE);

                if (item.isStar())
                    fav.setImageResource(R.drawable.ic_star_filled);
                else
                    fav.setImageResource(R.drawable.ic_star);

                fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (FavoritesManager.get().askToggle(context, item.isStar(), item, new FavoritesManager.yesToggleListener() {
                            public void askToggleYes() {
                                boolean star = !item.isStar();

                                FavoritesManager.get().toggleFavorites(star, item);

                            }
                        })) {
                            boolean star = !item.isStar();

                            FavoritesManager.get().toggleFavorites(star, item);
                        }
                    }
                });
            } else
                fav.setVisibility(View.GONE);

        }

        /**
         * setItem runs on every bind so a recycled button tracks the right item. The button is
         * visible only for unlocked audio, video or pdf items.
         */
        private void setupDownloadButton(final Context context, final Item item, LibsynSmallDownloadButton downloads) {
            downloads.setItem(item);

            if (!item.locked()) {
                downloads.setVisibility(View.VISIBLE);

                String fileClass = item.getFileClass();

                if (item.locked() || (!fileClass.equals("audio") && !fileClass.equals("video") && !fileClass.equals("pdf"))) {
                    downloads.setVisibility(View.GONE);
                } else {
                    downloads.setVisibility(View.VISIBLE);
                }
            } else {
                downloads.setVisibility(View.GONE);
            }
        }

        /**
         * The lock button is shown only for locked items. A click leads to a resend dialog, the
         * login screen, or an offer to install the show and then log in.
         */
        private void setupPremiumButton(final Context context, final Item item, ImageButton locked) {
            if (item.locked())
                locked.setVisibility(View.VISIBLE);
            else
                locked.setVisibility(View.GONE);

            locked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playlist and category lists have no mShow; the item's own show is used there.
                    final Show mShow = (ItemListMainFragment.this.mShow != null) ? ItemListMainFragment.this.mShow : ShowManager.get().getShow(item.getDestId());
                    // The install-and-login offer is shown only when the app_dest_id resource is
                    // empty and the show's install position is negative; otherwise the login or
                    // resend path runs.
                    if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)) ||
                            mShow.getInstallPosition() >= 0) {
                        if (LoginFragment.isLoggedIn()) {
                            // A logged-in user still seeing a lock is offered a resend of the
                            // registration email for this show's destination id.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("No Access")
                                    .setMessage("This account does not have premium access activated.  Click \"Resend\" for activation instructions")
                                    .setPositiveButton("Resend", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            MobileBackend mb = new MobileBackend();

                                            String email =  LoginFragment.getLoginEmail();
                                            String destId=  ""+ mShow.getDestId();

                                            // After the resend request, a system message broadcast
                                            // carries the title and message for display.
                                            mb.sendRegistration(email, destId);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("title", "Resend Requested");
                                            bundle.putString("message", "Please check " + LoginFragment.getLoginEmail() + " for registration email.");
                                            new LibsynBroadcast(LibsynApp.getContext())
                                                    .sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
                                        }
                                    })
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();

                        } else {
                            // Users who are not logged in go straight to the login screen, with
                            // the item's destination id passed as a string extra.
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            i.putExtra(LoginActivity.DEST_ID, ""+item.getDestId());
                            getActivity().startActivity(i);
                        }
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Locked episodes are for existing members only")
                                .setMessage("Existing members, tap Yes to add the show to \"My Shows\" and login.")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Installs the show first, then opens login for the item's
                                        // destination id.
                                        mShow.installShow(getActivity());
                                        Intent i = new Intent(getActivity(), LoginActivity.class);
                                        i.putExtra(LoginActivity.DEST_ID, ""+item.getDestId());
                                        getActivity().startActivity(i);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            });
        }

        /**
         * The media type icon is shown only when the list has no single show or the show mixes
         * media types; any file class other than audio, video or pdf gets the text icon.
         */
        private void setupTypeImage(Context context, Item item, ImageView typeImage) {
            String fileClass = item.getFileClass();
            if (mShow == null || mShow.hasMultipleMediaTypes())
                typeImage.setVisibility(View.VISIBLE);
            else {
                typeImage.setVisibility(View.GONE);
                return;
            }

            switch (fileClass) {
                case "audio":
                    typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_audio));
                    break;
                case "video":
                    typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_video));
                    break;
                case "pdf":
                    typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_pdf));
                    break;
                default:
                    typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_text));
                    break;
            }
        }

        /**
         * Remove and drag controls appear only in edit mode. The remove click reads the item from
         * the button's tag and passes it to the descriptor's requestItemRemove.
         */
        private void setupEditMode(final Context context, Item item, ImageButton removeButton, ImageView dragImage) {

            if (mEditMode) {
                removeButton.setVisibility(View.VISIBLE);
                dragImage.setVisibility(View.VISIBLE);
            } else {
                removeButton.setVisibility(View.GONE);
                dragImage.setVisibility(View.GONE);
            }

            removeButton.setTag(item);

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Item item = (Item) v.getTag();
                    ((ListDescriptor) mListDescriptor).requestItemRemove(context, item);
                }
            });
        }


        @Override
        public Object getObjectAtPosition(int position) {
            // getItem returns the adapter's cursor moved to that position, so this call also moves
            // the shared mItemCursor.
            ItemDatabase.ItemCursor cursor = (ItemDatabase.ItemCursor)getItem(position);
            return cursor.getItem();
        }

        /**
         * Linear scan returning the adapter index without the header offset, or -1 when not found.
         * Each step repositions the shared cursor, so it is left at the match or past the end.
         */
        @Override
        public int getPositionWithLibsynId(long libsynId) {
            mItemCursor.moveToFirst();
            int index = 0;

            while (!mItemCursor.isAfterLast()) {
                BaseDBElem elem = (BaseDBElem) getObjectAtPosition(index);
                if (elem != null && elem.getLibsynId() == libsynId)
                    return index;
                mItemCursor.moveToNext();
                index++;
            }
            return -1;
        }


        /**
         * Removal goes through the row's remove button and the descriptor, so this drag callback
         * does nothing.
         */
        @Override
        public void remove(int which) {

        }

        /**
         * Builds a map from new position to old position; keys not stored default to themselves.
         * For from 1 and to 3 it maps 1 to 2, 2 to 3 and 3 to 1. Display orders are then written
         * 1-based in the new order, so the item dragged from 1 gets order 4.
         */
        @Override
        public void drop(int from, int to) {
            SparseIntArray array = new SparseIntArray();

            if (from != to) {
                int value = array.get(from, from);
                // Moving up, from 3 to 1, shifts the rows in between down instead: 3 maps to 2, 2
                // to 1, and 1 to 3.
                if (from > to) {
                    for (int i = from; i > to; i--) {
                        array.put(i, array.get(i - 1, i - 1));
                    }
                } else {
                    for (int i = from; i < to; i++) {
                        array.put(i, array.get(i + 1, i + 1));
                    }
                }
                array.put(to, value);

                int index = 0;
                mItemCursor.moveToFirst();
                while (!mItemCursor.isAfterLast()) {
                    BaseDBElem elem = (BaseDBElem) getObjectAtPosition(array.get(index, index));
                    if (elem != null)
                        elem.setDisplayOrder(index+1, mListDescriptor);
                    // The loop advances by position, and getObjectAtPosition has moved the cursor,
                    // so index drives the loop until the cursor passes the last row.
                    mItemCursor.moveToPosition(++index);
                }
            }
            // The list is reloaded even when nothing moved, so the rows show the stored order
            // again.
            reloadList();
        }

        /**
         * Only the final drop changes order; intermediate drag positions are ignored.
         */
        @Override
        public void drag(int from, int to) {

        }
    }

    @Override
    protected void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The search headers get the opposite of the flag passed to the base class.
        mSearchFixedHeader.setEnabled(!enabled);
        mSearchTableHeader.setEnabled(!enabled);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending id is cleared only when selectItemWithId succeeds, so a failed selection is
        // retried on the next resume.
        mFragmentPaused = false;
        if (mPendingItemId != -1) {
            if (selectItemWithId(mPendingItemId))
                mPendingItemId = -1;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each receiver registered in onCreate is unregistered here on the same application
        // context.
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbNewAddedNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbItemUpdatedNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbPlaylistUpdatedNotification);
    }


    @Override
    protected LibsynCursorAdapter getCursorAdapter(Cursor cursor) {
        // The loader's cursor must be an ItemCursor for this cast and for the adapter's row
        // binding.
        return new ItemCursorAdapter((ItemDatabase.ItemCursor)cursor);
    }

    /**
     * Opens the second row and logs the screenshot markers after a delay
     */
    public void doScreenshot() {

        // When the search header is the list's only header view, list position 1 is the first
        // episode, and clicking it opens its details.
        mElemList.performItemClick(mElemList.getChildAt(1), 1, mElemList.getAdapter().getItemId(1));
        Handler handler = new Handler();
        // The two log markers are written 4 seconds later.
        handler.postDelayed(new Runnable() {public void run() {
            Log.i("SCREENSHOT", "TAKE_SCREENSHOT3");
            Log.i("SCREENSHOT", "SCREENSHOTS_COMPLETE");
        }}, 4000 /* 4 sec delay */);

    }

}
