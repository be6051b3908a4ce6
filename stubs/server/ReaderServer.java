/*
 * Stand-in for the reader server (https://reader.example), which can't be had here. It speaks the
 * same JSON API on 127.0.0.1 (any free port), in memory, from its own small catalog (catalog.json
 * beside this file, made-up books): the public catalog with `&book=` filtering, the e-mail sign-in
 * with its PKCE check (the callback link comes back in the answer in place of an e-mail), tokens,
 * accounts with devices, revocation, releases, reading progress, reading events, online-reader
 * sessions and logout. Billing is not rebuilt: every account is unpaid (grant null) unless test
 * code sets Account.grant. It holds no licence signing key, so every download is refused.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReaderServer {
    /** One account, found by its e-mail address. Tests may set grant and onlineReading. */
    public static final class Account {
        public final String email, owner;
        public volatile JSONObject grant;
        public volatile boolean onlineReading;
        public final Map<String, JSONObject> devices = new LinkedHashMap<>();
        public final Map<String, JSONObject> progress = new HashMap<>();
        public final Map<String, JSONObject> events = new LinkedHashMap<>();
        public final java.util.List<String> releases = new java.util.ArrayList<>();

        Account(String email) {
            this.email = email;
            owner = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final JSONObject data;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tickets = new ConcurrentHashMap<>();
    /** Online-reader session tokens and the account each belongs to. */
    public final Map<String, Account> readerSessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public ReaderServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/catalog.json")), StandardCharsets.UTF_8));
        http = loopback("/", this::handle);
    }

    /** An HTTP server on 127.0.0.1, any free port, serving the handler under the path. */
    static HttpServer loopback(String path, HttpHandler handler) throws java.io.IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(path, handler);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http;
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Account account(String email) {
        return accounts.computeIfAbsent(email.toLowerCase(java.util.Locale.ROOT), Account::new);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            boolean post = "POST".equals(exchange.getRequestMethod());
            JSONObject body = post ? new JSONObject(read(exchange.getRequestBody())) : null;
            if (path.equals("/api/infinity-catalog") && !post)
                answer = catalog(query.getOrDefault("ui", "en"), query.get("book"));
            else if (path.equals("/api/infinity/native-login") && !post)
                answer = nativeLogin(query);
            else if (path.equals("/api/infinity/native-login/exchange") && post)
                answer = exchange(body);
            else if (path.equals("/api/infinity-offline"))
                answer = post ? action(account(exchange), body, bearer(exchange)) : offline(account(exchange), query);
            else if (path.equals("/api/infinity/reading-events") && post)
                answer = events(account(exchange), body.getJSONArray("events"));
            else
                throw new Refusal(404, "not_found");
        } catch (Refusal e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = error("bad_request");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the exchange with the bytes and closes it; a client gone away is no matter. */
    static void send(HttpExchange exchange, int status, byte[] bytes) {
        try {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        return values;
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The SHA-256 of the bytes, in lowercase hex. */
    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String sha256(String text) throws Exception {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null || !header.startsWith("Bearer ") ? "" : header.substring(7);
    }

    /** The account of the request's bearer token; login_required without a live one. */
    private Account account(HttpExchange exchange) throws Refusal {
        Account account = tokens.get(bearer(exchange));
        if (account == null)
            throw new Refusal(401, "login_required");
        return account;
    }

    /** A text of a {language: text} map in the ui language, else English, else any. */
    private static String localized(Object value, String ui) {
        if (!(value instanceof JSONObject))
            return value == null ? "" : value.toString();
        JSONObject texts = (JSONObject) value;
        String language = ui.split("-")[0];
        if (texts.has(language))
            return texts.optString(language);
        if (texts.has("en"))
            return texts.optString("en");
        java.util.Iterator<String> keys = texts.keys();
        return keys.hasNext() ? texts.optString(keys.next()) : "";
    }

    private JSONObject book(String id) {
        JSONArray books = data.optJSONArray("books");
        for (int i = 0; i < books.length(); i++)
            if (books.optJSONObject(i).optString("id").equals(id))
                return books.optJSONObject(i);
        return null;
    }

    /** A catalog entry: the book less its chapters, the synopsis in ui, or none when ui is null. */
    private static JSONObject entry(JSONObject book, String ui) throws Exception {
        JSONObject entry = new JSONObject(book.toString());
        entry.remove("chapters");
        entry.remove("description");
        if (ui != null)
            entry.put("description", localized(book.opt("description"), ui));
        if (book.has("chapters"))
            entry.put("sourceSha256", sha256(book.getJSONArray("chapters").toString()));
        return entry;
    }

    private JSONArray books(String ui, String only) throws Exception {
        JSONArray all = data.getJSONArray("books"), result = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (only == null || only.equals(all.getJSONObject(i).getString("id")))
                result.put(entry(all.getJSONObject(i), ui));
        return result;
    }

    private JSONObject catalog(String ui, String only) throws Exception {
        JSONArray books = books(ui, only);
        if (only != null) {
            if (books.length() == 0)
                throw new Refusal(404, "book_unavailable");
            return new JSONObject().put("books", books);
        }
        JSONArray upcoming = new JSONArray(), source = data.getJSONArray("upcoming");
        for (int i = 0; i < source.length(); i++)
            upcoming.put(entry(source.getJSONObject(i), ui));
        java.util.TreeSet<String> languages = new java.util.TreeSet<>();
        for (int i = 0; i < books.length(); i++)
            languages.add(books.getJSONObject(i).getString("language"));
        return new JSONObject().put("books", books).put("upcoming", upcoming)
                .put("collectionLabels", data.getJSONObject("collectionLabels"))
                .put("eraSynopsis", localized(data.opt("eraSynopsis"), ui))
                .put("languages", new JSONArray(languages))
                .put("editionLanguages", data.getJSONArray("editionLanguages"));
    }

    private JSONObject nativeLogin(Map<String, String> query) throws Exception {
        String challenge = query.getOrDefault("challenge", ""), email = query.getOrDefault("email", "");
        if (!challenge.matches("[A-Za-z0-9_-]{43}") || !email.matches("[^@\\s]+@[^@\\s]+"))
            throw new Refusal(400, "bad_request");
        String ticket = randomToken();
        tickets.put(ticket, new JSONObject().put("challenge", challenge).put("email", email).put("at", System.currentTimeMillis()));
        return new JSONObject().put("link", "zenmedor-infinity://login?ticket=" + ticket);
    }

    private JSONObject exchange(JSONObject body) throws Exception {
        JSONObject ticket = tickets.remove(body.optString("ticket"));
        if (ticket == null || System.currentTimeMillis() - ticket.getLong("at") > 600_000L)
            throw new Refusal(400, "invalid_ticket");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").getBytes(StandardCharsets.US_ASCII));
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(ticket.getString("challenge")))
            throw new Refusal(400, "invalid_verifier");
        String token = randomToken();
        tokens.put(token, account(ticket.getString("email")));
        return new JSONObject().put("token", token);
    }

    private static JSONArray devices(Account account) {
        synchronized (account) {
            return new JSONArray(account.devices.values());
        }
    }

    private JSONObject offline(Account account, Map<String, String> query) throws Exception {
        if (query.containsKey("devices"))
            return new JSONObject().put("devices", devices(account));
        if (query.containsKey("book"))
            return page(account, query.get("book"), query.getOrDefault("chapter", "0"));
        return new JSONObject().put("owner", account.owner).put("serverTime", System.currentTimeMillis())
                .put("onlineReading", account.onlineReading).put("grant", account.grant == null ? JSONObject.NULL : account.grant)
                .put("devices", devices(account)).put("books", books(null, null));
    }

    private JSONObject page(Account account, String id, String chapter) throws Exception {
        if (account.grant == null)
            throw new Refusal(403, "access_expired");
        JSONObject book = book(id);
        int index = chapter.matches("[0-9]{1,4}") ? Integer.parseInt(chapter) : -1;
        if (book == null || index < 0 || index >= book.getJSONArray("chapters").length())
            throw new Refusal(404, "book_unavailable");
        JSONArray chapters = book.getJSONArray("chapters"), contents = new JSONArray(), blocks = new JSONArray();
        for (int i = 0; i < chapters.length(); i++)
            contents.put(chapters.getJSONArray(i).getString(0));
        JSONArray source = chapters.getJSONArray(index);
        for (int i = 0; i < source.length(); i++)
            blocks.put(new JSONObject().put("type", i == 0 ? "h1" : "p").put("text", source.getString(i)));
        JSONObject page = new JSONObject().put("id", id).put("title", book.getString("title")).put("author", book.getString("author"))
                .put("language", book.getString("language")).put("sourceSha256", sha256(chapters.toString())).put("index", index)
                .put("contents", contents).put("chapter", new JSONObject().put("title", contents.getString(index)).put("blocks", blocks));
        synchronized (account) {
            JSONObject saved = account.progress.get(id);
            if (saved != null)
                page.put("bookmark", bookmark(saved));
        }
        return page;
    }

    private static JSONObject bookmark(JSONObject saved) throws Exception {
        return new JSONObject(saved.getJSONObject("bookmark").toString()).put("updatedAt", Instant.ofEpochMilli(saved.getLong("at")).toString());
    }

    private JSONObject action(Account account, JSONObject body, String token) throws Exception {
        String action = body.optString("action");
        synchronized (account) {
            switch (action) {
                case "online-reader": {
                    String session = randomToken();
                    readerSessions.put(session, account);
                    return new JSONObject().put("token", session).put("maxAge", 900);
                }
                case "download": {
                    JSONObject device = body.getJSONObject("device");
                    String id = device.getString("id");
                    if (book(body.optString("bookId")) == null)
                        throw new Refusal(404, "book_unavailable");
                    JSONObject known = account.devices.get(id);
                    if (known != null && known.optBoolean("revoked"))
                        throw new Refusal(403, "device_revoked");
                    if (known == null) {
                        long active = account.devices.values().stream().filter(d -> !d.optBoolean("revoked")).count();
                        if (account.grant != null && active >= account.grant.optInt("devices"))
                            throw new Refusal(403, "device_limit");
                        account.devices.put(id, new JSONObject().put("id", id).put("name", device.optString("name")).put("revoked", false));
                    }
                    // No licence is ever issued here, so an account holds none: only a grant of no
                    // books is full. And none can be signed, paid or not.
                    if (account.grant != null && account.grant.optInt("books") < 1)
                        throw new Refusal(403, "book_limit");
                    throw new Refusal(403, "access_expired");
                }
                case "release":
                    account.releases.add(body.getString("bookId"));
                    return new JSONObject().put("released", body.getString("bookId"));
                case "progress": {
                    JSONObject bookmark = body.getJSONObject("bookmark");
                    if (book(bookmark.optString("id")) == null)
                        throw new Refusal(404, "book_unavailable");
                    JSONObject saved = account.progress.get(bookmark.getString("id"));
                    if (saved == null || body.getLong("at") > saved.getLong("at")) {
                        saved = new JSONObject().put("bookmark", bookmark).put("at", body.getLong("at"));
                        account.progress.put(bookmark.getString("id"), saved);
                    }
                    return new JSONObject().put("bookmark", bookmark(saved));
                }
                case "revoke": {
                    JSONObject device = account.devices.get(body.optString("deviceId"));
                    if (device == null)
                        throw new Refusal(404, "device_unknown");
                    device.put("revoked", true);
                    return new JSONObject().put("devices", devices(account));
                }
                case "logout":
                    tokens.remove(token);
                    return new JSONObject().put("ok", true);
                default:
                    throw new Refusal(400, "bad_request");
            }
        }
    }

    private JSONObject events(Account account, JSONArray events) throws Exception {
        JSONArray ack = new JSONArray(), rejected = new JSONArray();
        synchronized (account) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                String id = event.optString("session") + ":" + event.optString("kind");
                String reason = event.optString("session").isEmpty() ? "no_session"
                        : !event.optString("kind").matches("open|finish") ? "bad_kind"
                        : book(event.optString("bookId")) == null ? "unknown_book" : null;
                if (reason != null)
                    rejected.put(new JSONObject().put("id", id).put("reason", reason));
                else {
                    account.events.putIfAbsent(id, event);
                    ack.put(id);
                }
            }
        }
        return new JSONObject().put("ack", ack).put("rejected", rejected);
    }
}
