/*
 * Combines a search field with a segmented row of scope buttons, and passes query edits and scope
 * picks on to listeners set by the host. setShow asks the show which scopes apply, by calling the
 * method names in a parallel table through reflection. Up to five applicable scopes share one row;
 * more are split over two pages, and each page ends in a "More ..." button that flips to the other
 * page. setScopeAndSearchText picks a scope by its title, and setEnabled locks input and resets
 * the scope to All.
 */
package tv.wizzard.podcastapp.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import java.lang.reflect.Method;

import info.hoang8f.android.segmented.SegmentedGroup;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;

public class LibsynSearchView extends LinearLayout implements RadioGroup.OnCheckedChangeListener, SearchView.OnQueryTextListener {
    private static final String TAG = "LibsynSearchView";

    private Context mContext;
    private SearchView mSearchBar;
    private SegmentedGroup mScopeBar;
    private OnCheckedChangeListener mListener;
    private OnQueryTextChangeListener mQueryListener;
    /**
     * Runs parallel to mScopeTitleNames by index. Each entry names a no-argument boolean method on
     * Show that must return true for that scope to show; a null entry shows for every show, so
     * All, Unplayed and Played always count.
     */
    private String[] mScopeFunctionNames = {null, "hasAudioMulti", "hasVideoMulti", "hasTextMulti", "hasPdfMulti", null, null, "hasBonus", "hasPremiumNotAutologinOrPrivate"};
    private String[] mScopeTitleNames = {"All", "Audio", "Video", "Text", "PDF", "Unplayed", "Played", "Bonus", "Premium"};
    private Show mShow;
    /**
     * This is 0 until setScopeAndSearchText or a disable in two-page mode sets it to 1. At 0,
     * setupCurrentScopePage and the More ... flip change no labels.
     */
    private int mScopePageNum = 0;
    /**
     * The page tables are sized to the full scope list, so a page plus its trailing More ... entry
     * always fits. Slots past More ... are never read, because setupScopeButtons stops there.
     */
    private String[] page1FunctionNames = new String[mScopeFunctionNames.length];
    private String[] page1TitleNames = new String[mScopeFunctionNames.length];
    private String[] page2FunctionNames = new String[mScopeFunctionNames.length];
    private String[] page2TitleNames = new String[mScopeFunctionNames.length];
    private boolean isTwoPage;
    private boolean mEnabled = true;

