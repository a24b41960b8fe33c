package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;

/**
 * Opens the contact's Facebook page. The stored value is either a link, used as is, or a page name
 * that is appended to facebook.com.
 */
public class ContactFacebook extends ContactItem {
    public ContactFacebook(String title, BaseContactElem parent) {
        super(title, TYPE_FACEBOOK, parent);
    }

    @Override
    void contactSelected(Activity activity) {
        String facebook = mContactElem.getFacebook();
        String url;
        if (facebook.startsWith("http://") || facebook.startsWith("https://"))
            url = facebook;
        else
            url = "https://www.facebook.com/" + facebook;

        startIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Facebook");
    }

    @Override
    public String getDescription() {
        return "Facebook";
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_contact;
    }
}
