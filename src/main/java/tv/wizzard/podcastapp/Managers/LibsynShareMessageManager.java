/*
 * Shares through a messaging app: an smsto: SENDTO intent whose sms_body is the text from
 * generateMessage, passed as-is, so it holds an anchor tag unless setUseHtml(false) was called.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.Utils.BitlyShorten;

public class LibsynShareMessageManager extends LibsynShareManager implements BitlyShorten.BitlyCallback  {
    private Intent mSmsIntent;

    @Override
    Intent getShareIntentObject() {
        Uri smsUri = Uri.parse("smsto:");
        return new Intent(Intent.ACTION_SENDTO, smsUri);
    }

    @Override
    Intent getShareIntent() {
        if (mSmsIntent == null) {
            mSmsIntent = getShareIntentObject();
            mSmsIntent.putExtra("sms_body", generateMessage());
        }

        return mSmsIntent;
    }

    @Override
    void startActivity(Activity act) {
        act.startActivity(getShareIntent());
    }
}
