package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareMessageManager;
import tv.wizzard.podcastapp.R;

/**
 * Shares the contact's shortened web link in a text message, as plain text.
 */
public class ShareMessage extends ShareItem {
    public ShareMessage(String title, BaseContactElem elem) {
        super(title, TYPE_MESSAGE, elem);
    }

    @Override
    void shareSelected(Activity activity) {
        // A new manager each time, since it builds its intent only once.
        mShareManager = new LibsynShareMessageManager();
        mShareManager.setContactElem(mContactElem);
        mShareManager.setUseHtml(false);
        mShareManager.setUseBitly(true);
        mShareManager.sendIntent(activity, "Messaging");
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_share;
    }
}
