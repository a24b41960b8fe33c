/*
 * Base for one share option in a list. It holds the option's title, a TYPE_ constant and its
 * contact element, and draws the option's row, while subclasses supply the share action and the
 * icon.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;
import tv.wizzard.podcastapp.R;

public abstract class ShareItem {

    /**
     * Not assigned here; activityStopping releases whichever share manager is held and clears it,
     * so a second call does nothing.
     */
    protected BaseContactElem mContactElem;
    protected LibsynShareManager mShareManager;

    private final String mTitle;
    private int mType;
    public static final int TYPE_EMAIL = 0;
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_TWITTER = 2;
    public static final int TYPE_FACEBOOK = 3;

    public ShareItem(String title, int type, BaseContactElem elem) {
        mTitle = title;
        mType = type;
        mContactElem = elem;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    abstract void shareSelected(Activity activity);

    abstract int getImageResourceId();

    /**
     * Inflates the row without a parent and fills the title and icon only when the layout has
     * those views, so a layout missing either still returns a row.
     */
    protected View inflateAndConfigureView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.extras_row_layout, null);

        TextView title = (TextView) view.findViewById(android.R.id.text1);
        if (title != null)
            title.setText(getTitle());

        ImageView iconImageView = (ImageView) view.findViewById(R.id.extrasIcon);
        if(iconImageView != null) {
            iconImageView.setImageResource(getImageResourceId());
        }

        return view;
    }

    void activityStopping() {
        if (mShareManager != null) {
            mShareManager.activityStopping();
            mShareManager = null;
        }
    }
}
