/*
 * A contact row that opens the contact element's web address with ACTION_VIEW through
 * ContactItem.startIntent. The address is first normalised by webUrl.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;

/**
 * Opens the contact's web site in the browser.
 */
public class ContactWebsite extends ContactItem {
    public ContactWebsite(String title, BaseContactElem parent) {
        super(title, TYPE_WEBSITE, parent);
    }

    @Override
    void contactSelected(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl(mContactElem.getWebsite())));
        startIntent(activity, intent, "web links");
    }

    @Override
    public String getDescription() {
        return "Website";
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_contact;
    }
}
