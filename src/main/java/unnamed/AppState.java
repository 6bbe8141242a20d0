package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.lorvoro.jservice_client.TunnelService;

import dev.jservice.jservicecore.Jservicecore;
import dev.jservice.jservicecore.Protector;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide state shared by the activity, the tunnel service and the tile: the published
 * connection state, the session and login records, the connection settings and server cache, the
 * panel calls, connection generations and consent ids, and the server tests. Almost everything is
 * static; INSTANCE carries the members callers reach through the object.
 */
public final class AppState {
    public static final AppState INSTANCE = new AppState();

    /**
     * Base of every panel path, for example "/session" becomes .../api/app/v1/session.
     */
    private static final String API_BASE = "https://panel.nimbus.example/api/app/v1";

    /**
     * Guards authState, the login generations and saveState, and the writes of the settings and the
     * server cache.
     */
    public static final Object lock = new Object();
    private static final Object stateLock = new Object();
    private static final Object sessionLock = new Object();

    public static final AtomicBoolean allServersTestRunning = new AtomicBoolean(false);
    /**
     * One thread, so channel commands run one at a time in arrival order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(task -> newWorker(task, "app-state"));
    /**
     * One thread for the tunnel service's jobs: disconnect and destroy run after the job in flight,
     * and health runs never overlap.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> newWorker(task, "app-scheduler"));

    /**
     * Stays null until attach; readers throw the uninitialized-property error then.
     */
    public static SharedPreferences prefs;
    private static volatile Context appContext;

    /**
     * One of disconnected, connecting, connected, error, authorizing. Never null.
     */
    public static volatile String state = "disconnected";
    public static volatile String errorMessage = "";
    public static volatile VpnSetupFunction listener;
    public static volatile Map healthDetails = MapFactory.EMPTY;
    public static volatile Map proxyInfo = MapFactory.EMPTY;
    public static volatile String connectionName = "";
    public static volatile String pendingReason = "";
    public static volatile String suggestedServerId;

    public static int loginGeneration;
    public static int activeLoginGeneration;
    public static volatile String sessionToken = "";
    /**
     * "pkce" holds the pending browser login, "session" the parsed tokens of the current login.
     */
    public static volatile JSONObject authState = new JSONObject();
    /**
     * The panel call in flight, cancelled on disconnect. Only request and executeRequest set and
     * clear it.
     */
    public static volatile ProxySession session;

    public static volatile JSONObject cache = new JSONObject();
    public static volatile JSONObject connectionSettings = new JSONObject();

    public static volatile boolean cancelled;
    public static volatile boolean busy;

    private static final AtomicInteger generation = new AtomicInteger();
    private static final HashMap<String, Integer> consents = new HashMap<>();

    private AppState() {
    }

    /**
     * The panel client: every call goes through the approved endpoints. Created on first use.
     */
    static final class PanelClient {
        static final HttpClient INSTANCE = new HttpClient(new ApprovedEndpointInterceptor(() -> List.of(new Endpoint("panel.nimbus.example"))));
    }

