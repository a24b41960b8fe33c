/*
 * A contact row whose selection builds an ACTION_SENDTO intent with a mailto: URI and passes it to
 * ContactItem.startIntent. When no app can take the intent, startIntent sends the "Unable to open"
 * message naming Email.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;

/**
 * Opens an e-mail to the contact's address, with the contact's title as the subject.
 */
public class ContactEmail extends ContactItem {
    public ContactEmail(String title, BaseContactElem parent) {
        super(title, TYPE_EMAIL, parent);
    }

    @Override
    void contactSelected(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mContactElem.getEmail()));
        // The subject comes from the contact element's title, not from the row title given to the
        // constructor.
        intent.putExtra(Intent.EXTRA_SUBJECT, mContactElem.getTitle());
        startIntent(activity, intent, "Email");
    }

    @Override
    public String getDescription() {
        return "Email";
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_contact;
    }
}
