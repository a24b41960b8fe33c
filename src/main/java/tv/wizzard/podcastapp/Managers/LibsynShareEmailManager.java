/*
 * Shares through an email app: a mailto: SENDTO intent that carries the subject and the message as
 * its body, with the HTML link turned into styled text.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import tv.wizzard.podcastapp.Utils.BitlyShorten;

public class LibsynShareEmailManager extends LibsynShareManager implements BitlyShorten.BitlyCallback {
    private Intent mEmailIntent;

    @Override
    Intent getShareIntentObject() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        Uri uri = Uri.parse("mailto:");
        emailIntent.setData(uri);
        return emailIntent;
    }

    @Override
    Intent getShareIntent() {
        if (mEmailIntent == null) {
            mEmailIntent = getShareIntentObject();
            mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, generateSubject());
            mEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(generateMessage()));
        }
        return mEmailIntent;
    }

    @Override
    void startActivity(Activity act) {
        act.startActivity(getShareIntent());
    }
}
