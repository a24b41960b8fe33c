package tv.wizzard.podcastapp.Managers;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import pushtransport.PushTransport;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * SNS push over Google Cloud Messaging: registers with GCM for a token and names the GCM
 * platform application.
 */
public class GCMSNSManager extends SNSManager {
    private static final String TAG = "GCMSNSManager";

    @Override
    public void doInit(final Context context) {
        String token = PushTransport.register(context, "GCM");
        Log.i(TAG, "GCM registration token " + token);
        setRegistrationToken(token);
    }

    /**
     * The platform application ARN up to the application name, which SNSManager appends.
     */
    @Override
    public String getPlatformArn() {
        Resources res = LibsynApp.getContext().getResources();
        return "arn:aws:sns:" + res.getString(R.string.amazon_sns_region) + ":"
                + res.getString(R.string.amazon_account_num) + ":app/GCM/";
    }
}
