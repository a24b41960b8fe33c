package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sends the app's own broadcasts (DB_UPDATE_COMPLETE, DB_SHOW_UPDATED, SYSTEM_MESSAGE ...).
 * Each goes out guarded by the app's private permission, so only the app itself receives them;
 * the receivers register on the application context with the permission their senders hold.
 */
public class LibsynBroadcast {
    private static final String TAG = "LibsynBroadcast";
    private static final String PERMISSION = "com.workforce180.android.talentmagnet.PRIVATE";

    private final Context mContext;

    public LibsynBroadcast(Context context) {
        mContext = context;
    }

    public void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    public void sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null)
            intent.putExtras(extras);
        mContext.sendBroadcast(intent, PERMISSION);
    }
}
