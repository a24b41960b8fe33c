/*
 * StandInServer: a stand-in for the podcast app's mobile backend (R.string.libsyn_mobile_base_url,
 * ".../mobile/") and its account server (R.string.libsyn_mylibsyn_base_url, ".../mylibsyn/"), which
 * cannot be reached here. It answers the URLs the app's client code builds (Network/MobileBackend,
 * Network/RSSMobileBackend, Views/LoginFragment, Views/RegisterFragment) from the JSON files in its
 * data directory, re-read on every request, and generates placeholder media, image and PDF files.
 *
 * Standalone:  java stubs/server/StandInServer.java [port] [dataDir]   (defaults 8765, data/ beside this file)
 * In-process:  StandInServer.start(8765, dataDir); ... StandInServer.stop();
 * JDK only (com.sun.net.httpserver); Java 11 syntax.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StandInServer {
    private static final String TAG = "StandInServer";
    public static final int DEFAULT_PORT = 8765;
    /** A download under 30000 bytes counts as failed in the app, so every generated file is larger. */
    private static final int MIN_FILE_SIZE = 40960;

    private static HttpServer sServer;
    private static File sDataDir;
    private static volatile boolean sPaid = false;

    // In-memory state: handed-out tokens (token -> e-mail), registered accounts (e-mail -> masked
    // password), item ids seen per show, ids noticed missing ("destId:itemId" -> time), install counts.
    private static final Map<String, String> sTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> sRegistered = new ConcurrentHashMap<>();
    private static final Map<Long, Set<Long>> sSeenItems = new ConcurrentHashMap<>();
    private static final Map<String, Long> sVanished = new ConcurrentHashMap<>();
    private static final Map<String, Integer> sInstallCounts = new ConcurrentHashMap<>();
    private static final List<String> sRequestLog = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, byte[]> sFiles = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = args.length > 1 ? new File(args[1]) : defaultDataDir();
        start(port, dataDir);
        System.out.println(TAG + ": serving " + dataDir.getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
    }

    /** Starts (or restarts) the server on 127.0.0.1:port; clears tokens, registrations and the request log. */
    public static synchronized HttpServer start(int port, File dataDir) {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        sDataDir = dataDir;
        sTokens.clear();
        sRegistered.clear();
        sSeenItems.clear();
        sVanished.clear();
        sInstallCounts.clear();
        sRequestLog.clear();
        try {
            HttpServer server = null;
            // Parallel test runs share the port: wait (up to five minutes) until the other one lets go.
            for (int tries = 0; server == null; tries++) {
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                } catch (java.net.BindException e) {
                    if (tries >= 3000)
                        throw e;
                    try { Thread.sleep(100); } catch (InterruptedException ie) { throw e; }
                }
            }
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            }));
            server.start();
            sServer = server;
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the server and goes back to unpaid. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        sPaid = false;
    }

    /** Test code only: whether the account holds a paid premium subscription (default false). */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** Every request seen since start, as "METHOD /path?query". */
    public static List<String> getRequestLog() {
        synchronized (sRequestLog) {
            return new ArrayList<>(sRequestLog);
        }
    }

    private static File defaultDataDir() {
        for (String part : System.getProperty("sun.java.command", "").split(" ")) {
            if (part.endsWith("StandInServer.java")) {
                return new File(new File(part).getAbsoluteFile().getParentFile(), "data");
            }
        }
        File f = new File("stubs/server/data");
        return f.isDirectory() ? f : new File("data");
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            sRequestLog.add(ex.getRequestMethod() + " " + uri);
            Map<String, String> q = parseParams(uri.getRawQuery(), false);
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parseParams(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), true));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            String path = uri.getPath();
            String p = path.replaceAll("/+$", "");

            switch (p) {
                case "/mobile/app/init": appInit(ex, q, base); return;
                case "/mobile/app/items": items(ex, q, base); return;
                case "/mobile/app/push-notifications": alerts(ex, q, base); return;
                case "/mobile/catalog/init": catalogInit(ex, q, base); return;
                case "/mobile/catalog/categories": categories(ex, base); return;
                case "/mobile/app/search-catalog-shows":
                case "/mobile/app/search-directory-shows": search(ex, q, base); return;
                case "/mobile/app/update-directory-install-count": installCount(ex, q); return;
                case "/mobile/app/check-state": checkState(ex, q, base); return;
                case "/mylibsyn/app/login": login(ex, q); return;
                case "/mylibsyn/app/register": register(ex, q); return;
                case "/mylibsyn/app/welcome": sendJson(ex, 200, map("success", "1")); return;
                default:
            }
            if (p.startsWith("/mylibsyn/auth/login/")) {
                ssoLogin(ex, q, base, path);
            } else if (p.startsWith("/mylibsyn/auth/done/") || p.equals("/mobile/troubleshooting")
                    || p.startsWith("/mylibsyn/show/help/") || p.startsWith("/mylibsyn/password/reset/")
                    || p.startsWith("/pages/")) {
                sendHtml(ex, 200, "Stand-in page", "This page stands in for " + p + ".");
            } else if (p.startsWith("/redirect/")) {
                String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
                ex.getResponseHeaders().set("Location", base + path.substring("/redirect".length()) + query);
                send(ex, 302, "text/plain", new byte[0]);
            } else if (p.startsWith("/feeds/")) {
                File f = new File(sDataDir, p.substring("/feeds/".length()));
                if (!f.isFile()) {
                    sendHtml(ex, 404, "Not found", p);
                    return;
                }
                String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
                send(ex, 200, "application/rss+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            } else if (p.startsWith("/media/") || p.startsWith("/images/") || p.startsWith("/files/")) {
                // The app appends "/auth_token/<token>" to some URLs when logged in; it names no file.
                String name = p.replaceFirst("/auth_token(/.*)?$", "");
                name = name.substring(name.lastIndexOf('/') + 1);
                sendBytes(ex, fileBytes(name), contentType(name));
            } else {
                sendJson(ex, 404, map("success", "0", "error", "Unknown endpoint " + p));
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 500, map("success", "0", "error", String.valueOf(e)));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- mobile backend

    /** app/init: the show's configuration, with items_url pointing back at this server. */
    private static void appInit(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Map<String, Object> show = findShow(q.get("destination_id"), base);
        if (show == null) {
            sendJson(ex, 404, new LinkedHashMap<String, Object>());
            return;
        }
        long destId = num(show.get("dest_id"));
        Map<String, Object> out = new LinkedHashMap<>();
        Object init = show.get("init");
        if (init instanceof Map) {
            out.putAll(asMap(init));
        }
        out.put("destination_id", destId);
        out.put("show_id", num(show.get("show_id")));
        out.put("title", show.get("title"));
        out.put("show_description", show.get("show_description"));
        out.put("image_url", imageUrl(base, show.get("image")));
        out.put("mobile_archives_state", isPremium(show) ? "premium" : "enabled");
        out.put("items_url", base + "/mobile/app/items/?destination_id=" + destId);
        out.put("item_count", episodes(show).size());
        List<Object> extras = new ArrayList<>();
        for (Object o : list(show.get("extra_content"))) {
            extras.add(extraToWire(asMap(o), base, base + "/media/" + destId + "/extras/"));
        }
        out.put("extra_content", extras);
        sendJson(ex, 200, out);
    }

    /**
     * items_url pages, newest last_updated first. With deleted_items=true only removed items are
     * listed (flagged "deleted" in data, or item files that disappeared since they were served).
     */
    private static void items(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Map<String, Object> show = findShow(q.get("destination_id"), base);
        if (show == null) {
            sendJson(ex, 404, new LinkedHashMap<String, Object>());
            return;
        }
        long destId = num(show.get("dest_id"));
        boolean deleted = "true".equals(q.get("deleted_items"));
        List<Map<String, Object>> all = new ArrayList<>(deleted ? asList(show.get("_deleted")) : episodes(show));
        all.sort(Comparator.comparingLong((Map<String, Object> m) -> num(m.get("_last_updated"))).reversed()
                .thenComparing(Comparator.comparingLong((Map<String, Object> m) -> num(m.get("_release"))).reversed())
                .thenComparing(Comparator.comparingLong((Map<String, Object> m) -> num(m.get("item_id"))).reversed()));
        int pageSize = (int) num(catalog(base).getOrDefault("items_page_size", 10L));
        int page = Math.max(1, (int) parseLong(q.get("page"), 1));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> ep : slice(all, (page - 1) * pageSize, pageSize)) {
            if (deleted) {
                out.add(map("item_id", num(ep.get("item_id")), "last_updated", fmt(num(ep.get("_last_updated"))), "deleted", true));
            } else {
                out.add(itemToWire(ep, destId, base));
            }
        }
        sendJson(ex, 200, map("items", out, "page", page, "total", all.size()));
    }

    /** app/push-notifications: a bare array of the show's alerts, paged by offset/size. */
    private static void alerts(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Map<String, Object> show = findShow(q.get("destination_id"), base);
        List<Map<String, Object>> alerts = new ArrayList<>();
        if (show != null) {
            for (Object o : list(show.get("alerts"))) {
                Map<String, Object> a = asMap(o);
                Map<String, Object> w = map("notification_id", num(a.get("notification_id")),
                        "notification_message", str(a.get("notification_message")),
                        "notification_url", str(a.get("notification_url")),
                        "last_updated", fmt(parseTime(a.get("last_updated"), 0)));
                if (a.get("item_id") != null) {
                    w.put("item_id", num(a.get("item_id")));
                }
                alerts.add(w);
            }
        }
        Comparator<Map<String, Object>> byDate = Comparator.comparing((Map<String, Object> m) -> (String) m.get("last_updated"))
                .thenComparingLong(m -> num(m.get("notification_id")));
        alerts.sort("asc".equals(q.get("sort_direction")) ? byDate : byDate.reversed());
        sendJson(ex, 200, new ArrayList<Object>(slice(alerts, (int) parseLong(q.get("offset"), 0), (int) parseLong(q.get("size"), 25))));
    }

    /** catalog/init: the application row; dest_ids lists the shows the token's account may open. */
    private static void catalogInit(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>(asMap(catalog(base).get("application")));
        String token = q.get("auth_token");
        if (!empty(token)) {
            if (sTokens.containsKey(token)) {
                out.put("dest_ids", authorizedDestIds(base));
            } else {
                out.put("force_reauthentication", 1);
            }
        }
        sendJson(ex, 200, out);
    }

    /** catalog/categories: a bare array, destination_count counted from the shows. */
    private static void categories(HttpExchange ex, String base) throws IOException {
        List<Map<String, Object>> shows = shows(base);
        List<Object> out = new ArrayList<>();
        for (Object o : list(catalog(base).get("categories"))) {
            Map<String, Object> c = asMap(o);
            long id = num(c.get("category_id"));
            int count = 0;
            for (Map<String, Object> s : shows) {
                if (list(s.get("category_ids")).stream().anyMatch(x -> num(x) == id)) {
                    count++;
                }
            }
            out.add(map("category_id", id, "category_name", str(c.get("category_name")),
                    "category_image_url", imageUrl(base, c.get("image")), "destination_count", count));
        }
        sendJson(ex, 200, out);
    }

    /**
     * search-directory-shows / search-catalog-shows: filter by search term (title, description)
     * and category_id, sort by position (sort=position) or newest release first, then page by
     * start/limit.
     */
    private static void search(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        String term = q.getOrDefault("search", "").trim().toLowerCase();
        long categoryId = parseLong(q.get("category_id"), 0);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> s : shows(base)) {
            String text = (str(s.get("title")) + " " + str(s.get("show_description"))).toLowerCase();
            if (!term.isEmpty() && !text.contains(term)) {
                continue;
            }
            if (categoryId > 0 && list(s.get("category_ids")).stream().noneMatch(x -> num(x) == categoryId)) {
                continue;
            }
            found.add(s);
        }
        if ("position".equals(q.get("sort"))) {
            found.sort(Comparator.comparingLong(s -> num(s.get("position"))));
        } else {
            found.sort(Comparator.comparingLong((Map<String, Object> s) -> latestRelease(s)).reversed()
                    .thenComparing(s -> str(s.get("title"))));
        }
        int start = (int) parseLong(q.get("start"), 0);
        int limit = (int) parseLong(q.get("limit"), 60);
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> s : slice(found, start, limit)) {
            Map<String, Object> r = map("destination_id", num(s.get("dest_id")), "show_id", num(s.get("show_id")),
                    "show_title", str(s.get("title")), "show_description", str(s.get("show_description")),
                    "icon_url", imageUrl(base, s.get("image")), "release_date", fmt(latestRelease(s)),
                    "has_premium", isPremium(s) ? "1" : "0", "position", num(s.get("position")),
                    "category_ids", s.get("category_ids"));
            if (isPremium(s)) {
                r.put("premium_show_id", String.valueOf(num(s.get("show_id"))));
            }
            results.add(r);
        }
        sendJson(ex, 200, map("results", results, "total", found.size(), "start", start, "limit", limit));
    }

    private static void installCount(HttpExchange ex, Map<String, String> q) throws IOException {
        String showId = q.getOrDefault("show_id", "");
        int n = sInstallCounts.merge(showId, "false".equals(q.get("add")) ? -1 : 1, Integer::sum);
        sendJson(ex, 200, map("success", "1", "show_id", showId, "install_count", n));
    }

    private static void checkState(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Map<String, Object> show = findShow(q.get("destination_id"), base);
        if (show == null) {
            sendJson(ex, 404, new LinkedHashMap<String, Object>());
            return;
        }
        boolean authorized = !isPremium(show) || (sPaid && sTokens.containsKey(q.getOrDefault("auth_token", "")));
        sendJson(ex, 200, map("success", "1", "destination_id", num(show.get("dest_id")),
                "check_type", q.getOrDefault("check_type", ""), "is_authorized", authorized ? 1 : 0));
    }

    // ---------------------------------------------------------------- accounts

    /** app/login: e-mail + password (masked as the client masks it) or a token handed out earlier. */
    private static void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String email;
        String token = q.get("token");
        if (!empty(token)) {
            email = sTokens.get(token);
            if (email == null) {
                sendJson(ex, 200, map("success", "0", "error", "Your session has expired. Please log in again."));
                return;
            }
        } else {
            email = q.getOrDefault("email", "").trim().toLowerCase();
            String given = q.getOrDefault("password", "");
            String masked = "true".equals(q.get("encrypted")) ? given.trim() : maskPassword(given);
            String stored = accounts().get(email);
            if (empty(email) || stored == null || !stored.equals(masked)) {
                sendJson(ex, 200, map("success", "0", "error", "Invalid e-mail or password."));
                return;
            }
            token = "tok-" + UUID.randomUUID().toString().replace("-", "");
            sTokens.put(token, email);
        }
        sendJson(ex, 200, map("success", "1", "auth_token", token, "email", email,
                "dest_ids", authorizedDestIds(""), "debug", false));
    }

    /** app/register: adds an account in memory; an e-mail already known is refused. */
    private static void register(HttpExchange ex, Map<String, String> q) throws IOException {
        String email = q.getOrDefault("email", "").trim().toLowerCase();
        String given = q.getOrDefault("password", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || empty(given)) {
            sendJson(ex, 200, map("success", "0", "error", "Please enter a valid e-mail address and password."));
            return;
        }
        if (accounts().containsKey(email)) {
            sendJson(ex, 200, map("success", "0", "error", "An account with this e-mail address already exists."));
            return;
        }
        sRegistered.put(email, "true".equals(q.get("encrypted")) ? given.trim() : maskPassword(given));
        sendJson(ex, 200, map("success", "1", "email", email));
    }

    /** SSO web login: a form; a good POST redirects to .../auth_token/<token>, a bad one gets 403. */
    private static void ssoLogin(HttpExchange ex, Map<String, String> q, String base, String path) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            String page = "<!DOCTYPE html><html><body><h1>Sign in</h1><form method=\"post\" action=\"" + path + "\">"
                    + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Sign in</button></form></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String email = q.getOrDefault("email", "").trim().toLowerCase();
        String stored = accounts().get(email);
        if (stored == null || !stored.equals(maskPassword(q.getOrDefault("password", "")))) {
            sendHtml(ex, 403, "Access denied", "Invalid e-mail or password.");
            return;
        }
        String token = "tok-" + UUID.randomUUID().toString().replace("-", "");
        sTokens.put(token, email);
        ex.getResponseHeaders().set("Location", base + "/mylibsyn/auth/done/auth_token/" + token);
        send(ex, 302, "text/plain", new byte[0]);
    }

    /** e-mail -> masked password, from accounts.json plus the accounts registered since start. */
    private static Map<String, String> accounts() throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        File f = new File(sDataDir, "accounts.json");
        if (f.isFile()) {
            for (Object o : list(readJson(f))) {
                Map<String, Object> a = asMap(o);
                out.put(str(a.get("email")).trim().toLowerCase(), maskPassword(str(a.get("password"))));
            }
        }
        out.putAll(sRegistered);
        return out;
    }

    /** dest id -> show id (both strings) of the premium shows, when paid; otherwise none. */
    private static Map<String, Object> authorizedDestIds(String base) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        if (sPaid) {
            for (Map<String, Object> s : shows(base)) {
                if (isPremium(s)) {
                    out.put(String.valueOf(num(s.get("dest_id"))), String.valueOf(num(s.get("show_id"))));
                }
            }
        }
        return out;
    }

    /** The client's masking: "{md5}" + Base64(MD5(UTF-8 password)). */
    private static String maskPassword(String pw) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(pw.getBytes(StandardCharsets.UTF_8));
            return "{md5}" + Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- data

    private static Map<String, Object> catalog(String base) throws IOException {
        return asMap(withBase(readJson(new File(sDataDir, "catalog.json")), base));
    }

    /**
     * All catalog shows: data/shows/{dir}/show.json with its episodes/*.json, then the generated
     * ones. Each show gets "_episodes" and "_deleted"; each episode "_release" and "_last_updated".
     */
    private static synchronized List<Map<String, Object>> shows(String base) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        File[] dirs = new File(sDataDir, "shows").listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                File showFile = new File(dir, "show.json");
                if (showFile.isFile()) {
                    out.add(loadShow(asMap(withBase(readJson(showFile), base)), new File(dir, "episodes")));
                }
            }
        }
        Map<String, Object> gen = asMap(catalog(base).get("generated_shows"));
        long now = System.currentTimeMillis();
        for (int n = 1; n <= num(gen.getOrDefault("count", 0L)); n++) {
            long destId = num(gen.get("first_dest_id")) + n - 1;
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("dest_id", destId);
            s.put("show_id", num(gen.get("first_show_id")) + n - 1);
            s.put("position", num(gen.get("first_position")) + n - 1);
            s.put("title", str(gen.get("title")).replace("{n}", String.valueOf(n)));
            s.put("show_description", str(gen.get("show_description")).replace("{n}", String.valueOf(n)));
            s.put("image", "generated-" + destId + ".png");
            List<Object> cats = list(gen.get("category_ids"));
            s.put("category_ids", cats.isEmpty() ? cats : Collections.singletonList(cats.get((n - 1) % cats.size())));
            s.put("init", gen.get("init"));
            Map<String, Object> ep = new LinkedHashMap<>(asMap(gen.get("episode")));
            ep.put("item_id", destId * 100 + 1);
            ep.put("item_title", str(ep.get("item_title")).replace("{n}", String.valueOf(n)));
            ep.put("_release", now - n * num(gen.getOrDefault("release_step_days", 1L)) * 86400000L);
            ep.put("_last_updated", ep.get("_release"));
            s.put("_episodes", Collections.singletonList(ep));
            s.put("_deleted", Collections.emptyList());
            out.add(s);
        }
        return out;
    }

    private static Map<String, Object> loadShow(Map<String, Object> show, File episodeDir) throws IOException {
        long destId = num(show.get("dest_id"));
        List<Map<String, Object>> live = new ArrayList<>();
        List<Map<String, Object>> deleted = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        File[] files = episodeDir.listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                Map<String, Object> ep = new LinkedHashMap<>(asMap(readJson(f)));
                long mtime = f.lastModified() / 1000 * 1000;
                ep.put("_release", parseTime(ep.get("release_date"), mtime));
                // last_updated defaults to the file's modification time: a dropped-in or rewritten
                // episode file counts as changed now.
                ep.put("_last_updated", parseTime(ep.get("last_updated"), mtime));
                ids.add(num(ep.get("item_id")));
                (Boolean.TRUE.equals(ep.get("deleted")) ? deleted : live).add(ep);
            }
        }
        Set<Long> seen = sSeenItems.computeIfAbsent(destId, k -> new HashSet<>());
        long now = System.currentTimeMillis();
        for (Long id : seen) {
            if (!ids.contains(id)) {
                sVanished.putIfAbsent(destId + ":" + id, now);
            }
        }
        for (Long id : ids) {
            sVanished.remove(destId + ":" + id);
        }
        seen.addAll(ids);
        for (Long id : seen) {
            Long when = sVanished.get(destId + ":" + id);
            if (when != null) {
                deleted.add(map("item_id", id, "_last_updated", when, "_release", when));
            }
        }
        show.put("_episodes", live);
        show.put("_deleted", deleted);
        return show;
    }

    private static Map<String, Object> findShow(String destId, String base) throws IOException {
        for (Map<String, Object> s : shows(base)) {
            if (String.valueOf(num(s.get("dest_id"))).equals(destId)) {
                return s;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> episodes(Map<String, Object> show) {
        return asList(show.get("_episodes"));
    }

    private static boolean isPremium(Map<String, Object> show) {
        return Boolean.TRUE.equals(show.get("premium"));
    }

    private static long latestRelease(Map<String, Object> show) {
        long latest = 0;
        for (Map<String, Object> ep : episodes(show)) {
            latest = Math.max(latest, num(ep.get("_release")));
        }
        return latest;
    }

    /** One episode in the shape BackendService.updateItem reads. */
    private static Map<String, Object> itemToWire(Map<String, Object> ep, long destId, String base) {
        long itemId = num(ep.get("item_id"));
        String mediaBase = base + "/media/" + destId + "/" + itemId + "/";
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("item_id", itemId);
        w.put("last_updated", fmt(num(ep.get("_last_updated"))));
        w.put("release_date", fmt(num(ep.get("_release"))));
        w.put("item_title", str(ep.get("item_title")));
        w.put("item_body", str(ep.get("item_body")));
        w.put("item_body_full", str(ep.containsKey("item_body_full") ? ep.get("item_body_full") : ep.get("item_body")));
        w.put("image_url", imageUrl(base, ep.get("image")));
        w.put("bg_image_content_url", imageUrl(base, ep.get("bg_image")));
        w.put("permalink_url", ep.containsKey("permalink_url") ? str(ep.get("permalink_url")) : base + "/pages/episode/" + itemId);
        w.put("comment_url", str(ep.get("comment_url")));
        w.put("item_category_name", str(ep.get("item_category_name")));
        w.put("is_lockable", Boolean.TRUE.equals(ep.get("is_lockable")) || num(ep.get("is_lockable")) == 1 ? 1 : 0);
        w.put("primary_content_issue", Boolean.TRUE.equals(ep.get("primary_content_issue")));
        List<Object> roles = new ArrayList<>();
        for (Object o : list(ep.get("roles"))) {
            Map<String, Object> r = asMap(o);
            String url = fileUrl(r, mediaBase, base);
            roles.add(map("role_tag", str(r.get("role_tag")), "file_class", str(r.get("file_class")),
                    "content_url", url, "clean_url", url, "file_size", fileBytes(str(r.get("file"))).length,
                    "duration", num(r.getOrDefault("duration", 0L))));
        }
        w.put("roles", roles);
        List<Object> extras = new ArrayList<>();
        for (Object o : list(ep.get("extra_content"))) {
            extras.add(extraToWire(asMap(o), base, mediaBase));
        }
        w.put("extra_content", extras);
        return w;
    }

    private static Map<String, Object> extraToWire(Map<String, Object> e, String base, String mediaBase) {
        return map("content_type", str(e.get("content_type")), "content_title", str(e.get("content_title")),
                "file_class", str(e.get("file_class")), "content_url", fileUrl(e, mediaBase, base),
                "file_size", fileBytes(str(e.get("file"))).length);
    }

    /** "file" names a generated file under mediaBase; "redirect": true serves it through /redirect/. */
    private static String fileUrl(Map<String, Object> r, String mediaBase, String base) {
        String url = mediaBase + str(r.get("file"));
        if (Boolean.TRUE.equals(r.get("redirect"))) {
            url = base + "/redirect" + url.substring(base.length());
        }
        return url;
    }

    private static String imageUrl(String base, Object image) {
        return empty(str(image)) ? "" : base + "/images/" + str(image);
    }

    /** Replaces "{base}" in every string of a parsed JSON value. */
    private static Object withBase(Object v, String base) {
        if (v instanceof String) {
            return ((String) v).replace("{base}", base);
        } else if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : asMap(v).entrySet()) {
                out.put(e.getKey(), withBase(e.getValue(), base));
            }
            return out;
        } else if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : list(v)) {
                out.add(withBase(o, base));
            }
            return out;
        }
        return v;
    }

    // ---------------------------------------------------------------- generated files

    private static byte[] fileBytes(String name) {
        return sFiles.computeIfAbsent(name, StandInServer::generate);
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "mov": return "video/quicktime";
            case "pdf": return "application/pdf";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    private static byte[] generate(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return mp3();
            case "wav": return wav();
            case "m4a":
            case "mp4":
            case "mov": return mp4(ext.equals("m4a") ? "M4A " : "isom", ext.equals("m4a") ? MIN_FILE_SIZE + 8192 : 3 * MIN_FILE_SIZE);
            case "pdf": return pdf(name);
            case "png": return png(name);
            default:
                byte[] b = new byte[MIN_FILE_SIZE];
                Arrays.fill(b, (byte) '.');
                return b;
        }
    }

    /** MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono) with empty audio data. */
    private static byte[] mp3() {
        int frame = 417;
        int frames = MIN_FILE_SIZE / frame + 20;
        byte[] b = new byte[frame * frames];
        for (int i = 0; i < frames; i++) {
            b[i * frame] = (byte) 0xFF;
            b[i * frame + 1] = (byte) 0xFB;
            b[i * frame + 2] = (byte) 0x90;
            b[i * frame + 3] = (byte) 0xC0;
        }
        return b;
    }

    /** 6 seconds of 8 kHz 8-bit mono silence. */
    private static byte[] wav() {
        int samples = 48000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le32(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(out, 16);
        le16(out, 1);
        le16(out, 1);
        le32(out, 8000);
        le32(out, 8000);
        le16(out, 1);
        le16(out, 8);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le32(out, samples);
        byte[] data = new byte[samples];
        Arrays.fill(data, (byte) 0x80);
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** An ISO base media file: an ftyp box followed by a free box up to the given size. */
    private static byte[] mp4(String brand, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        be32(out, 24);
        out.writeBytes(("ftyp" + brand).getBytes(StandardCharsets.US_ASCII));
        be32(out, 0x200);
        out.writeBytes(("isom" + "mp41").getBytes(StandardCharsets.US_ASCII));
        be32(out, size - 24);
        out.writeBytes("free".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[size - 32]);
        return out.toByteArray();
    }

    /** A one-page PDF showing the file name; the page's content stream is padded with comments. */
    private static byte[] pdf(String name) {
        String title = name.replaceAll("[^A-Za-z0-9 ._-]", "_");
        StringBuilder content = new StringBuilder("BT /F1 24 Tf 72 700 Td (" + title + ") Tj ET\n");
        while (content.length() < MIN_FILE_SIZE) {
            content.append("% stand-in placeholder document padding line\n");
        }
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefAt = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xrefAt).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A solid 64x64 PNG in a colour taken from the name, padded with a tEXt comment chunk. */
    private static byte[] png(String name) {
        int w = 64;
        int h = 64;
        int rgb = (name.hashCode() & 0x7F7F7F) + 0x404040;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            be32(ihdr, w);
            be32(ihdr, h);
            ihdr.writeBytes(new byte[] {8, 2, 0, 0, 0});
            int fixed = 8 + (12 + 13) + (12 + raw.size()) + (12 + 8) + 12;
            byte[] text = new byte[8 + Math.max(0, MIN_FILE_SIZE - fixed)];
            Arrays.fill(text, (byte) ' ');
            System.arraycopy("Comment\0".getBytes(StandardCharsets.ISO_8859_1), 0, text, 0, 8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            pngChunk(out, "IHDR", ihdr.toByteArray());
            pngChunk(out, "IDAT", raw.toByteArray());
            pngChunk(out, "tEXt", text);
            pngChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        be32(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        be32(out, (int) crc.getValue());
    }

    private static void be32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v);
        le16(out, v >>> 16);
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** Sends bytes, honouring a single "Range: bytes=a-b" and HEAD. */
    private static void sendBytes(HttpExchange ex, byte[] b, String type) throws IOException {
        int from = 0;
        int to = b.length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String r = range.substring(6).split(",")[0].trim();
            int dash = r.indexOf('-');
            String a = r.substring(0, dash).trim();
            String z = r.substring(dash + 1).trim();
            if (a.isEmpty()) {
                from = Math.max(0, b.length - Integer.parseInt(z));
            } else {
                from = Integer.parseInt(a);
                if (!z.isEmpty()) {
                    to = Math.min(Integer.parseInt(z), b.length - 1);
                }
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        send(ex, code, type, Arrays.copyOfRange(b, from, to + 1));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void sendJson(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange ex, int code, String title, String text) throws IOException {
        String page = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>";
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Query strings are percent-decoded only ("+" stays "+"); form bodies also turn "+" into a space. */
    private static Map<String, String> parseParams(String raw, boolean form) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k, form), decode(v, form));
        }
        return out;
    }

    private static String decode(String s, boolean form) {
        return URLDecoder.decode(form ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    // ---------------------------------------------------------------- small helpers

    private static String fmt(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }

    /** "yyyy-MM-dd HH:mm:ss" (UTC), "now", or "-N" + d/h/m relative to now; otherwise the default. */
    private static long parseTime(Object v, long dflt) {
        String s = str(v).trim();
        if (s.isEmpty()) {
            return dflt;
        }
        long now = System.currentTimeMillis();
        if (s.equals("now")) {
            return now;
        }
        if (s.startsWith("-")) {
            long n = Long.parseLong(s.substring(1, s.length() - 1));
            char unit = s.charAt(s.length() - 1);
            return now - n * (unit == 'd' ? 86400000L : unit == 'h' ? 3600000L : 60000L);
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (java.text.ParseException e) {
            return dflt;
        }
    }

    private static <T> List<T> slice(List<T> all, int start, int count) {
        int from = Math.max(0, Math.min(start, all.size()));
        return all.subList(from, Math.max(from, Math.min(all.size(), from + Math.max(0, count))));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> asList(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<Map<String, Object>>();
    }

    private static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return parseLong(o == null ? null : o.toString(), 0);
    }

    private static long parseLong(String s, long dflt) {
        try {
            return s == null ? dflt : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- JSON

    private static Object readJson(File f) throws IOException {
        return new JsonReader(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).read();
    }

    /** Maps, lists, strings, numbers (Long when integral, else Double), booleans and null. */
    private static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (String.valueOf(e.getKey()).startsWith("_")) {
                    continue;
                }
                sb.append(first ? "" : ",");
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object v : (List<?>) o) {
                sb.append(first ? "" : ",");
                first = false;
                writeJson(sb, v);
            }
            sb.append(']');
        } else if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) {
            sb.append(((Double) o).longValue());
        } else {
            sb.append(o);
        }
    }

    private static final class JsonReader {
        private final String mText;
        private int mPos;

        JsonReader(String text) {
            mText = text;
        }

        Object read() {
            Object v = value();
            skipSpace();
            if (mPos != mText.length()) {
                throw error();
            }
            return v;
        }

        private Object value() {
            skipSpace();
            if (mPos >= mText.length()) {
                throw error();
            }
            char c = mText.charAt(mPos);
            if (c == '{') {
                mPos++;
                Map<String, Object> m = new LinkedHashMap<>();
                skipSpace();
                if (peek('}')) {
                    return m;
                }
                do {
                    skipSpace();
                    String k = string();
                    skipSpace();
                    expect(':');
                    m.put(k, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return m;
            } else if (c == '[') {
                mPos++;
                List<Object> l = new ArrayList<>();
                skipSpace();
                if (peek(']')) {
                    return l;
                }
                do {
                    l.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return l;
            } else if (c == '"') {
                return string();
            } else if (mText.startsWith("true", mPos)) {
                mPos += 4;
                return Boolean.TRUE;
            } else if (mText.startsWith("false", mPos)) {
                mPos += 5;
                return Boolean.FALSE;
            } else if (mText.startsWith("null", mPos)) {
                mPos += 4;
                return null;
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String n = mText.substring(start, mPos);
            if (n.isEmpty()) {
                throw error();
            }
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = mText.charAt(mPos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = mText.charAt(mPos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                            mPos += 4;
                            break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        private boolean peek(char c) {
            if (mPos < mText.length() && mText.charAt(mPos) == c) {
                mPos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error();
            }
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Bad JSON at offset " + mPos);
        }
    }
}
