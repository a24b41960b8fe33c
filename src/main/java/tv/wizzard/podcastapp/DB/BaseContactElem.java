/*
 * Holds a show's or the application's contact details as strings and turns them into the item
 * lists the share and contact screens show. getShareItems and getContactItems build new lists from
 * the current field values on every call, passing this element to each item. hasShare and
 * hasContact build a full list only to test its size, so they always reflect the latest setter
 * calls.
 */
package tv.wizzard.podcastapp.DB;

import java.util.ArrayList;

import tv.wizzard.podcastapp.MainViews.ContactEmail;
import tv.wizzard.podcastapp.MainViews.ContactFacebook;
import tv.wizzard.podcastapp.MainViews.ContactItem;
import tv.wizzard.podcastapp.MainViews.ContactPhone;
import tv.wizzard.podcastapp.MainViews.ContactTroubleshooting;
import tv.wizzard.podcastapp.MainViews.ContactTwitter;
import tv.wizzard.podcastapp.MainViews.ContactWebsite;
import tv.wizzard.podcastapp.MainViews.ShareEmail;
import tv.wizzard.podcastapp.MainViews.ShareFacebook;
import tv.wizzard.podcastapp.MainViews.ShareItem;
import tv.wizzard.podcastapp.MainViews.ShareMessage;
import tv.wizzard.podcastapp.MainViews.ShareTwitter;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Base of the elements that carry contact details (a show or the catalog application): the details
 * themselves, and the share and contact lists built from them each time they are asked for.
 */
public abstract class BaseContactElem extends BaseDBElem {

    /**
     * Each detail may stay null; the list builders test each one with Utils.empty, never against
     * null directly.
     */
    private String mTitle;
    private String mPhone;
    private String mTwitter;
    private String mWebsite;
    private String mFacebook;
    private String mEmail;
    private String mUrl;
    private String mTroubleshootingUrl;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getTwitter() {
        return mTwitter;
    }

    public void setTwitter(String twitter) {
        mTwitter = twitter;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public String getFacebook() {
        return mFacebook;
    }

    public void setFacebook(String facebook) {
        mFacebook = facebook;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTroubleshootingUrl() {
        return mTroubleshootingUrl;
    }

    public void setTroubleshootingUrl(String troubleshootingUrl) {
        mTroubleshootingUrl = troubleshootingUrl;
    }

    /**
     * Every share option sends the web site link, so there is nothing to share without one.
     */
    public ArrayList<ShareItem> getShareItems() {
        ArrayList<ShareItem> items = new ArrayList<>();

        // With no website, the result is an empty list and hasShare is false, even when email or
        // phone are set.
        if (Utils.empty(getWebsite()))
            return items;

        // Four share rows, always in this order; the strings are their display labels.
        items.add(new ShareEmail("Email", this));
        items.add(new ShareMessage("Message", this));
        items.add(new ShareTwitter("Twitter", this));
        items.add(new ShareFacebook("Facebook", this));
        return items;
    }

    /**
     * One row for each contact detail that is set, in a fixed order.
     */
    public ArrayList<ContactItem> getContactItems() {
        ArrayList<ContactItem> items = new ArrayList<>();

        // Rows come in the order website, email, phone, Twitter, Facebook, troubleshooting. For
        // example, with only email and Facebook set, the result is [Email, Facebook].
        if (!Utils.empty(getWebsite()))
            items.add(new ContactWebsite("Website", this));
        if (!Utils.empty(getEmail()))
            items.add(new ContactEmail("Email", this));
        if (!Utils.empty(getPhone()))
            items.add(new ContactPhone("Phone", this));
        if (!Utils.empty(getTwitter()))
            items.add(new ContactTwitter("Twitter", this));
        if (!Utils.empty(getFacebook()))
            items.add(new ContactFacebook("Facebook", this));
        if (!Utils.empty(getTroubleshootingUrl()))
            items.add(new ContactTroubleshooting("Troubleshooting", this));
        return items;
    }

    /**
     * No result is cached, so each call builds a new share list.
     */
    public boolean hasShare() {
        return getShareItems().size() > 0;
    }

    /**
     * True when any of the six details passes the Utils.empty test; the title and url are not
     * among them.
     */
    public boolean hasContact() {
        return getContactItems().size() > 0;
    }
}
