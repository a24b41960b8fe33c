package tv.wizzard.podcastapp.Utils;

import android.os.AsyncTask;

import java.util.List;

import bitly.BitlyService;

/**
 * Shortens share links with the URL shortener. The work runs off the UI thread, so the callbacks
 * arrive on a background thread: shortenedUrl once per URL, in order, then bitlyDone.
 */
public class BitlyShorten {
    private static final String TAG = "BitlyShorten";

    public interface BitlyCallback {
        void shortenedUrl(String url);

        void bitlyDone();
    }

    public void fetchShortenedUrl(final List<String> urls, final BitlyCallback callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    callback.shortenedUrl(BitlyService.shorten(url));
                }
                callback.bitlyDone();
            }
        });
    }
}
