/*
 * Base for one show extra in a list (wallpaper, PDF or bonus media). It holds the extra's title, a
 * type and the show, and draws the row, while subclasses supply the action, the description and
 * the icon.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class Extra {

    protected Show mShow;

    private final String mTitle;
    private int mType;
    public static final int TYPE_WALLPAPER = 0;
    public static final int TYPE_PDF = 1;
    public static final int TYPE_BONUS = 2;

    public Extra(String title, int type, Show show) {
        mTitle = title;
        mType = type;
        mShow = show;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    abstract void extraSelected(Activity activity);

    public abstract String getDescription();

    abstract int getImageResourceId();

    /**
     * Inflates the row without a parent. The title is shown, or the description when the show
     * gave the extra no title.
     */
    protected View inflateAndConfigureView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.extras_row_layout, null);

        TextView title = (TextView) view.findViewById(android.R.id.text1);
        if (title != null)
            title.setText(Utils.empty(getTitle()) ? getDescription() : getTitle());

        ImageView iconImageView = (ImageView) view.findViewById(R.id.extrasIcon);
        if (iconImageView != null) {
            iconImageView.setImageResource(getImageResourceId());
        }

        return view;
    }
}