    public LibsynSearchView(Context context) {
        super(context);
        mContext = context;
        init();
    }
    public LibsynSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }
    public LibsynSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LibsynSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    /**
     * The inflated layout must hold a SegmentedGroup with id search_scope and a SearchView with id
     * search_bar. Both report their events back to this object.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_search_header, this);

        mScopeBar = (SegmentedGroup) findViewById(R.id.search_scope);
        mSearchBar = (SearchView) findViewById(R.id.search_bar);
        mSearchBar.setOnQueryTextListener(this);

        mScopeBar.setTintColor(getResources().getColor(R.color.accent));
        mScopeBar.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (mListener != null) {
            String scopeText = getScopeText(checkedId);
            if (scopeText != null && scopeText.equals("More ...")) {
                mListener.onCheckedChanged(this, checkedId);
                if (mScopePageNum == 1)
                    mScopePageNum = 2;
                else if (mScopePageNum == 2)
                    mScopePageNum = 1;
                setupCurrentScopePage();
                RadioButton firstButton = (RadioButton) mScopeBar.getChildAt(0);
                firstButton.setChecked(true);
            } else
                mListener.onCheckedChanged(this, checkedId);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mQueryListener == null) {
            return false;
        }
        return mQueryListener.onQueryTextSubmit(this, query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mQueryListener == null) {
            return false;
        }
        return mQueryListener.onQueryTextChange(this, newText);
    }

    public void setText(String text) {
        mSearchBar.setQuery(text, false);
    }

    /**
     * Maps the id to a child index and reads that button's label. An id not in the bar gives index
     * -1, no child, and so null.
     */
    private String getScopeText(int checkedId) {
        View checkedView = mScopeBar.findViewById(checkedId);
        int scopeIndex = mScopeBar.indexOfChild(checkedView);
        RadioButton checkedButton = (RadioButton) mScopeBar.getChildAt(scopeIndex);
        if (checkedButton != null) {
            return checkedButton.getText() + "";
        }
        return null;
    }

    public void checkRequestFocus() {
        if (!mSearchBar.hasFocus() && mSearchBar.getQuery().length() > 0) {
            mSearchBar.requestFocus();
        }
    }

    private int getButtonCount() {
        // Counts entries that are null or whose reflective call returns true. A show with audio,
        // video and text but nothing else gives 3 + 3 = 6, which means two pages.
        int count = 0;
        for (int i = 0; i < mScopeFunctionNames.length; i++) {
            if (mScopeFunctionNames[i] == null) {
                count = count + 1;
            } else if (callNamedMethod(mShow, mScopeFunctionNames[i])) {
                count = count + 1;
            }
        }
        return count;
    }

    private void setupScopeButtons(String[] functions, String[] titles) {
        // Labels children from 0 onward with each applicable title and stops after a More ...
        // title. moreTitle ends as the last title written.
        String moreTitle = null;
        int count = 0;
        for (int i = 0; i < functions.length; i++) {
            if (functions[i] == null || callNamedMethod(mShow, functions[i])) {
                RadioButton current = (RadioButton) mScopeBar.getChildAt(count);
                current.setText(titles[i]);
                moreTitle = titles[i];
                current.setVisibility(View.VISIBLE);
                count = count + 1;
                if (titles[i] == "More ...") {
                    break;
                }
            }
        }
        // From the last labelled child to the end, every child is hidden except the last one,
        // which takes the last title. With four titles and nine children, child 3 is hidden and
        // child 8 shows the fourth title.
        for (int i = count - 1; i < mScopeBar.getChildCount(); i++) {
            RadioButton current = (RadioButton) mScopeBar.getChildAt(i);
            if (i == mScopeBar.getChildCount() - 1) {
                current.setText(moreTitle);
                current.setVisibility(View.VISIBLE);
            } else {
                current.setText("");
                current.setVisibility(View.GONE);
            }
        }
    }

    private void setupTwoPageScopeButtons(int buttonCount) {
        // The first buttonCount / 2 applicable scopes go to page 1 and the rest to page 2, and
        // each page gets a trailing More ... entry. Six scopes give All, Audio, Video, More ... on
        // page 1 and Text, Unplayed, Played, More ... on page 2.
        int count = 0;
        for (int i = 0; i < mScopeFunctionNames.length; i++) {
            if (mScopeFunctionNames[i] == null || callNamedMethod(mShow, mScopeFunctionNames[i])) {
                if (count < buttonCount / 2) {
                    page1FunctionNames[count] = mScopeFunctionNames[i];
                    page1TitleNames[count] = mScopeTitleNames[i];
                } else {
                    page2FunctionNames[count - (buttonCount / 2)] = mScopeFunctionNames[i];
                    page2TitleNames[count - (buttonCount / 2)] = mScopeTitleNames[i];
                }
                count = count + 1;
            }
        }
        page1FunctionNames[buttonCount / 2] = null;
        page1TitleNames[buttonCount / 2] = "More ...";
        page2FunctionNames[count - (buttonCount / 2)] = null;
        page2TitleNames[count - (buttonCount / 2)] = "More ...";
    }

    void setupCurrentScopePage() {
        if (mScopePageNum == 1)
            setupScopeButtons(page1FunctionNames, page1TitleNames);
        else if (mScopePageNum == 2)
            setupScopeButtons(page2FunctionNames, page2TitleNames);
    }

    /**
     * This must run before setScopeAndSearchText. In two-page mode, the buttons are only laid out
     * once a page number is set.
     */
    public void setShow(Show show) {
        mShow = show;
        int buttonCount = getButtonCount();
        if (buttonCount > 5) {
            setupTwoPageScopeButtons(buttonCount);
            isTwoPage = true;
        } else {
            setupScopeButtons(mScopeFunctionNames, mScopeTitleNames);
            isTwoPage = false;
        }
    }

    /**
     * A null scope means All. In two-page mode the title is tried on page 1, then on page 2; a
     * title on neither page leaves page 2 showing with nothing newly checked.
     */
    public void setScopeAndSearchText(String scope, String searchFor) {
        if (scope == null)
            scope = "All";
        if (isTwoPage) {
            mScopePageNum = 1;
            setupCurrentScopePage();
            if (!setChecked(scope)) {
                mScopePageNum = 2;
                setupCurrentScopePage();
                setChecked(scope);
            }
        } else
            setChecked(scope);
        setText(searchFor);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean callNamedMethod(Show object, String meth_name) {
        try {
            Class cls = object.getClass();
            Method meth = cls.getMethod (meth_name);
            Object ret = meth.invoke (object);
            return ((Boolean) ret).booleanValue ();
        } catch (Exception ex) {

        }
        return false;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        mListener = onCheckedChangeListener;
    }
    public void setOnQueryTextListener(OnQueryTextChangeListener onQueryTextListener) {
        mQueryListener = onQueryTextListener;
    }

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(LibsynSearchView view, int checkedId);
    }
    public interface OnQueryTextChangeListener {
        public boolean onQueryTextChange(LibsynSearchView view, String newText);
        public boolean onQueryTextSubmit(LibsynSearchView view, String newText);
    }

    public void expand() {
        mSearchBar.setVisibility(VISIBLE);
        mScopeBar.setVisibility(VISIBLE);
    }

    public void collapse() {
        mSearchBar.setVisibility(GONE);
        mScopeBar.setVisibility(GONE);
    }

    public boolean setChecked(CharSequence text) {
        int count = mScopeBar.getChildCount();
        for (int i = 0; i < count; i++) {
            View current = mScopeBar.getChildAt(i);
            if (current instanceof RadioButton) {
                RadioButton currentButton = (RadioButton) current;
                if (currentButton.getText().equals(text)) {
                    currentButton.setChecked(true);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            if (!mEnabled) {
                mSearchBar.setInputType(InputType.TYPE_CLASS_TEXT);
                mEnabled = true;
            }
        } else {
            if (mEnabled) {
                mSearchBar.setInputType(InputType.TYPE_NULL);
                // "All" is on page 1, which is brought back if page 2 is showing.
                if (isTwoPage) {
                    mScopePageNum = 1;
                    setupCurrentScopePage();
                }
                setChecked(mScopeTitleNames[0]);
                onQueryTextChange("");
                mEnabled = false;
            }
        }
        for (int i = 0; i < mScopeBar.getChildCount(); i++) {
            mScopeBar.getChildAt(i).setEnabled(enabled);
        }
        mSearchBar.clearFocus();
    }

}
