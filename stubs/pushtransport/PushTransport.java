/*
 * Stand-in for the push transports (Google Cloud Messaging and Amazon Device Messaging), which
 * can't be had here. Registering issues a registration token for the platform; like the real
 * transports it stays the same for this install, so it is kept in the app's preferences.
 */
package pushtransport;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushTransport {
    private static final String PREFS = "pushtransport";

    /** Returns this install's token for the platform ("GCM" or "ADM"), issuing one on first use. */
    public static synchronized String register(Context context, String platform) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(platform, null);
        if (token == null) {
            token = platform.toLowerCase() + "-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(platform, token).apply();
        }
        return token;
    }
}
