/*
 * Base for sharing an episode or show through another app. sendIntent checks that some app can
 * handle the subclass's intent, then picks the episode permalink or the contact's website as the
 * link. It shortens that link through BitlyShorten only when asked to. The BitlyCallback methods
 * store the final URL, and bitlyDone launches the subclass's share activity on the UI thread.
 * generateSubject, generateMessage and the image helpers build the shared content from the item,
 * the contact and the stored URL.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.BitlyShorten;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class LibsynShareManager implements BitlyShorten.BitlyCallback {
    private static final String TAG = "LibsynShareManager";
    private BaseContactElem mContactElem;
    private Item mItem;
    private BitlyShorten mBitly;
    private String mWebUrl;
    private ProgressDialog mProgress;
    /**
     * When true, the link in the message is an HTML anchor; when false, it is the bare URL.
     */
    private boolean mUseHtml = true;
    private boolean mUseBitly = false;
    private Activity mAct;

    public void setItem(Item item) {
        mItem = item;
    }

    public void setContactElem(BaseContactElem contactElem) {
        mContactElem = contactElem;
    }

    public void setUseHtml(boolean val) {
        mUseHtml = val;
    }

    public void setUseBitly(boolean useBitly) {
        mUseBitly = useBitly;
    }

    /**
     * A null intent from the subclass skips the resolve check and goes straight ahead; nothing is
     * shared unless a contact element was set.
     */
    public void sendIntent(Activity activity, String appName) {
        Intent intent = getShareIntentObject();
        if (intent == null || intent.resolveActivity(activity.getPackageManager()) != null) {
            mAct = activity;
            if (mContactElem != null)
                bitlyFetch();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("title", "Unable to open");
            bundle.putString("message", "No app found to handle " + appName);
            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
        }
    }

    abstract Intent getShareIntentObject();

    abstract void startActivity(Activity act);

    protected String generateSubject() {
        if (mContactElem != null && !Utils.empty(mContactElem.getTitle()))
            return mContactElem.getTitle();
        return "Share";
    }

    abstract Intent getShareIntent();

    private String makeLink(String url) {
        // The URL is used unescaped as both the href and the visible text.
        return "<a " + "href=\"" + url + "\">" + url + "</a>";
    }

    private void bitlyFetch() {
        ArrayList<String> urls = new ArrayList<>();
        // The episode permalink wins over the contact's website; with neither there is no callback
        // and no share.
        if(mItem != null && !Utils.empty(mItem.getPermalink())) {
            urls.add(mItem.getPermalink());
        } else if (Utils.empty(mContactElem.getWebsite()))
            return;
        else
            urls.add(mContactElem.getWebsite());

        if (mUseBitly) {
            mBitly = new BitlyShorten();
            mBitly.fetchShortenedUrl(urls, this);
        } else {
            // Without shortening, the callbacks are called directly with the original URL, so the
            // rest of the flow is the same.
            shortenedUrl(urls.get(0));
            bitlyDone();
        }
    }

    @Override
    public void shortenedUrl(String url) {
        Log.i(TAG, "Shortened URL is " + url);
        mWebUrl = url;
    }

    @Override
    public void bitlyDone() {
        // BitlyShorten may call back off the main thread, and dialogs and activity starts need the
        // UI thread.
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(mAct);
                mProgress = new ProgressDialog(mAct);
                mProgress.setTitle("Working");
                mProgress.setMessage("Please Wait...");
                mProgress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                mProgress.show();

                // Dismiss the progress dialog after five seconds
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // activityStopping may also be called from outside; the null check makes a
                        // second dismissal do nothing.
                        activityStopping();
                    }
                }, 5000);
            }
        });
    }

    public void activityStopping() {
        if(mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Reads mContactElem without a null check, so it relies on sendIntent only going on when a
     * contact is set.
     */
    protected String generateMessage() {
        boolean sep;
        String mes;
        mes = generateSimpleMessage();
        sep = false;
        if (!Utils.empty(mContactElem.getTwitter())) {
            mes += " " + mContactElem.getTwitter();
            sep = true;
        }

        if (hasLink()) {
            if (mUseHtml)
                mes += " via web: " + makeLink(mWebUrl);
            else
                mes += " via web: " + mWebUrl;
            sep = true;
        }
        // The tag goes on only after a Twitter handle or link was added and it keeps the text
        // under 100 characters, for example 80 characters become 87 with the tag, but 93 would
        // reach 100 and stay untagged.
        if (sep && mes.length() + 7 < 100)
            mes += " #pdcst";
        return mes;
    }

    protected boolean hasLink() {
        return !Utils.empty(mWebUrl);
    }

    protected String generateSimpleMessage() {
        if (mItem != null)
            return "Check out " + mItem.getTitle();
        else if (mContactElem != null)
            return "Check out " + mContactElem.getTitle();
        else
            return "Check out ";
    }

    protected String generateLink() {
        return mWebUrl;
    }

    protected boolean hasImage() {
        // The item thumbnail comes before the contact URL, matching generateImage, which returns
        // an empty string when neither is set.
        if (mItem != null && !Utils.empty(mItem.getThumb()))
            return true;
        else return !Utils.empty(mContactElem.getUrl());
    }

    protected String generateImage() {
        if (mItem != null && !Utils.empty(mItem.getThumb()))
            return mItem.getThumb();
        else if (!Utils.empty(mContactElem.getUrl()))
            return mContactElem.getUrl();

        return "";
    }
}
