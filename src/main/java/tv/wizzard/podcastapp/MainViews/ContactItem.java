/*
 * Base for one contact option in a list. It holds the option's title, a TYPE_ constant and its
 * contact element, and draws the option's row, while subclasses supply the contact action, the
 * description and the icon.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class ContactItem {

    protected BaseContactElem mContactElem;

    private final String mTitle;
    private int mType;
    public static final int TYPE_WEBSITE = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_PHONE = 3;
    public static final int TYPE_TWITTER = 4;
    public static final int TYPE_FACEBOOK = 5;
    public static final int TYPE_TROUBLESHOOTING = 6;

    public ContactItem(String title, int type, BaseContactElem parent) {
        mTitle = title;
        mType = type;
        mContactElem = parent;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    abstract void contactSelected(Activity activity);

    public abstract String getDescription();

    abstract int getImageResourceId();

    /**
     * Inflates the row without a parent. The title is shown, or the description when the title is
     * empty.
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

    /**
     * Starts the intent when an app can take it; otherwise the same "Unable to open" system message
     * as the share managers is sent.
     */
    protected void startIntent(Activity activity, Intent intent, String appName) {
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("title", "Unable to open");
            bundle.putString("message", "No app found to handle " + appName);
            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
        }
    }

    /**
     * Adds http:// to a web address that has no scheme, so it can be opened as a link.
     */
    protected static String webUrl(String address) {
        if (address.startsWith("http://") || address.startsWith("https://"))
            return address;
        return "http://" + address;
    }
}
