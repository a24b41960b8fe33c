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
 * Base of the elements that carry contact details (a show or the catalog application). The share
 * and contact lists are built from those details each time they are asked for.
 */
public abstract class BaseContactElem extends BaseDBElem {

    public abstract String getTitle();

    public abstract String getWebsite();

    public abstract String getEmail();

    public abstract String getPhone();

    public abstract String getTwitter();

    public abstract String getFacebook();

    public abstract String getUrl();

    public abstract String getTroubleshootingUrl();

    /**
     * Every share option sends the web site link, so there is nothing to share without one.
     */
    public ArrayList<ShareItem> getShareItems() {
        ArrayList<ShareItem> items = new ArrayList<>();

        if (Utils.empty(getWebsite()))
            return items;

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

    public boolean hasShare() {
        return getShareItems().size() > 0;
    }

    public boolean hasContact() {
        return getContactItems().size() > 0;
    }
}
