package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Opens a tweet about the contact in Twitter's web intent: "Check out <title>", the contact's
 * handle when set, and the web site link.
 */
public class ShareTwitter extends ShareItem {
    public ShareTwitter(String title, BaseContactElem elem) {
        super(title, TYPE_TWITTER, elem);
    }

    @Override
    void shareSelected(Activity activity) {
        String text = "Check out " + mContactElem.getTitle();
        String twitter = mContactElem.getTwitter();
        if (!Utils.empty(twitter))
            text += " " + (twitter.startsWith("@") ? twitter : "@" + twitter);
        text += " via web: " + mContactElem.getWebsite();

        Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_share;
    }
}
