package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareEmailManager;
import tv.wizzard.podcastapp.R;

/**
 * Shares the contact's shortened web link in an e-mail.
 */
public class ShareEmail extends ShareItem {
    public ShareEmail(String title, BaseContactElem elem) {
        super(title, TYPE_EMAIL, elem);
    }

    @Override
    void shareSelected(Activity activity) {
        // A new manager each time, since it builds its intent only once.
        mShareManager = new LibsynShareEmailManager();
        mShareManager.setContactElem(mContactElem);
        mShareManager.setUseBitly(true);
        mShareManager.sendIntent(activity, "Email");
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_share;
    }
}
