/*
 * Stand-in for the Foxstack backend, which can't be had here: a small working replacement of the
 * accounts, rpc, functions and document endpoints that the app calls (shared/FOXSTACK.md), kept
 * in memory. It serves HTTPS on the loopback address only, with a certificate that keytool makes
 * when it starts; start() points the app's settings foxstack.base and foxstack.files at it and
 * makes this JVM trust that certificate. One-time codes are delivered by printing them on standard
 * output (and noting them in outbox). Dispatch's side (approving riders, assigning orders, issuing
 * delivery codes) is this stand-in's own data: the public maps below.
 */
package foxstack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests pass one at a time through the synchronized exchange, which parses the query and the
 * JSON body and hands them to route; only the sign-in and token paths skip the bearer check, and
 * every other routed path needs an unexpired session from sessions. A Fail becomes its status with
 * an error, reason and retry_after body, any other exception a 400, and a null result a 204.
 * Refresh tokens are removed when used, so each works once, and the /signed/ addresses that
 * document hands out serve stored image bytes for five minutes without a token.
 */
public final class Foxstack {
    private static Foxstack running;
    public final String base;
    /** Seconds an access token lasts, and how long a sign-in code and a resend cooldown last; clear() sets them. */
    public long accessSeconds, codeSeconds, cooldownSeconds;
    /** users by id; applications, wallets and push tokens by user id; orders by shipment id; sessions by access token. */
    public final Map<String, JSONObject> users = new HashMap<>(), applications = new HashMap<>(),
        wallets = new HashMap<>(), orders = new LinkedHashMap<>(), sessions = new HashMap<>();
    public final Map<String, Set<String>> pushTokens = new HashMap<>();
    /** The last code delivered to each contact, cdb_onboard_received receipts, location fixes. */
    public final Map<String, String> outbox = new HashMap<>();
    public final JSONArray receipts = new JSONArray(), locations = new JSONArray();
    private final Map<String, JSONObject> codes = new HashMap<>(), events = new HashMap<>();
    public final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> phoneCodes = new HashMap<>(),
        alternateCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> signed = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** A refused call: the status, and the body {error, reason, retry_after}. */
    static final class Fail extends Exception {
        final int status, retryAfter; final String reason;
        Fail(int status, String message, String reason, int retryAfter) {
            super(message); this.status = status; this.reason = reason; this.retryAfter = retryAfter;
        }
        Fail(int status, String message) { this(status, message, "", 0); }
    }

    /** Starts the one stand-in of this JVM, or returns it with its data cleared. */
    public static synchronized Foxstack start() throws Exception {
        if (running == null) running = new Foxstack();
        synchronized (running) { running.clear(); }
        return running;
    }

