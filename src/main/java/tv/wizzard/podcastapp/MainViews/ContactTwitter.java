package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;

/**
 * Opens the contact's Twitter page. The stored value is either a link, used as is, or a handle
 * such as "@show", whose leading "@" is dropped.
 */
public class ContactTwitter extends ContactItem {
    public ContactTwitter(String title, BaseContactElem parent) {
        super(title, TYPE_TWITTER, parent);
    }

    @Override
    void contactSelected(Activity activity) {
        String twitter = mContactElem.getTwitter();
        String url;
        if (twitter.startsWith("http://") || twitter.startsWith("https://"))
            url = twitter;
        else
            url = "https://twitter.com/" + (twitter.startsWith("@") ? twitter.substring(1) : twitter);

        startIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Twitter");
    }

    @Override
    public String getDescription() {
        return "Twitter";
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_contact;
    }
}
