/*
 * getUrl sends a GET, and postUrl form-encodes name/value pairs and sends them as a POST body.
 * Both open their connection through openConnection, which sets the connect and read timeouts, and
 * both read through readResponse. Each disconnects in a finally block, whether reading returned or
 * threw. readResponse logs and returns null for any status except 200 without reading the error
 * body, and it decodes a 200 body as UTF-8 whatever charset the server declares.
 */
package tv.wizzard.podcastapp.Network;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Fetches a URL's body as text over HttpURLConnection. A response other than 200 gives null; a
 * connection failure throws.
 */
public class UrlLoader {
    private static final String TAG = "UrlLoader";
    /**
     * Used for both the connect timeout and the read timeout; the read limit applies to each
     * blocking read, not to the whole download.
     */
    private static final int TIMEOUT_MS = 30000;

    public String getUrl(String urlString) throws IOException {
        HttpURLConnection conn = openConnection(urlString);
        try {
            return readResponse(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Posts the name/value pairs form-encoded.
     */
    public String postUrl(String urlString, List<Pair<String, String>> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Pair<String, String> param : params) {
            // An ampersand goes only between pairs, and a null value becomes empty:
            // [(a,1),(b,null)] gives a=1&b=. An empty list sends an empty body of length 0.
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(param.first, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.second == null ? "" : param.second, "UTF-8"));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = openConnection(urlString);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode sends a Content-Length of exactly bytes.length and streams without
            // buffering; it must be set before getOutputStream, and the number of bytes written
            // must match it.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return readResponse(conn);
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection openConnection(String urlString) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private String readResponse(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "HTTP " + code + " for " + conn.getURL());
            return null;
        }

        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is held in memory before it is decoded.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