    private Foxstack() throws Exception {
        File store = File.createTempFile("foxstack", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "foxstack", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-storepass", "foxstack", "-keystore", store.getPath()).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool could not make a certificate");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "foxstack".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "foxstack".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::exchange);
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("foxstack.base", base);
        System.setProperty("foxstack.files", base + "/onboarding/file");
    }

    private void clear() {
        for (Map<?, ?> m : Arrays.asList(users, applications, wallets, orders, sessions, pushTokens, outbox,
            codes, events, refreshTokens, phoneCodes, alternateCodes, files, signed)) m.clear();
        for (JSONArray list : new JSONArray[] {receipts, locations}) while (list.length() > 0) list.remove(0);
        accessSeconds = 3600;
        codeSeconds = 600;
        cooldownSeconds = 30;
    }

    private synchronized void exchange(HttpExchange http) {
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            String path = http.getRequestURI().getPath();
            byte[] bytes = http.getRequestBody().readAllBytes();
            Map<String, String> query = new HashMap<>();
            String raw = http.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            if (path.startsWith("/signed/")) {
                JSONObject grant = signed.get(path.substring(8));
                if (grant == null || grant.getLong("expires") < System.currentTimeMillis()) throw new Fail(404, "Preview expired.");
                reply = files.get(grant.getString("file"));
                type = "image/jpeg";
            } else {
                JSONObject body = path.equals("/onboarding/file") || bytes.length == 0
                    ? new JSONObject() : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                Object out = route(http, path, query, body, bytes);
                if (out == null) { status = 204; reply = new byte[0]; }
                else reply = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            reply = obj("error", f.getMessage(), "reason", f.reason, "retry_after", f.retryAfter).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = obj("error", String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        try (OutputStream out = http.getResponseBody()) {
            http.getResponseHeaders().set("Content-Type", type);
            http.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            out.write(reply);
        } catch (Exception ignored) {}
    }

    private Object route(HttpExchange http, String path, Map<String, String> query, JSONObject body, byte[] bytes) throws Exception {
        switch (path) {
            case "/functions/v1/signInMail": return signIn(body);
            case "/auth/v1/token": {
                String user = refreshTokens.remove(body.optString("refresh_token"));
                if (user == null) throw new Fail(400, "Invalid refresh token: not found");
                return session(user);
            }
            default:
        }
        String access = String.valueOf(http.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        JSONObject session = sessions.get(access);
        if (session == null || session.getLong("expires") < System.currentTimeMillis()) throw new Fail(401, "Invalid or expired access token");
        JSONObject user = users.get(session.getString("user"));
        String id = user.getString("id");
        if (path.startsWith("/rest/v1/rpc/")) return rpc(path.substring(13), user, body);
        switch (path) {
            case "/auth/v1/user":
                if (body.has("password")) {
                    if (body.getString("password").length() < 8) throw new Fail(422, "Password should be at least 8 characters.");
                    user.put("password", body.getString("password"));
                }
                if (body.has("phone")) phoneCodes.put(id, body.getString("phone") + " " + deliver("sms", body.getString("phone"), code()));
                return user(user);
            case "/auth/v1/verify": {
                String pending = phoneCodes.get(id);
                if (!"phone_change".equals(body.optString("type")) || pending == null || !pending.equals(body.optString("phone") + " " + body.optString("token")))
                    throw new Fail(403, "Token has expired or is invalid");
                phoneCodes.remove(id);
                user.put("phone", body.getString("phone"));
                application(id).getJSONObject("fields").put("mobileVerified", true);
                return session(id);
            }
            case "/auth/v1/logout": sessions.remove(access); return null;
            case "/functions/v1/onboardingBank": return bank(application(id), body);
            case "/functions/v1/alternatePhone": return alternate(user, application(id), body);
            case "/functions/v1/setPayout": return payout(wallet(id), body);
            case "/onboarding/file": return document(id, query, bytes);
            default: throw new Fail(404, "No such endpoint: " + path);
        }
    }

    private Object signIn(JSONObject body) throws Exception {
        String action = body.optString("action");
        long now = System.currentTimeMillis();
        if (action.equals("start") || action.equals("start_channel")) {
            boolean channel = action.equals("start_channel");
            String email = channel ? (body.optString("channel").equals("email") ? body.optString("contact") : "") : body.optString("email");
            String phone = channel ? (body.optString("channel").equals("whatsapp") ? body.optString("contact") : "") : body.optString("phone");
            if (email.isEmpty() && phone.isEmpty()) throw new Fail(400, "Enter an email address or a phone number.");
            if (body.optString("verifier").length() < 43) throw new Fail(400, "A verifier is required.");
            JSONObject pending = obj("id", UUID.randomUUID().toString(), "verifier", body.getString("verifier"),
                "purpose", body.optString("purpose"), "email", email, "phone", phone, "code", code(),
                "expires", now + codeSeconds * 1000, "attempts", 0);
            JSONObject delivery = new JSONObject();
            if (!email.isEmpty()) delivery.put("email", send(pending, "email", now));
            if (!phone.isEmpty()) delivery.put("whatsapp", send(pending, "whatsapp", now));
            codes.put(pending.getString("id"), pending);
            return obj("id", pending.getString("id"), "delivery", delivery, "expires_in", codeSeconds, "retry_after", cooldownSeconds);
        }
        JSONObject pending = codes.get(body.optString("id"));
        if (pending == null || pending.getLong("expires") < now) {
            codes.remove(body.optString("id"));
            throw new Fail(410, "This code has expired. Start again.", "expired", 0);
        }
        if (!pending.getString("verifier").equals(body.optString("verifier"))) throw new Fail(401, "Start again on this phone.", "invalid_verifier", 0);
        if (action.equals("resend")) {
            String channel = body.optString("channel");
            if (pending.optString(channel.equals("email") ? "email" : "phone").isEmpty() || !channel.matches("email|whatsapp"))
                throw new Fail(400, "No contact for that channel.");
            long wait = pending.getLong(channel + "At") + cooldownSeconds * 1000 - now;
            if (wait > 0) throw new Fail(429, "Wait before asking for another code.", "too_soon", (int) ((wait + 999) / 1000));
            return obj("delivery", obj(channel, send(pending, channel, now)), "retry_after", cooldownSeconds);
        }
        if (!action.equals("verify")) throw new Fail(400, "Unknown action.");
        if (!pending.getString("code").equals(body.optString("code"))) {
            pending.put("attempts", pending.getInt("attempts") + 1);
            if (pending.getInt("attempts") < 5) throw new Fail(400, "Wrong code. Try again.", "invalid_code", 0);
            codes.remove(pending.getString("id"));
            throw new Fail(429, "Too many wrong codes. Start again.", "locked", 0);
        }
        JSONObject account = null;
        for (JSONObject u : users.values())
            for (String contact : new String[] {"email", "phone"})
                if (!pending.getString(contact).isEmpty() && pending.getString(contact).equals(u.optString(contact))) account = u;
        codes.remove(pending.getString("id"));
        String password = body.optString("password");
        if (pending.getString("purpose").equals("signup")) {
            if (account != null) throw new Fail(409, "An account already uses this contact. Sign in instead.", "existing_account", 0);
            if (password.length() < 8) throw new Fail(400, "Use at least 8 characters for your password.", "weak_password", 0);
            account = obj("id", UUID.randomUUID().toString(), "email", pending.getString("email"), "phone", pending.getString("phone"), "password", password);
            users.put(account.getString("id"), account);
        } else if (account == null) {
            throw new Fail(409, "No account uses this contact. Sign up instead.", "signup_required", 0);
        } else if (account.has("password") && password.isEmpty()) {
            throw new Fail(401, "Enter your password.", "password_required", 0);
        } else if (account.has("password") && !account.getString("password").equals(password)) {
            throw new Fail(401, "Wrong email, phone or password.", "invalid_credentials", 0);
        }
        return session(account.getString("id"));
    }

    private JSONObject send(JSONObject pending, String channel, long now) throws Exception {
        String to = pending.getString(channel.equals("email") ? "email" : "phone");
        pending.put(channel + "At", now);
        deliver(channel, to, pending.getString("code"));
        return obj("status", "sent", "to", to);
    }

    private String deliver(String channel, String to, String code) {
        outbox.put(to, code);
        System.out.println("Foxstack " + channel + " to " + to + ": code " + code);
        return code;
    }

    private String code() { return String.format("%06d", random.nextInt(1_000_000)); }

    private String token() { return UUID.randomUUID().toString().replace("-", "") + Long.toHexString(random.nextLong()); }

    private JSONObject session(String user) throws Exception {
        String access = token(), refresh = token();
        long expires = System.currentTimeMillis() + accessSeconds * 1000;
        sessions.put(access, obj("user", user, "expires", expires));
        refreshTokens.put(refresh, user);
        return obj("access_token", access, "refresh_token", refresh, "token_type", "bearer", "expires_in", accessSeconds,
            "expires_at", expires / 1000, "user", user(users.get(user)));
    }

    private static JSONObject user(JSONObject u) throws Exception { return obj("id", u.getString("id"), "email", u.optString("email"), "phone", u.optString("phone")); }

    private JSONObject application(String user) throws Exception {
        JSONObject app = applications.get(user);
        if (app == null) throw new Fail(404, "No rider application yet.");
        return app;
    }

    private JSONObject wallet(String user) throws Exception {
        if (!wallets.containsKey(user)) wallets.put(user, obj("balance", 0, "currency", "INR", "payout", JSONObject.NULL));
        return wallets.get(user);
    }

    private static JSONObject changed(JSONObject app) throws Exception { return app.put("version", app.getInt("version") + 1); }

    private static void version(JSONObject app, JSONObject args) throws Exception {
        if (args.optInt("p_version", -1) != app.getInt("version"))
            throw new Fail(409, "Your application changed. Refresh and try again.", "stale_version", 0);
    }

    private Object rpc(String name, JSONObject user, JSONObject a) throws Exception {
        String id = user.getString("id");
        switch (name) {
            case "cdb_onboard_join":
                if (!applications.containsKey(id))
                    applications.put(id, obj("id", UUID.randomUUID().toString(), "version", 1, "status", "draft", "step", 0,
                        "suspended", false, "finishing", false, "duty", false, "notice", "", "approvedContact", false,
                        "fields", obj("name", "", "mobile", user.optString("phone"), "email", user.optString("email")), "files", new JSONObject()));
                return application(id);
            case "cdb_onboarding": return application(id);
            case "cdb_onboard_save": {
                JSONObject app = application(id);
                version(app, a);
                JSONObject patch = a.getJSONObject("p_patch");
                for (Iterator<String> k = patch.keys(); k.hasNext(); ) { String key = k.next(); app.getJSONObject("fields").put(key, patch.get(key)); }
                return changed(app.put("step", a.optInt("p_step")));
            }
            case "cdb_onboard_begin_sequence": {
                JSONObject app = application(id);
                return app.getString("status").equals("draft") ? changed(app.put("status", "in_progress")) : app;
            }
            case "cdb_onboard_seen": {
                JSONObject app = application(id);
                return app.getString("notice").equals(a.optString("p_notice")) ? changed(app.put("notice", "")) : app;
            }
            case "cdb_onboard_duty": return changed(application(id).put("duty", a.optBoolean("p_on")));
            case "cdb_onboard_submit_sequence": {
                JSONObject app = application(id);
                version(app, a);
                if (a.optString("p_agreement").isEmpty()) throw new Fail(400, "Accept the rider agreement to submit.");
                return changed(app.put("status", "submitted").put("agreement", a.getString("p_agreement")));
            }
            case "cdb_rider_me": {
                JSONObject app = application(id);
                return obj("id", id, "name", app.getJSONObject("fields").optString("name"), "email", user.optString("email"), "phone", user.optString("phone"), "duty", app.optBoolean("duty"));
            }
            case "cdb_mobile_orders": {
                JSONArray out = new JSONArray();
                for (JSONObject o : orders.values())
                    if (id.equals(o.optString("rider"))) {
                        JSONObject copy = new JSONObject(o.toString());
                        copy.remove("trip_code"); copy.remove("otp"); copy.remove("rider");
                        out.put(copy);
                    }
                return out;
            }
            case "cdb_mobile_event": {
                String event = a.getString("p_event");
                if (!events.containsKey(event)) events.put(event, event(id, a));
                return events.get(event);
            }
            case "cdb_start_rider_trip": {
                JSONObject o = orders.get(a.optString("p_shipment"));
                if (o == null || !id.equals(o.optString("rider")) || !o.optBoolean("rider_trip")) return obj("ok", false, "error", "This ride is not assigned to you.");
                if (!Arrays.asList("dispatched", "delayed", "attempted").contains(o.getString("status"))) return obj("ok", false, "error", "This ride has already started.");
                if (!o.optString("trip_code").equals(a.optString("p_code"))) return obj("ok", false, "error", "Wrong trip code.");
                o.put("status", "out_for_delivery").put("ride_started", true);
                return obj("ok", true);
            }
            case "cdb_mobile_wallet": return wallet(id);
            case "cdb_mobile_location": {
                JSONObject o = orders.get(a.optString("p_shipment"));
                if (o == null || !id.equals(o.optString("rider")) || !o.getString("status").equals("out_for_delivery")) return false;
                locations.put(a);
                return true;
            }
            case "cdb_onboard_device": {
                pushTokens.computeIfAbsent(id, k -> new HashSet<>());
                if (a.optBoolean("p_remove")) pushTokens.get(id).remove(a.getString("p_token"));
                else pushTokens.get(id).add(a.getString("p_token"));
                return obj("ok", true);
            }
            case "cdb_onboard_received": receipts.put(a.put("user", id)); return obj("ok", true);
            default: throw new Fail(404, "No such function: " + name);
        }
    }

    /** Applies a delivery event by the same rules as the app's queue, checking the delivery code. */
    private JSONObject event(String user, JSONObject a) throws Exception {
        JSONObject o = orders.get(a.optString("p_shipment"));
        if (o == null || !user.equals(o.optString("rider"))) return obj("ok", false, "error", "This order is no longer assigned to you.");
        String action = a.optString("p_action"), status = o.getString("status");
        if (action.equals("out_for_delivery")) {
            if (!Arrays.asList("dispatched", "delayed", "attempted").contains(status)) return obj("ok", false, "error", "This order can't be picked up now.");
            if (o.optBoolean("rider_trip")) return obj("ok", false, "error", "Start this ride with its trip code.");
        } else if (!status.equals("out_for_delivery") || !action.matches("attempted|delivered")) {
            return obj("ok", false, "error", "This update doesn't fit the order's status.");
        } else if (action.equals("attempted") && a.optString("p_reason").trim().isEmpty()) {
            return obj("ok", false, "error", "Enter a failure reason.");
        } else if (action.equals("delivered")) {
            if (a.optString("p_recipient").trim().isEmpty()) return obj("ok", false, "error", "Enter the recipient.");
            if (o.optBoolean("otp_required") && !a.optString("p_otp").equals(o.optString("otp", null))) return obj("ok", false, "error", "Wrong delivery code.");
            JSONObject w = wallet(user);
            w.put("balance", w.getInt("balance") + o.optInt("fee"));
        }
        o.put("status", action);
        return obj("ok", true);
    }

    /** An account of 9 to 18 digits, an IFSC such as HDFC0001234 and a holder's name. */
    private static boolean bankDetails(JSONObject b) {
        return b.optString("account").matches("[0-9]{9,18}") && b.optString("ifsc").matches("[A-Z]{4}0[A-Z0-9]{6}") && !b.optString("holder").trim().isEmpty();
    }

    private static String masked(String account) { return "XXXX" + account.substring(account.length() - 4); }

    private JSONObject bank(JSONObject app, JSONObject b) throws Exception {
        if (!bankDetails(b)) return obj("status", "failed");
        changed(app).getJSONObject("fields").put("bankVerified", true).put("bankAccount", masked(b.getString("account")));
        return obj("status", "verified");
    }

    private JSONObject alternate(JSONObject user, JSONObject app, JSONObject b) throws Exception {
        String id = user.getString("id"), phone = app.getJSONObject("fields").optString("whatsapp"), email = user.optString("email");
        if (phone.isEmpty()) throw new Fail(400, "Save a WhatsApp number first.");
        String action = b.optString("action"), pending = alternateCodes.get(id);
        if (!action.matches("send|whatsapp|email|verify")) throw new Fail(400, "Unknown action.");
        if (action.equals("verify")) {
            if (pending == null || !pending.equals(b.optString("code"))) throw new Fail(400, "Wrong code. Try again.");
            alternateCodes.remove(id);
            changed(app).getJSONObject("fields").put("whatsappVerified", true);
            return obj("verified", true);
        }
        if (action.equals("send")) pending = code();
        else if (pending == null) throw new Fail(400, "Ask for a code first.");
        if (action.equals("email") && email.isEmpty()) throw new Fail(400, "No email on this account.");
        alternateCodes.put(id, pending);
        JSONObject delivery = new JSONObject();
        if (!action.equals("email")) delivery.put("whatsapp", "sent");
        if (!action.equals("whatsapp") && !email.isEmpty()) delivery.put("email", "sent");
        for (String channel : new String[] {"whatsapp", "email"})
            if (delivery.has(channel)) deliver(channel, channel.equals("email") ? email : phone, pending);
        return obj("delivery", delivery);
    }

    private JSONObject payout(JSONObject wallet, JSONObject p) throws Exception {
        if (p.optString("kind").equals("UPI")) {
            if (!p.optString("vpa").matches("[A-Za-z0-9._-]+@[A-Za-z0-9]+")) throw new Fail(400, "Enter a valid UPI ID.");
            wallet.put("payout", obj("kind", "UPI", "vpa", p.getString("vpa")));
        } else {
            if (!bankDetails(p)) throw new Fail(400, "Check the account number, IFSC and holder name.");
            wallet.put("payout", obj("kind", "IMPS", "account", masked(p.getString("account")), "ifsc", p.getString("ifsc"), "holder", p.getString("holder")));
        }
        return obj("ok", true);
    }

    /** POST ?kind&version stores an image in the application; GET ?id gives a signed address for it. */
    private Object document(String user, Map<String, String> q, byte[] bytes) throws Exception {
        JSONObject app = application(user);
        if (q.containsKey("id")) {
            if (!app.getJSONObject("files").toString().contains("\"" + q.get("id") + "\"")) throw new Fail(404, "No such file.");
            String grant = token();
            signed.put(grant, obj("file", q.get("id"), "expires", System.currentTimeMillis() + 300_000));
            return obj("url", base + "/signed/" + grant);
        }
        if (!String.valueOf(app.getInt("version")).equals(q.get("version"))) throw new Fail(409, "Your application changed. Select the file again.");
        boolean image = bytes.length > 3 && (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 || bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G');
        if (!image) throw new Fail(415, "Choose a JPEG or PNG photo.");
        if (bytes.length > 3 * 1024 * 1024) throw new Fail(413, "Choose a photo up to 3 MB.");
        String id = UUID.randomUUID().toString();
        files.put(id, bytes);
        app.getJSONObject("files").put(q.get("kind"), id);
        return changed(app);
    }

    static JSONObject obj(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
