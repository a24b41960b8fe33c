/*
 * A contact row that puts the contact's phone number in a tel: URI for ACTION_DIAL and passes it
 * to ContactItem.startIntent. That method reports a missing handler with "Phone" as the app name.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;

/**
 * Opens the dialer with the contact's phone number filled in; the user places the call.
 */
public class ContactPhone extends ContactItem {
    public ContactPhone(String title, BaseContactElem parent) {
        super(title, TYPE_PHONE, parent);
    }

    @Override
    void contactSelected(Activity activity) {
        // Uri.encode escapes characters such as the space and '+' before parsing, so "+1 555"
        // becomes "%2B1%20555" and keeps its digits intact.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(mContactElem.getPhone())));
        startIntent(activity, intent, "Phone");
    }

    @Override
    public String getDescription() {
        return "Phone";
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_contact;
    }
}
