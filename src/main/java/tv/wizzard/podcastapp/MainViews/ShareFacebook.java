/*
 * Builds a Facebook sharer address around the contact's web site and hands it to whatever app
 * handles a plain view intent, with no share manager involved.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;

/**
 * Opens Facebook's web share page for the contact's web site link.
 */
public class ShareFacebook extends ShareItem {
    public ShareFacebook(String title, BaseContactElem elem) {
        super(title, TYPE_FACEBOOK, elem);
    }

    @Override
    void shareSelected(Activity activity) {
        Uri uri = Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(mContactElem.getWebsite()));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_share;
    }
}
