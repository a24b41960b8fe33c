/*
 * Stand-in for the Bitly URL-shortening service, which can't be had here. It shortens in
 * process: the same long URL always gets the same short URL, and a short URL expands back while
 * the process lives.
 */
package bitly;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class BitlyService {
    private static final String BASE = "https://bit.ly/";
    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int CODE_LENGTH = 7;

    private static final Map<String, String> sLongByCode = new HashMap<>();

    public static synchronized String shorten(String longUrl) {
        // A code taken by another URL is retried with a salt, so every URL keeps its own code.
        for (int salt = 0; ; salt++) {
            String code = code(salt == 0 ? longUrl : longUrl + "#" + salt);
            String existing = sLongByCode.get(code);
            if (existing == null) {
                sLongByCode.put(code, longUrl);
                return BASE + code;
            }
            if (existing.equals(longUrl))
                return BASE + code;
        }
    }

    /** Returns the long URL for a short URL made here, or null when unknown. */
    public static synchronized String expand(String shortUrl) {
        if (shortUrl == null || !shortUrl.startsWith(BASE))
            return null;
        return sLongByCode.get(shortUrl.substring(BASE.length()));
    }

    private static String code(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < CODE_LENGTH; i++) {
                sb.append(ALPHABET.charAt((digest[i] & 0xff) % ALPHABET.length()));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
