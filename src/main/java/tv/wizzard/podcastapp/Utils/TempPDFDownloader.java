/*
 * startDownload captures the cache folder and a main-thread Handler on the calling thread, then
 * runs the fetch on AsyncTask's shared background executor. The worker streams the HTTP body into
 * a new temp file and posts the path and byte count back through that Handler to the callback
 * passed to the constructor. Calls share no state beyond that callback, so several downloads may
 * run at once.
 */
package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a PDF into a temporary file in the app's cache folder and reports the file on the main
 * thread. A failed download is only logged; the callback is not called.
 */
public class TempPDFDownloader {
    private static final String TAG = "TempPDFDownloader";

    private final TempDownloadComplete mCallback;

    public TempPDFDownloader(TempDownloadComplete callback) {
        mCallback = callback;
    }

    /**
     * Context is used only here, before the background hop, so the worker never touches it.
     */
    public void startDownload(Context context, final String url) {
        final File cacheDir = context.getCacheDir();
        final Handler handler = new Handler(Looper.getMainLooper());

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // createTempFile picks a unique name, so concurrent downloads never overwrite
                    // each other; deleteOnExit acts only when the process exits normally.
                    final File file = File.createTempFile("libsyn", ".pdf", cacheDir);
                    file.deleteOnExit();

                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Any status other than 200 removes the still-empty temp file and returns
                    // without a callback.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "Download of " + url + " failed with " + conn.getResponseCode());
                        file.delete();
                        return;
                    }

                    int total = 0;
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            total += count;
                        }
                    } finally {
                        // Both streams are closed even when a read or write throws; that exception
                        // then reaches the IOException handler below.
                        out.close();
                        in.close();
                    }

                    // Copied into a final local so the posted Runnable can capture it.
                    final int bytes = total;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.tempDownloadComplete(file.getAbsolutePath(), bytes);
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "Download of " + url + " failed", e);
                } finally {
                    // Runs on every path, including the early return, once a connection was
                    // opened.
                    if (conn != null)
                        conn.disconnect();
                }
            }
        });
    }
}
