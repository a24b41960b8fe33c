/*
 * Keeps one shared record of the background image URL and of the image view that shows it. The URL
 * is stored in the "LibsynBgUrl" preference and cached in memory. Setting either the URL or the
 * view calls checkLoadImage, so the view is refreshed no matter which of the two arrives first.
 */
package tv.wizzard.podcastapp.Managers;

import android.graphics.Color;
import android.graphics.PorterDuff;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

public class BgImageManager {
    static private BgImageManager sBgImageManager;
    private String mBgUrl;
    private LibsynImageView mImageView;

    static public BgImageManager get() {
        if (null == sBgImageManager) {
            sBgImageManager = new BgImageManager();
        }
        return sBgImageManager;
    }

    /**
     * Reads the stored URL into the cache as soon as the singleton is first built.
     */
    private BgImageManager() {
        // constructor
        getBgUrl();
    }

    /**
     * The preference is read only while the cache is null, so a null result is looked up again on
     * the next call.
     */
    public String getBgUrl() {
        if (null == mBgUrl) {
            mBgUrl = Utils.readStringPreference("LibsynBgUrl");
        }
        return mBgUrl;
    }

    /**
     * The new value is saved before the refresh, so the preference and the view stay in step.
     */
    public void setBgUrl(String newUrl) {
        mBgUrl = newUrl;
        Utils.saveStringPreference(mBgUrl, "LibsynBgUrl");
        checkLoadImage();
    }

    public LibsynImageView getImageView() {
        return mImageView;
    }

    public void setImageView(LibsynImageView imageView) {
        mImageView = imageView;
        checkLoadImage();
    }

    /**
     * Without a view, nothing happens. With a view but a null or empty URL, the launcher icon is
     * shown. Otherwise the URL is loaded at 854 by 480, with the launcher icon given for both
     * fallback drawables. Both branches set the same multiply tint.
     */
    private void checkLoadImage() {
        if ((null == mImageView) || (null == mBgUrl) || (Utils.empty(mBgUrl))) {
            if (null != mImageView) {
                mImageView.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
                mImageView.setImageDrawable(LibsynApp.getContext().getResources().getDrawable(R.drawable.ic_launcher));
            }
        } else {
            mImageView.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
            mImageView.imageLoadUrl(LibsynApp.getContext(), mBgUrl, 854, 480,
                    R.drawable.ic_launcher, R.drawable.ic_launcher);
        }

    }
}