    private static Thread newWorker(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Keeps the application context and loads the persisted state once per application. Needed
     * before any other use, including a tunnel service started by always-on without the UI.
     */
    public void attach(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (app == null) {
            app = ctx;
        }
        synchronized (lock) {
            if (appContext == app) {
                return;
            }
            SharedPreferences sp = app.getSharedPreferences("app-state", Context.MODE_PRIVATE);
            sessionToken = sp.getString("session-token", "");
            authState = readObject(sp, "auth-state");
            connectionSettings = readObject(sp, "connection-settings");
            cache = readObject(sp, "cache");
            prefs = sp;
            appContext = app;
        }
    }

    /**
     * A missing or unreadable entry starts as an empty object.
     */
    private static JSONObject readObject(SharedPreferences sp, String key) {
        String text = sp.getString(key, null);
        if (text == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static SharedPreferences prefs() {
        SharedPreferences sp = prefs;
        if (sp == null) {
            Objects2.throwUninitialized("prefs");
            throw null;
        }
        return sp;
    }

    public static Context context() {
        Context ctx = appContext;
        if (ctx == null) {
            Objects2.throwUninitialized("context");
            throw null;
        }
        return ctx;
    }

    /**
     * Ready means attached with the persisted state loaded.
     */
    public static void ensureReady() {
        if (appContext == null || prefs == null) {
            Log2.illegalState("App state is not loaded.");
        }
    }

    /**
     * Sets the state and its message, then sends the snapshot as a "state" event. The notification
     * is left to the tunnel service.
     */
    public static void setState(String newState, String message) {
        synchronized (stateLock) {
            state = newState;
            errorMessage = message;
            VpnSetupFunction target = listener;
            if (target != null) {
                LinkedHashMap event = new LinkedHashMap();
                event.put("type", "state");
                event.putAll(snapshot());
                target.invoke(event);
            }
        }
    }

    /**
     * The state map sent to the Dart side.
     */
    public static Map<String, Object> snapshot() {
        try {
            JSONObject cached = cache;
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("state", state);
            map.put("message", errorMessage);
            map.put("authenticated", sessionToken.length() > 0);
            map.put("settings", XrayConfigUtils.jsonToMap(connectionSettings));
            map.put("connectionName", connectionName);
            map.put("pendingReason", pendingReason);
            map.put("suggestedServerId", suggestedServerId);
            map.put("proxyInfo", proxyInfo);
            map.put("health", healthDetails);
            map.put("subscription", XrayConfigUtils.jsonToValue(cached.opt("activeSubscriptionDisplay")));
            map.put("connection", XrayConfigUtils.jsonToValue(cached.opt("activeConnectionDisplay")));
            return map;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * The health event: the last probe results and the connection's name.
     */
    public static Map healthMessage() {
        LinkedHashMap map = new LinkedHashMap();
        map.put("type", "health");
        map.putAll(healthDetails);
        map.put("connectionName", connectionName);
        return map;
    }

    /**
     * null means no suggestion.
     */
    public static void setSuggestedServer(String serverId) {
        suggestedServerId = serverId;
    }

    /**
     * Marks a browser login as pending without publishing, so reserveConnection refuses at once;
     * the caller's setState publishes it.
     */
    public static void beginAuthorization() {
        state = "authorizing";
    }

    /**
     * Opens url in another app. With preferTelegram the Telegram app is tried first, then any
     * handler.
     */
    public static void openUrl(String url, boolean preferTelegram) {
        Context ctx = context();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (preferTelegram) {
            try {
                ctx.startActivity(new Intent(intent).setPackage("org.telegram.messenger"));
                return;
            } catch (ActivityNotFoundException e) {
                // Not installed: any app that handles the link will do.
            }
        }
        ctx.startActivity(intent);
    }

    /**
     * Starts a browser login: asks the panel for a request, checks its authorize URL, stores the
     * record under "pkce", then opens the URL as loginResume does and returns the snapshot.
     */
    public Object startLogin(String provider, String intent)
            throws IOException, JSONException, URISyntaxException, GeneralSecurityException, PackageManager.NameNotFoundException {
        ensureReady();
        String verifier = randomToken();
        String stateToken = randomToken();
        String challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        JSONObject response = request(
            "POST",
            "/auth/start",
            new JSONObject()
                .put("provider", provider)
                .put("intent", intent)
                .put("state", stateToken)
                .put("code_challenge", challenge)
                .put("code_challenge_method", "S256")
                .put("device", deviceInfo()),
            false
        );
        String requestId = response.getString("request_id");
        String url = response.getString("authorize_url");
        long expiresAt = response.getLong("expires_at");
        // The URL must belong to the provider before it is stored or opened.
        LoginCallbackValidator.validateLoginUrl(url, provider);
        JSONObject record = new JSONObject()
            .put("provider", provider)
            .put("intent", intent)
            .put("verifier", verifier)
            .put("state", stateToken)
            .put("request_id", requestId)
            .put("expires_at", expiresAt)
            .put("authorize_url", url);
        synchronized (lock) {
            authState.put("pkce", record);
            saveState();
            activeLoginGeneration = loginGeneration;
            beginAuthorization();
            openUrl(url, provider.equals("telegram"));
            setState("authorizing", "");
            return snapshot();
        }
    }

    /**
     * Completes the browser login from its callback link jservice://auth/callback?code=…&state=…:
     * the state must match the stored record, the code is exchanged for tokens, and the record
     * must still be the pending one of the current login generation.
     */
    public Object exchange(String callbackUri)
            throws IOException, JSONException, URISyntaxException, PackageManager.NameNotFoundException {
        ensureReady();
        String rawQuery = new URI(callbackUri).getRawQuery();
        Map query = LoginCallbackValidator.parseQuery(rawQuery == null ? "" : rawQuery, ByteArrays.setOf(new String[]{"code", "state"}));
        JSONObject pending;
        synchronized (lock) {
            pending = authState.optJSONObject("pkce");
        }
        if (pending == null) {
            throw new IllegalStateException("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0648\u0631\u0648\u062f \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a\u0647 \u0627\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0634\u0631\u0648\u0639 \u06a9\u0646.");
        }
        if (!Objects2.areEqual(query.get("state"), pending.optString("state"))) {
            throw new IllegalStateException("\u067e\u0627\u0631\u0627\u0645\u062a\u0631\u0647\u0627\u06cc \u067e\u0627\u0633\u062e \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.");
        }
        JSONObject response = request(
            "POST",
            "/auth/token",
            new JSONObject()
                .put("request_id", pending.getString("request_id"))
                .put("code", query.get("code"))
                .put("code_verifier", pending.getString("verifier"))
                .put("device", deviceInfo()),
            false
        );
        synchronized (lock) {
            // A login cancelled or restarted while the exchange ran no longer matches here.
            JSONObject current = authState.optJSONObject("pkce");
            Map currentRecord = current == null ? MapFactory.EMPTY : XrayConfigUtils.jsonToMap(current);
            LoginCallbackValidator.verifyCallback(currentRecord, XrayConfigUtils.jsonToMap(pending), loginGeneration, activeLoginGeneration,
                System.currentTimeMillis() / 1000L);
            applySession(response, true);
            setState("disconnected", "");
            return snapshot();
        }
    }

    /**
     * Takes the tokens of a login answer: the access token becomes the session token, the parsed
     * token map is kept under "session" and any pending login record is dropped.
     */
    public static void applySession(JSONObject authResponse, boolean persist) throws JSONException {
        Map tokens = LoginCallbackValidator.parseTokens(XrayConfigUtils.jsonToMap(authResponse), System.currentTimeMillis());
        synchronized (lock) {
            sessionToken = (String) tokens.get("access_token");
            authState.put("session", new JSONObject(tokens));
            authState.remove("pkce");
            if (persist) {
                saveState();
            }
        }
    }

    /**
     * The device description sent with every login.
     */
    public static JSONObject deviceInfo() throws JSONException, PackageManager.NameNotFoundException {
        Context ctx = context();
        long build = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        return new JSONObject()
            .put("platform", "android")
            .put("model", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("app_build", build);
    }

    /**
     * Writes the session token, authState and connectionSettings in one synchronous commit; a
     * failed commit throws IllegalStateException.
     */
    public static void saveState() {
        synchronized (lock) {
            boolean saved = prefs().edit()
                .putString("session-token", sessionToken)
                .putString("auth-state", authState.toString())
                .putString("connection-settings", connectionSettings.toString())
                .commit();
            if (!saved) {
                Log2.illegalState("Saving the app state failed.");
            }
        }
    }

    /**
     * 32 random bytes as unpadded base64url: 43 characters.
     */
    private static String randomToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Sends one JSON call to the panel and returns the answer's object ({} for an empty body). An
     * authenticated call carries the session token and fails locally with 401 without one; a
     * status outside 2xx throws ApiRequestException. The response is always closed.
     */
    public JSONObject request(String method, String path, JSONObject body, boolean authenticated) throws IOException, JSONException {
        Operation operation = Operation.FACTORY.create(method, path);
        HeadersBuilder headers = new HeadersBuilder(1);
        if (authenticated) {
            String token = sessionToken;
            if (token.length() == 0) {
                throw new ApiRequestException(401, ErrorSource.LOCAL_SESSION, operation);
            }
            headers.add("Authorization", "Bearer " + token);
        }
        Payload payload = body == null ? null : new Payload("application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        Request request = new Request(Url.parse(API_BASE + path), method, headers.build(), payload);
        String text = (String) send(request, operation, false, new ChainFilter(9));
        return text.trim().length() == 0 ? new JSONObject() : new JSONObject(text);
    }

    /**
     * Kotlin's request$default: bit 4 leaves the body out, bit 8 takes the default authenticated =
     * true. Without bit 8 the caller's value was false (the /bootstrap calls).
     */
    public static JSONObject requestDefault(AppState self, String method, String path, int mask) throws IOException, JSONException {
        return self.request(method, path, null, (mask & 8) != 0);
    }

    /**
     * Runs request on the panel client and returns parser's result for the body. Any status other
     * than 200 throws ApiRequestException; the response is always closed.
     */
    public static Object executeRequest(Request request, Function1 parser) throws IOException {
        return send(request, null, true, parser);
    }

    /**
     * Runs request on the panel client, kept in session while it runs, and returns parser's result
     * for the body. A status other than 200 (only200) or outside 2xx throws ApiRequestException;
     * the response is always closed.
     */
    private static Object send(Request request, Operation operation, boolean only200, Function1 parser) throws IOException {
        ProxySession call = PanelClient.INSTANCE.newCall(request);
        session = call;
        try {
            Response response = call.execute();
            Object result;
            try {
                int code = response.code;
                if (only200 ? code != 200 : code < 200 || code > 299) {
                    throw new ApiRequestException(code, ErrorSource.SERVER, operation);
                }
                CloseableResource body = response.body;
                if (body == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                result = parser.invoke(body);
            } catch (Throwable e) {
                Closer2.closeFinally(response, e);
                throw e;
            }
            response.close();
            return result;
        } finally {
            clearSession(call);
        }
    }

    /**
     * Clears session only if it still holds this call.
     */
    private static void clearSession(ProxySession call) {
        synchronized (sessionLock) {
            if (session == call) {
                session = null;
            }
        }
    }

    /**
     * Kotlin's loadServers$default over the catalogue call: bits 2, 4, 8 and 16 default serverId,
     * view, rotate and entryNodeId to null, null, false and null. Empty values are left out of the
     * query. An answer carrying connections replaces the cached catalogue.
     */
    public static JSONObject loadServers(AppState self, String subscriptionId, String serverId, String view, boolean rotate, String entryNodeId, int mask)
            throws IOException, JSONException {
        if ((mask & 2) != 0) {
            serverId = null;
        }
        if ((mask & 4) != 0) {
            view = null;
        }
        if ((mask & 8) != 0) {
            rotate = false;
        }
        if ((mask & 16) != 0) {
            entryNodeId = null;
        }
        StringBuilder query = new StringBuilder();
        appendQuery(query, "server_id", serverId);
        appendQuery(query, "view", view);
        appendQuery(query, "rotate", String.valueOf(rotate));
        appendQuery(query, "entry_node_id", entryNodeId);
        String path = "/subscriptions/" + URLEncoder.encode(subscriptionId, "UTF-8") + "/connections" + query;
        JSONObject response = self.request("GET", path, null, true);
        JSONArray connections = response.optJSONArray("connections");
        if (connections != null) {
            synchronized (lock) {
                cache.put("cachedConnections", new JSONObject().put("subscription", response.opt("subscription")).put("connections", connections));
            }
            persistCache();
        }
        return response;
    }

    private static void appendQuery(StringBuilder query, String key, String value) throws IOException {
        if (value == null || value.length() == 0) {
            return;
        }
        query.append(query.length() == 0 ? '?' : '&').append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * The cached server objects for serverIds, in that order. When the cache holds another
     * subscription or misses an id, the catalogue is loaded first.
     */
    public List<JSONObject> resolveServers(String subscriptionId, List<String> serverIds) throws IOException, JSONException {
        List<JSONObject> servers = cachedServers(subscriptionId, serverIds);
        if (servers.size() < serverIds.size()) {
            loadServers(this, subscriptionId, null, null, false, null, 28);
            servers = cachedServers(subscriptionId, serverIds);
        }
        return servers;
    }

    private static List<JSONObject> cachedServers(String subscriptionId, List serverIds) {
        ArrayList<JSONObject> servers = new ArrayList<>();
        for (Object id : serverIds) {
            JSONObject server = findCachedConfig(subscriptionId, String.valueOf(id));
            if (server != null) {
                servers.add(server);
            }
        }
        return servers;
    }

    /**
     * The server with this id in the cached catalogue of that subscription, or null.
     */
    public static JSONObject findCachedConfig(String subscriptionId, String serverId) {
        JSONObject cached = cache.optJSONObject("cachedConnections");
        if (cached == null) {
            return null;
        }
        JSONObject subscription = cached.optJSONObject("subscription");
        if (subscription == null || !Objects2.areEqual(subscription.optString("id"), subscriptionId)) {
            return null;
        }
        JSONArray connections = cached.optJSONArray("connections");
        if (connections == null) {
            return null;
        }
        for (int index = 0; index < connections.length(); index++) {
            JSONObject server = connections.optJSONObject(index);
            if (server != null && Objects2.areEqual(server.optString("id"), serverId)) {
                return server;
            }
        }
        return null;
    }

    /**
     * Writes the server cache to prefs; a failed commit throws IllegalStateException.
     */
    public static void persistCache() {
        synchronized (lock) {
            if (!prefs().edit().putString("cache", cache.toString()).commit()) {
                Log2.illegalState("Saving the server cache failed.");
            }
        }
    }

    /**
     * Merges the patch (for example {"serverId": id}) into the settings and persists them.
     */
    public static void saveSelection(JSONObject patch) throws JSONException {
        synchronized (lock) {
            merge(connectionSettings, patch);
            saveState();
        }
    }

    /**
     * Merges settings into the saved ones, persists them and returns the snapshot.
     */
    public static Object saveSettings(JSONObject settings) throws JSONException {
        synchronized (lock) {
            merge(connectionSettings, settings);
            saveState();
        }
        return snapshot();
    }

    private static void merge(JSONObject target, JSONObject patch) throws JSONException {
        Iterator<String> keys = patch.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, patch.get(key));
        }
    }

    /**
     * Hands every listed package except the app's own to apply (VpnSetupFunction kind 1), which
     * adds it to the builder's allowed or disallowed list.
     */
    public static void applyPerApp(String mode, JSONArray packages, String ownPackage, VpnSetupFunction apply) throws JSONException {
        if (packages == null) {
            return;
        }
        for (int index = 0; index < packages.length(); index++) {
            String name = packages.getString(index);
            if (!name.equals(ownPackage)) {
                apply.invoke(name);
            }
        }
    }

    /**
     * A new connection generation, or null while a browser login is pending.
     */
    public Integer reserveConnection() {
        synchronized (generation) {
            if (Objects2.areEqual(state, "authorizing")) {
                return null;
            }
            return generation.incrementAndGet();
        }
    }

    public Integer currentGeneration() {
        return generation.get();
    }

    public static boolean isCurrentGeneration(int id) {
        return generation.get() == id;
    }

    /**
     * A new opaque id for the VPN consent of this ticket; resolveConsent maps it back.
     */
    public String connectionKey(int ticket) {
        String id = UUID.randomUUID().toString();
        synchronized (consents) {
            consents.put(id, ticket);
        }
        return id;
    }

    /**
     * The ticket of a known consent id, else null. answered drops the id, so a result is used
     * once.
     */
    public Integer resolveConsent(String consentId, boolean answered) {
        synchronized (consents) {
            return answered ? consents.remove(consentId) : consents.get(consentId);
        }
    }

    /**
     * Invalidates the reserved generation and every consent id. Runs before the state changes.
     */
    public void resetConnection() {
        synchronized (generation) {
            generation.incrementAndGet();
        }
        synchronized (consents) {
            consents.clear();
        }
    }

    /**
     * Stops the server tests: a new probe generation makes every running probe fail its next
     * check, and closing the open probe sockets ends any blocked connect or read at once.
     */
    public static void stopServerTests() {
        allServersTestRunning.set(false);
        synchronized (NetworkProbe.lock) {
            NetworkProbe.generation++;
            for (Object socket : new ArrayList<Object>(NetworkProbe.openSockets)) {
                Closer2.closeQuietly((java.io.Closeable) socket);
            }
        }
    }

    /**
     * Tests the listed servers one after another on a background thread and passes the outcome to
     * callback: {subscriptionId, results: [testServer maps], cancelled}, or the exception when the
     * servers could not be resolved. A throw here means the batch did not start.
     */
    public static void testServers(String subscriptionId, List serverIds, ServerTestCallback callback) {
        if (!allServersTestRunning.compareAndSet(false, true)) {
            Log2.illegalState("\u0628\u0631\u0631\u0633\u06cc \u0647\u0645\u0647\u0654 \u0633\u0631\u0648\u0631\u0647\u0627 \u062f\u0631 \u062d\u0627\u0644 \u0627\u0646\u062c\u0627\u0645 \u0627\u0633\u062a.");
            return;
        }
        // Taken now, so a stopServerTests after this call cancels the batch.
        long probeGeneration = NetworkProbe.getGeneration();
        try {
            new Thread(() -> runServerTests(subscriptionId, serverIds, probeGeneration, callback), "server-tests").start();
        } catch (Throwable e) {
            allServersTestRunning.set(false);
            throw e;
        }
    }

    private static void runServerTests(String subscriptionId, List serverIds, long probeGeneration, ServerTestCallback callback) {
        Object outcome;
        ArrayList results = new ArrayList();
        try {
            ArrayList<String> ids = new ArrayList<>();
            for (Object id : serverIds) {
                ids.add(String.valueOf(id));
            }
            List<JSONObject> servers = INSTANCE.resolveServers(subscriptionId, ids);
            // Slot 0 belongs to the single test; the batch uses slot 1.
            for (JSONObject server : servers) {
                results.add(testServer(server, probeGeneration, 1));
            }
            Diagnostics.reportFailure$default(6, "server-tests", null);
            outcome = testOutcome(subscriptionId, results, false);
        } catch (CancellationException e) {
            Diagnostics.reportFailure$default(6, "server-tests-cancelled", null);
            outcome = testOutcome(subscriptionId, results, true);
        } catch (Exception e) {
            if (NetworkProbe.getGeneration() != probeGeneration) {
                Diagnostics.reportFailure$default(6, "server-tests-cancelled", null);
                outcome = testOutcome(subscriptionId, results, true);
            } else {
                Diagnostics.reportFailure$default(4, "server-tests", e);
                outcome = e;
            }
        } finally {
            // A stopped batch was already cleared, and a newer batch may own the flag by now.
            if (NetworkProbe.getGeneration() == probeGeneration) {
                allServersTestRunning.set(false);
            }
        }
        callback.invoke(outcome);
    }

    private static Map testOutcome(String subscriptionId, List results, boolean stopped) {
        LinkedHashMap map = new LinkedHashMap();
        map.put("subscriptionId", subscriptionId);
        map.put("results", results);
        map.put("cancelled", stopped);
        return map;
    }

    /**
     * Tests one server: a TCP connect to its VLESS endpoint, then the delay through a probe core
     * started in slot for this server alone. Each failing step sets "error" and the other still
     * runs; a stopServerTests since probeGeneration throws CancellationException.
     */
    public static Object testServer(JSONObject server, long probeGeneration, int slot) throws JSONException, IOException {
        ValueChangeCheck cancelCheck = new ValueChangeCheck(probeGeneration);
        String serverId = server.getString("id");
        Object tcpMs = null;
        Object delayMs = null;
        String error = null;
        NetworkProbe.ensureNotCancelled(probeGeneration, cancelCheck);
        try {
            Pair endpoint = XrayConfigUtils.parseVlessEndpoint(server.getString("uri"));
            FunctionRef recordTime = new FunctionRef(1, Diagnostics.instance, Diagnostics.class, "recordTcpTiming",
                "recordTcpTiming(Lcom/lorvoro/jservice_client/TunnelProbe$TcpTiming;)V", 0, 0, 1);
            long startTime = System.nanoTime();
            tcpMs = ((Number) NetworkProbe.runWithSocket(5000L, cancelCheck, new TcpProbe(startTime, AppState::protectSocket, endpoint, recordTime))).longValue();
        } catch (Exception e) {
            NetworkProbe.ensureNotCancelled(probeGeneration, cancelCheck);
            Diagnostics.reportFailure$default(4, "server-test-tcp", e);
            error = describe(e);
        }
        NetworkProbe.ensureNotCancelled(probeGeneration, cancelCheck);
        try {
            String usage = server.getString("usage");
            XrayConfigUtils.validateUsageType(usage);
            int port;
            // Port 0 picks a free loopback port; it is released before the probe core binds it.
            ServerSocket portSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            try {
                port = portSocket.getLocalPort();
            } finally {
                portSocket.close();
            }
            // 18 bytes give exactly 24 base64 characters.
            byte[] random = new byte[18];
            new SecureRandom().nextBytes(random);
            String password = Base64.getEncoder().encodeToString(random);
            String config = XrayConfigUtils.buildProbeConfig(server.getJSONArray("outbounds"), port, password);
            File xrayDir = new File(context().getFilesDir(), "xray");
            xrayDir.mkdirs();
            Jservicecore.startProbeSlot(slot, config, xrayDir.getAbsolutePath(), AppState::protectDescriptor);
            try {
                DelayResult result = NetworkProbe.measureDelay(port, new Pair("jservice-test", password), usage, cancelCheck);
                delayMs = result.delayMs;
            } finally {
                Jservicecore.stopProbeSlot(slot);
            }
        } catch (Exception e) {
            NetworkProbe.ensureNotCancelled(probeGeneration, cancelCheck);
            Diagnostics.reportFailure$default(4, "server-test-delay", e);
            if (error == null) {
                error = describe(e);
            }
        }
        LinkedHashMap result = new LinkedHashMap();
        result.put("serverId", serverId);
        result.put("tcpMs", tcpMs);
        result.put("delayMs", delayMs);
        result.put("error", error);
        return result;
    }

    private static String describe(Exception e) {
        String message = e.getMessage();
        return message == null || message.length() == 0 ? e.getClass().getSimpleName() : message;
    }

    /**
     * Probe sockets bypass a running VPN tunnel, as the core's own sockets do. With no tunnel (no
     * service, or proxy mode) there is nothing to bypass.
     */
    private static Object protectSocket(Object socket) {
        TunnelService service = TunnelService.instance;
        if (service == null || service.proxyMode) {
            return Boolean.TRUE;
        }
        return service.protect((Socket) socket);
    }

    private static boolean protectDescriptor(long fd) {
        TunnelService service = TunnelService.instance;
        return service == null || service.proxyMode || service.protect((int) fd);
    }
}
