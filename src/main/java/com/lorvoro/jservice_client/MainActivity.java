/*
 * MainActivity is the Android activity that connects a Dart UI to the VPN client.
 * configureChannels sends the "jservice/vpn" command channel to a VpnChannelHandler and feeds
 * AppState events to "jservice/vpn/events". handleCommand dispatches each named command to
 * AppState, UpdateManager, TunnelService or platform APIs. A pending VPN consent is kept in
 * pendingVpnConsent: it survives recreation through onSaveInstanceState and onCreate, and it is
 * settled in onActivityResult for request code 41. The lifecycle callbacks keep the static
 * isResumed flag current, run an update check on each resume, and on destroy answer any pending
 * reply and shut the updater down.
 */
package com.lorvoro.jservice_client;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import dev.jservice.jservicecore.Jservicecore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import org.json.JSONObject;

import unnamed.AppComparator;
import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.CloseTask;
import unnamed.CollectionUtils;
import unnamed.ConnectTask;
import unnamed.Pair;
import unnamed.Diagnostics;
import unnamed.DispatchTask;
import unnamed.ChainFilter;
import unnamed.Log2;
import unnamed.InstallAction;
import unnamed.XrayConfigUtils;
import unnamed.LoginCallbackValidator;
import unnamed.Lists;
import unnamed.MapFactory;
import unnamed.MethodCall;
import unnamed.NoWhenBranchException;
import unnamed.NetworkProbe;
import unnamed.Objects2;
import unnamed.PackageFlags;
import unnamed.PatternHolder;
import unnamed.ChannelResult;
import unnamed.ProxySession;
import unnamed.ManifestEnvelope;
import unnamed.Strings;
import unnamed.ManagerCallback;
import unnamed.UpdateManager;
import unnamed.ChainFilter;
import unnamed.JsonCodec;
import unnamed.Messenger;
import unnamed.Registry;
import unnamed.Subscription;
import unnamed.Target;
import unnamed.VpnChannelHandler;
import unnamed.VpnSetupFunction;

public final class MainActivity extends BaseActivity {
    /**
     * Written only in onResume and onPause. Being static and volatile, it gives a read on any
     * thread the latest value for whichever instance was resumed or paused last.
     */
    public static volatile boolean isResumed;
    /**
     * Bound to the main looper; completeReply uses it to remove the posted timeout callback.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The channel reply still waiting for an answer. completeReply acts only when it is passed
     * this exact object, so a reply is answered through it at most once.
     */
    public ChannelResult pendingReply;
    /**
     * The callback posted on mainHandler for the pending reply; completeReply removes it and
     * clears this field.
     */
    public DispatchTask timeoutTask;
    /**
     * Holds the consent id (String) as first and the connection settings (JSONObject) as second;
     * both are cast back to those types in onSaveInstanceState and onActivityResult.
     */
    public Pair pendingVpnConsent;
    /**
     * Null until configureChannels runs, which is why onResume and onDestroy check it before use.
     */
    public UpdateManager updater;

    /**
     * Restores a pending VPN consent after the activity is recreated. The saved id, the saved
     * settings and a non-null resolveConsent result must all be present; if any is missing, the
     * method returns quietly and pendingVpnConsent stays null. On success the UI state becomes
     * "connecting", so onActivityResult can later pick up the consent.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // A null bundle is a fresh launch with nothing saved, so there is no consent to
            // restore.
            if (savedInstanceState == null) return;

            String consentId = savedInstanceState.getString("vpn-consent-id");
            if (consentId == null) return;
            String consentSettings = savedInstanceState.getString("vpn-consent-settings");
            if (consentSettings == null) return;

            AppState appState = AppState.INSTANCE;
            // The activity is attached to AppState before the consent is looked up, the same order
            // configureChannels uses.
            appState.attach(this);
            // Passes false here and true in onActivityResult. A null result ends the restore
            // without touching state.
            Integer consentServerId = appState.resolveConsent(consentId, false);
            if (consentServerId == null) return;

            // The string was written by JSONObject.toString in onSaveInstanceState. A malformed
            // value throws JSONException, which reaches the caller through rethrow.
            JSONObject settings = new JSONObject(consentSettings);
            pendingVpnConsent = new Pair(consentId, settings);
            AppState.setState("connecting", "");
        } catch (Throwable thrown) {
            // onCreate cannot declare checked exceptions, so rethrow passes them on unchanged
            // instead of wrapping them.
            throw rethrow(thrown);
        }
    }

    /**
     * Runs inside super.onCreate, once the engine's messenger exists: the command channel goes to
     * a VpnChannelHandler, AppState's listener feeds the event channel, and the updater reports on
     * the same stream.
     */
    @Override
    public final void configureChannels(Messenger messenger) {
        AppState.INSTANCE.attach(this);
        setMethodCallHandler("jservice/vpn", new VpnChannelHandler(this));
        Target target = new Target(messenger, "jservice/vpn/events", JsonCodec.INSTANCE);
        Registry registry = new Registry(target);
        Subscription subscription = new Subscription(registry);
        // The Dart side listens from the start, so this subscription is active at once.
        registry.active.set(subscription);
        // The listener gets this activity and the active subscription, so AppState state changes
        // reach the Dart side on the events channel.
        AppState.listener = new VpnSetupFunction(0, this, subscription);
        // Until this line runs, updater is null and the updater commands in handleCommand have no
        // manager to call.
        updater = new UpdateManager(this, new ChainFilter(10));
    }

    /**
     * When the activity is relaunched with a new intent, that intent is installed and its link, if
     * there is one, is handled.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because handleDeepLink clears data on getIntent(); without it
        // the link would be cleared on the old intent instead.
        setIntent(intent);
        String data = intent.getDataString();
        if (data != null) handleDeepLink(data);
    }

    /**
     * Saves the consent as two strings. onCreate needs both of them to restore it, and the
     * settings are parsed back from this JSON text.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Pair pendingVpnConsent = this.pendingVpnConsent;
        if (pendingVpnConsent == null) return;
        String consentId = (String) pendingVpnConsent.first;
        JSONObject settings = (JSONObject) pendingVpnConsent.second;
        outState.putString("vpn-consent-id", consentId);
        outState.putString("vpn-consent-settings", settings.toString());
    }

    @Override
    public final void onResume() {
        super.onResume();
        isResumed = true;
        UpdateManager local = updater;
        // Each resume triggers maybeCheck once configureChannels has created the updater.
        if (local != null) local.maybeCheck();
    }

    @Override
    public final void onPause() {
        // The flag is cleared before super.onPause, so it is already false while the base class
        // pauses.
        isResumed = false;
        super.onPause();
    }

    /**
     * Teardown order: a pending reply is answered "unavailable" so the Dart side is not left
     * waiting; a running all-servers test is stopped; then the updater is cancelled.
     */
    @Override
    public final void onDestroy() {
        ChannelResult pending = pendingReply;
        if (pending != null) completeReply(pending, "unavailable");
        AppState appAction = AppState.INSTANCE;
        if (AppState.allServersTestRunning.get()) AppState.stopServerTests();
        UpdateManager local = updater;
        if (local != null) {
            // The cancelled flag is set before the in-flight call is cancelled. shutdownNow then
            // interrupts running tasks and drops queued ones, so this updater can't run again.
            local.cancelled.set(true);
            ProxySession activeCall = local.activeCall;
            if (activeCall != null) activeCall.cancel();
            local.buildStatus();
            local.executor.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * Settles the VPN permission dialog. Only request code 41 is handled, and only when a consent
     * is pending and AppState still resolves it.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 41) return;
        Pair request = pendingVpnConsent;
        // The field is cleared before any early return, so a result settles a given consent only
        // once, even when resolveConsent returns null.
        pendingVpnConsent = null;
        if (request == null) return;
        AppState appAction = AppState.INSTANCE;
        Integer id = appAction.resolveConsent((String) request.first, true);
        if (id == null) return;
        Diagnostics telemetry = Diagnostics.instance;
        // Any code but RESULT_OK, including a cancelled dialog, counts as a denial.
        Diagnostics.reportFailure$default(
            6,
            resultCode == RESULT_OK ? "vpn-permission-granted" : "vpn-permission-denied",
            null
        );
        // When granted, the connect runs on AppState's executor with the saved settings.
        if (resultCode == RESULT_OK) {
            JSONObject opts = (JSONObject) request.second;
            // If the id is no longer the current generation, the grant is dropped with no state
            // change and no connect.
            if (AppState.isCurrentGeneration(id)) {
                AppState.executor.execute(new ConnectTask(id, opts, this));
            }
            return;
        }
        // When denied, the connection is reset and the state goes back to "disconnected" with a
        // message telling the user what to do next.
        appAction.resetConnection();
        AppState.setState(
            "disconnected",
            "\u062f\u0631\u062e\u0648\u0627\u0633\u062a VPN \u062a\u0623\u06cc\u06cc\u062f \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u0628\u0632\u0646 \u0648 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0631\u0627 \u062a\u0623\u06cc\u06cc\u062f \u06a9\u0646."
        );
    }

    public final void handleDeepLink(String data) {
        if (data.equals("jservice://auth/callback?completed=1")) {
            Intent intent = getIntent();
            if (intent != null) intent.setData(null);
        } else if (Strings.startsWith(data, "jservice://auth/callback", false)) {
            String dataCopy = data;
            AppState.executor.execute(new CloseTask(1, dataCopy));
            Intent intent = getIntent();
            if (intent != null) intent.setData(null);
        }
    }

    /**
     * The command is dispatched by method name. Unknown names fail through Log2.illegalState.
     * Checked exceptions such as JSONException or NameNotFoundException surface unchecked through
     * rethrow.
     */
    public final Object handleCommand(MethodCall call) {
        try {
            // A switch on a String compares with equals; a null method name would throw
            // NullPointerException, which is then rethrown.
            switch ((String) call.method) {
                case "bootstrap": {
                    AppState appAction = AppState.INSTANCE;
                    String path = "/bootstrap";
                    // The JSONObject responses are converted to Maps by jsonToMap before being
                    // returned, as in the other request cases.
                    return XrayConfigUtils.jsonToMap(AppState.requestDefault(appAction, "GET", path, 4));
                }

                case "session":
                    return XrayConfigUtils.jsonToMap(AppState.requestDefault(AppState.INSTANCE, "GET", "/session", 12));

                case "listSubscriptions": {
                    AppState appAction = AppState.INSTANCE;
                    Integer page = (Integer) call.argument("page");
                    // A missing page argument means page 1; for example page 3 requests
                    // "/subscriptions?page=3".
                    int intPart = page == null ? 1 : page;
                    return XrayConfigUtils.jsonToMap(AppState.requestDefault(appAction, "GET", "/subscriptions?page=" + intPart, 12));
                }

                case "loginStart": {
                    AppState appAction = AppState.INSTANCE;
                    String provider = (String) call.argument("provider");
                    // Missing arguments fall back to provider "site" and intent "login".
                    if (provider == null) provider = "site";
                    String intentValue = (String) call.argument("intent");
                    if (intentValue == null) intentValue = "login";
                    return appAction.startLogin(provider, intentValue);
                }

                case "loginResume": {
                    AppState appAction = AppState.INSTANCE;
                    // Under AppState.lock, a stored login is resumed only if four checks pass: the
                    // login generation still matches the active one, a "pkce" record exists, that
                    // record is still valid at the current time in seconds, and its authorize URL
                    // passes validation for its provider. Each failed check throws
                    // IllegalStateException with a message.
                    synchronized (AppState.lock) {
                        AppState.ensureReady();
                        if (AppState.loginGeneration != AppState.activeLoginGeneration) {
                            throw new IllegalStateException("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0648\u0631\u0648\u062f \u0644\u063a\u0648 \u0634\u062f\u0647 \u0627\u0633\u062a.");
                        }
                        JSONObject pending = AppState.authState.optJSONObject("pkce");
                        if (pending == null) {
                            throw new IllegalStateException(
                                "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0648\u0631\u0648\u062f \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a\u0647 \u0627\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0634\u0631\u0648\u0639 \u06a9\u0646."
                            );
                        }
                        PatternHolder validator = LoginCallbackValidator.tokenPattern;
                        Map record = XrayConfigUtils.jsonToMap(pending);
                        // Milliseconds are cut to whole seconds, for example 1234567 ms becomes
                        // 1234.
                        long now = System.currentTimeMillis() / 1000L;
                        if (!LoginCallbackValidator.isValidPending(record, now)) {
                            throw new IllegalStateException(
                                "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0648\u0631\u0648\u062f \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a\u0647 \u0627\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0634\u0631\u0648\u0639 \u06a9\u0646."
                            );
                        }
                        String provider = pending.getString("provider");
                        String url = pending.getString("authorize_url");
                        LoginCallbackValidator.validateLoginUrl(url, provider);
                        AppState.beginAuthorization();
                        // Telegram is preferred for opening the URL only when the provider is
                        // exactly "telegram".
                        AppState.openUrl(url, provider.equals("telegram"));
                        AppState.setState("authorizing", "");
                        return AppState.snapshot();
                    }
                }

                case "loginCancel": {
                    AppState appAction = AppState.INSTANCE;
                    synchronized (AppState.lock) {
                        // Incrementing loginGeneration makes it differ from activeLoginGeneration
                        // if they were equal, so a later loginResume fails its generation check.
                        AppState.loginGeneration++;
                        Object pkce = AppState.authState.opt("pkce");
                        AppState.authState.remove("pkce");
                        // The pkce record is removed before saving. If saveState throws, the
                        // record is put back in memory before the error is rethrown, so memory
                        // matches what was stored; the generation increment is kept.
                        try {
                            AppState.saveState();
                        } catch (Exception storageError) {
                            if (pkce != null) AppState.authState.put("pkce", pkce);
                            throw storageError;
                        }
                        // Only "authorizing" falls back to "disconnected"; any other state is set
                        // again unchanged, with an empty message.
                        String state = Objects2.areEqual(AppState.state, "authorizing")
                            ? "disconnected"
                            : AppState.state;
                        AppState.setState(state, "");
                        return AppState.snapshot();
                    }
                }

                case "updater.status":
                    return updater.buildStatus();

                case "updater.check": {
                    UpdateManager local = updater;
                    return local.start(new ManagerCallback(3, local));
                }

                case "updater.download": {
                    UpdateManager local = updater;
                    return local.start(new ManagerCallback(2, local));
                }

                case "updater.install": {
                    UpdateManager local = updater;
                    ManifestEnvelope info = local.release;
                    // An install needs a release the updater already holds. Without one, an
                    // "error" state with a message is published and returned instead of throwing.
                    if (info != null) return local.start(new InstallAction(local, info));
                    Map data = Collections.singletonMap(
                        "message",
                        "\u0627\u0628\u062a\u062f\u0627 \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0631\u0627 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u0646\u06cc\u062f"
                    );
                    return local.publishState("error", data);
                }

                case "updater.setAutomatic": {
                    UpdateManager local = updater;
                    Boolean enabled = (Boolean) call.argument("enabled");
                    // A missing flag is stored as false. Only enabling zeroes lastCheckTime and
                    // calls maybeCheck; disabling just stores the flag.
                    if (enabled == null) enabled = false;
                    local.prefs.edit().putBoolean("automatic", enabled).apply();
                    if (enabled) {
                        local.lastCheckTime = 0L;
                        local.maybeCheck();
                    }
                    return local.buildStatus();
                }

                case "updater.cancel": {
                    UpdateManager local = updater;
                    // Same cancel steps as onDestroy but without shutting down the executor, so
                    // the updater stays usable afterwards.
                    local.cancelled.set(true);
                    ProxySession activeCall = local.activeCall;
                    if (activeCall != null) activeCall.cancel();
                    return local.buildStatus();
                }

                case "refreshServers": {
                    AppState appAction = AppState.INSTANCE;
                    String subId = requireString(call, "subscriptionId");
                    String lastServerId = (String) call.argument("lastServerId");
                    Boolean rotate = (Boolean) call.argument("rotate");
                    // rotate defaults to true when absent.
                    if (rotate == null) rotate = true;
                    return XrayConfigUtils.jsonToMap(AppState.loadServers(appAction, subId, lastServerId, null, rotate, null, 20));
                }

                case "test": {
                    AppState appAction = AppState.INSTANCE;
                    // While connected, a health check runs on the live TunnelService for its
                    // current generation, and it is refused while an all-servers test runs.
                    // Otherwise a single server from the given subscription is tested directly.
                    if (Objects2.areEqual(AppState.state, "connected")) {
                        TunnelService live = TunnelService.instance;
                        if (live == null) {
                            Log2.illegalState("\u0627\u062a\u0635\u0627\u0644 \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a.");
                            return null;
                        }
                        if (Objects2.areEqual(AppState.state, "connected")) {
                            if (!AppState.allServersTestRunning.get()) {
                                return live.runHealthCheck(live.generationCounter.get());
                            }
                            Log2.illegalState("\u0628\u0631\u0631\u0633\u06cc \u0647\u0645\u0647\u0654 \u0633\u0631\u0648\u0631\u0647\u0627 \u062f\u0631 \u062d\u0627\u0644 \u0627\u0646\u062c\u0627\u0645 \u0627\u0633\u062a.");
                            return null;
                        }
                        Log2.illegalState("\u0627\u0628\u062a\u062f\u0627 \u0645\u062a\u0635\u0644 \u0634\u0648\u06cc\u062f.");
                        return null;
                    }
                    String subId = requireString(call, "subscriptionId");
                    String serverId = requireString(call, "serverId");
                    if (!AppState.allServersTestRunning.get()) {
                        Object netTimer = NetworkProbe.INSTANCE;
                        // The NetworkProbe generation is read before the server is resolved and is
                        // passed to testServer with it.
                        long start = NetworkProbe.getGeneration();
                        List list = appAction.resolveServers(subId, Lists.listOf(serverId));
                        int size = list.size();
                        // Exactly one server must match: none throws NoSuchElementException, and
                        // more than one fails through requireFailed.
                        if (size == 0) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        if (size == 1) {
                            return AppState.testServer(
                                (JSONObject) list.get(0),
                                start,
                                0
                            );
                        }
                        Log2.requireFailed("List has more than one element.");
                        return null;
                    }
                    Log2.illegalState("\u0628\u0631\u0631\u0633\u06cc \u0647\u0645\u0647\u0654 \u0633\u0631\u0648\u0631\u0647\u0627 \u062f\u0631 \u062d\u0627\u0644 \u0627\u0646\u062c\u0627\u0645 \u0627\u0633\u062a.");
                    return null;
                }

                case "checkConnection": {
                    AppState appAction = AppState.INSTANCE;
                    if (Objects2.areEqual(AppState.state, "connected")) {
                        // Only while connected: the stored subscription and server ids are read
                        // with getString, which throws JSONException if a key is absent. Any other
                        // state returns an empty map.
                        String subId = AppState.connectionSettings.getString("subscriptionId");
                        String serverId = AppState.connectionSettings.getString("serverId");
                        return XrayConfigUtils.jsonToMap(AppState.loadServers(appAction, subId, serverId, "status", false, null, 24));
                    }
                    return MapFactory.EMPTY;
                }

                case "cancelTests":
                    return Collections.singletonMap("cancelled", true);

                case "switchServer": {
                    // A switch needs a live TunnelService, the "connected" state, AppState not
                    // busy, and the native core running. Asking for the server already in use
                    // returns the snapshot without reconnecting.
                    TunnelService live = TunnelService.instance;
                    if (live == null) {
                        Log2.illegalState("Required value was null.");
                        return null;
                    }
                    String serverId = requireString(call, "serverId");
                    AppState appAction = AppState.INSTANCE;
                    if (Objects2.areEqual(AppState.state, "connected") && !AppState.busy && Jservicecore.isRunning()) {
                        String id = serverId;
                        if (id.equals(AppState.connectionSettings.optString("serverId"))) return AppState.snapshot();
                        // The generation is captured before connectWorker, so handleFailure
                        // receives the generation the attempt started with.
                        int generation = live.generationCounter.get();
                        try {
                            live.connectWorker(id, generation);
                        } catch (Exception exception) {
                            // A failure during a restart goes to the service's handleFailure; any
                            // other failure is reported as "switch-preflight". The exception is
                            // rethrown in both cases.
                            if (live.restarting) {
                                live.handleFailure(exception, generation);
                            } else {
                                Diagnostics telemetry = Diagnostics.instance;
                                Diagnostics.reportFailure$default(4, "switch-preflight", exception);
                            }
                            throw exception;
                        }
                        return AppState.snapshot();
                    }
                    Log2.illegalState("Check failed.");
                    return null;
                }

                case "logout": {
                    AppState appAction = AppState.INSTANCE;
                    AppState.ensureReady();
                    synchronized (AppState.lock) {
                        // The generation bump is made under the lock, like loginCancel does, so a
                        // pending loginResume fails.
                        AppState.loginGeneration++;
                    }
                    // The finally block clears the token, auth state and connection settings,
                    // persists them, stops a running tunnel and sets "disconnected", even when the
                    // DELETE request throws. A request error still reaches the caller after this
                    // cleanup, so the snapshot is returned only on success.
                    try {
                        String path = "/session";
                        AppState.requestDefault(appAction, "DELETE", path, 12);
                    } finally {
                        appAction.resetConnection();
                        if (TunnelService.instance != null) {
                            // The service is asked to stop through an explicit intent with action
                            // "disconnect", and only if an instance exists.
                            Intent intent = new Intent(AppState.context(), TunnelService.class);
                            AppState.context().startService(intent.setAction("disconnect"));
                        }
                        AppState.sessionToken = "";
                        AppState.authState = new JSONObject();
                        AppState.connectionSettings = new JSONObject();
                        AppState.saveState();
                        AppState.setState("disconnected", "");
                    }
                    return AppState.snapshot();
                }

                case "loginLink": {
                    AppState appAction = AppState.INSTANCE;
                    String link = requireString(call, "link");
                    AppState.ensureReady();
                    // The server's response to the link and device info is applied as the new
                    // session before the state is set to "disconnected" with a success message.
                    AppState.applySession(
                        appAction.request(
                            "POST",
                            "/auth/subscription",
                            new JSONObject()
                                .put("link", link)
                                .put("device", AppState.deviceInfo()),
                            false
                        ),
                        true
                    );
                    AppState.setState("disconnected", "\u0627\u0634\u062a\u0631\u0627\u06a9 \u0645\u062a\u0635\u0644 \u0634\u062f.");
                    return AppState.snapshot();
                }

                case "loginPassword": {
                    AppState appAction = AppState.INSTANCE;
                    String username = requireString(call, "username");
                    String password = requireString(call, "password");
                    AppState.ensureReady();
                    // Same flow as loginLink, but with username and password credentials posted to
                    // "/auth/password".
                    AppState.applySession(
                        appAction.request(
                            "POST",
                            "/auth/password",
                            new JSONObject()
                                .put("username", username)
                                .put("password", password)
                                .put("device", AppState.deviceInfo()),
                            false
                        ),
                        true
                    );
                    AppState.setState("disconnected", "\u0648\u0631\u0648\u062f \u0627\u0646\u062c\u0627\u0645 \u0634\u062f.");
                    return AppState.snapshot();
                }

                case "saveSettings":
                case "settingsSave": {
                    Object rawSettings = call.arguments;
                    // Arguments that are not a Map are treated as empty settings. Saving is
                    // refused while connecting or connected.
                    Map settingsMap = rawSettings instanceof Map ? (Map) rawSettings : null;
                    if (settingsMap == null) settingsMap = MapFactory.EMPTY;
                    AppState appAction = AppState.INSTANCE;
                    if (Objects2.areEqual(AppState.state, "connecting")
                        || Objects2.areEqual(AppState.state, "connected")) {
                        Log2.illegalState("Check failed.");
                        return null;
                    }
                    return AppState.saveSettings(new JSONObject(settingsMap));
                }

                case "diagnostics": {
                    PackageInfo pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
                    ConnectivityManager conn = getSystemService(ConnectivityManager.class);
                    // Reports transports in priority order: vpn, wifi, cellular, ethernet, then
                    // other. Null capabilities report "none".
                    NetworkCapabilities caps = conn.getNetworkCapabilities(conn.getActiveNetwork());
                    // VPN is checked first, so a VPN over Wi-Fi reports "vpn".
                    String network = caps == null
                        ? "none"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            ? "vpn"
                            : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                ? "wifi"
                                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    ? "cellular"
                                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
                    String version = pkg.versionName;
                    long build = pkg.getLongVersionCode();
                    int api = Build.VERSION.SDK_INT;
                    AppState appAction = AppState.INSTANCE;
                    String stage = AppState.state;
                    // No capabilities count as not validated.
                    boolean validated = caps != null
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    String nativeDiagnostics;
                    // All Diagnostics fields are read inside one block synchronized on
                    // Diagnostics.instance.
                    synchronized (Diagnostics.instance) {
                        LinkedHashMap pendingRequests = Diagnostics.pendingRequests;
                        Collection requestValues = pendingRequests.values();
                        List requests = CollectionUtils.toList(requestValues);
                        int requestTotal = requests.size();
                        // Only the last 8 pending requests are reported.
                        List recentRequests;
                        if (8 >= requestTotal) {
                            recentRequests = CollectionUtils.toList(requests);
                        } else {
                            ArrayList tail = new ArrayList<>(8);
                            if (requests instanceof RandomAccess) {
                                // For example, with 11 pending requests, indexes 3 to 10 are
                                // copied, which is the last 8.
                                for (int index = requestTotal - 8; index < requestTotal; index++) {
                                    tail.add(requests.get(index));
                                }
                            } else {
                                Iterator iterator = requests.listIterator(requestTotal - 8);
                                while (iterator.hasNext()) {
                                    tail.add(iterator.next());
                                }
                            }
                            recentRequests = tail;
                        }
                        // An empty join yields "", which pendingBlock later turns into "pending
                        // none".
                        String pendingLines = CollectionUtils.joinToString(recentRequests, "\n", null, null, new ChainFilter(7), 30);
                        // Ages are in milliseconds from System.nanoTime. A zero start time reports
                        // "unavailable"; a 2,500,000,000 ns difference reports "2500".
                        String phaseAge = Diagnostics.phaseStartNanos == 0L ? "unavailable"
                            : String.valueOf((System.nanoTime() - Diagnostics.phaseStartNanos) / 1000000L);
                        String healthAge = Diagnostics.probeStartNanos == 0L ? "unavailable"
                            : String.valueOf((System.nanoTime() - Diagnostics.probeStartNanos) / 1000000L);
                        Boolean bridgeReady = Diagnostics.bridgeReady;
                        String bridgeLabel;
                        // bridgeReady has three states, true, false and null, and each gets its
                        // own label. The English line later writes null as "unknown".
                        if (Objects2.areEqual(bridgeReady, Boolean.TRUE)) {
                            bridgeLabel = "\u0628\u0644\u0647";
                        } else if (Objects2.areEqual(bridgeReady, Boolean.FALSE)) {
                            bridgeLabel = "\u062e\u06cc\u0631";
                        } else {
                            if (bridgeReady != null) {
                                throw new NoWhenBranchException();
                            }
                            bridgeLabel = "\u0646\u0627\u0645\u0634\u062e\u0635";
                        }
                        // When a phase has no entry in phaseLabels, the raw phase name is shown
                        // instead.
                        String phaseLabel = (String) Diagnostics.phaseLabels.get(Diagnostics.phase);
                        if (phaseLabel == null) {
                            phaseLabel = Diagnostics.phase;
                        }
                        String mode = Diagnostics.tunnelMode;
                        boolean tunEstablished = Diagnostics.tunEnabled;
                        String tunLabel = tunEstablished ? "\u0627\u06cc\u062c\u0627\u062f \u0634\u062f\u0647"
                            : "\u0627\u06cc\u062c\u0627\u062f \u0646\u0634\u062f\u0647";
                        String lastError = Diagnostics.lastError;
                        String lastHealth = Diagnostics.lastRunStatus;
                        String phase = Diagnostics.phase;
                        Object bridgeValue = Diagnostics.bridgeReady;
                        Object bridgeState = bridgeValue == null ? "unknown" : bridgeValue;
                        ArrayDeque events = Diagnostics.logLines;
                        int eventCount = events.size();
                        int requestCount = pendingRequests.size();
                        int errorCount;
                        if (events.isEmpty()) {
                            errorCount = 0;
                        } else {
                            errorCount = 0;
                            for (String event : (ArrayDeque<String>) events) {
                                // Counts retained events containing " level=error " with both
                                // spaces; the overflow check throws rather than letting the count
                                // wrap negative.
                                if (Strings.contains(event, " level=error ", false) && ++errorCount < 0) {
                                    throw new ArithmeticException("Count overflow has happened.");
                                }
                            }
                        }
                        String pendingBlock = pendingLines.length() == 0 ? "pending none\n" : pendingLines + "\n";
                        String eventLines = CollectionUtils.joinToString(Diagnostics.logLines, "\n", null, null, null, 62);
                        // The block is a localized summary followed by a fixed English key=value
                        // section that includes the pending requests and all retained log lines.
                        nativeDiagnostics = "\u062e\u0644\u0627\u0635\u0647\u0654 \u06af\u0632\u0627\u0631\u0634 \u0627\u062a\u0635\u0627\u0644\n\u0645\u0631\u062d\u0644\u0647\u0654 \u0622\u062e\u0631: "
                            + phaseLabel + " | \u062d\u0627\u0644\u062a: " + mode + " | \u0631\u0627\u0628\u0637 VPN: "
                            + tunLabel + " | \u067e\u0644 \u062a\u0648\u0646\u0644 \u0622\u0645\u0627\u062f\u0647: "
                            + bridgeLabel
                            + "\n\u0622\u062e\u0631\u06cc\u0646 \u062e\u0637\u0627\u06cc \u062b\u0628\u062a\u200c\u0634\u062f\u0647: "
                            + lastError
                            + "\n\u0646\u062a\u06cc\u062c\u0647\u0654 \u0622\u062e\u0631\u06cc\u0646 \u0628\u0631\u0631\u0633\u06cc: "
                            + lastHealth
                            + "\n\u0627\u06cc\u0646 \u0648\u0636\u0639\u06cc\u062a\u200c\u0647\u0627 \u0645\u0634\u0627\u0647\u062f\u0647\u0654 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0627\u0646\u062f\u061b \u0645\u0648\u0641\u0642\u06cc\u062a \u062a\u0631\u0627\u0641\u06cc\u06a9 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u06cc \u062f\u06cc\u06af\u0631 \u0631\u0627 \u0627\u062b\u0628\u0627\u062a \u0646\u0645\u06cc\u200c\u06a9\u0646\u0646\u062f.\n\njService native diagnostics v4\nHTTP: request=id operation=fixed label phase=last network step protocol=negotiated protocol; all durations in ms\npending=request still running; queue_ms=wait before command started; elapsed_ms=execution time\nerrors: cause chain types h2_code; http=HTTP status; status=local status; unknown=not observed\nNo raw messages, headers, credentials, account IDs or user destinations\ntunnel phase="
                            + phase + " phase_age_ms=" + phaseAge + " mode=" + mode + " tun=" + tunEstablished + " bridge_ready=" + bridgeState
                            + "\nhealth age_ms=" + healthAge + " " + lastHealth + "\nretained_events=" + eventCount
                            + " active_requests=" + requestCount + " retained_errors=" + errorCount + "\n" + pendingBlock + eventLines;
                    }
                    // Returns a single "text" entry: an app and network header, the block built
                    // above, and then the native core's own diagnostics.
                    return Collections.singletonMap(
                        "text",
                        "jService " + version + " build=" + build
                            + " Android_API=" + api
                            + " state=" + stage
                            + "\nactive_network=" + network
                            + " validated=" + validated
                            + "\n" + nativeDiagnostics
                            + "\n" + Jservicecore.diagnostics()
                    );
                }

                case "exchange":
                    return AppState.INSTANCE.exchange(requireString(call, "uri"));

                case "getApps": {
                    // API 33 and above use the flags-object overload of getInstalledPackages;
                    // older versions pass 0.
                    List packageList = Build.VERSION.SDK_INT >= 33
                        ? getPackageManager().getInstalledPackages(PackageFlags.defaults())
                        : getPackageManager().getInstalledPackages(0);
                    ArrayList summaries = new ArrayList();
                    Iterator iterator = packageList.iterator();
                    while (true) {
                        if (!iterator.hasNext()) break;
                        PackageInfo pkg = (PackageInfo) iterator.next();
                        ApplicationInfo appInfo = pkg.applicationInfo;
                        Map summary = null;
                        // Only other apps that hold the INTERNET permission are listed.
                        if (appInfo != null
                            && !Objects2.areEqual(appInfo.packageName, getPackageName())
                            && getPackageManager().checkPermission(
                                "android.permission.INTERNET",
                                appInfo.packageName
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            String packageName = appInfo.packageName;
                            Pair packagePair = new Pair("packageName", packageName);
                            String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                            Pair namePair = new Pair("name", appName);
                            // An app is marked as a system app when the FLAG_SYSTEM bit is set in
                            // its flags.
                            boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                            // Each summary has four keys: packageName, name, system and
                            // firstInstallTime.
                            summary = MapFactory.mapOf(
                                packagePair,
                                namePair,
                                new Pair("system", isSystem),
                                new Pair("firstInstallTime", pkg.firstInstallTime)
                            );
                        }
                        if (summary != null) summaries.add(summary);
                    }
                    AppComparator comparator = new AppComparator(1);
                    // Zero or one summaries are returned as a copy without sorting; larger lists
                    // are sorted with AppComparator and returned as a fixed-size Arrays.asList
                    // view.
                    if (summaries.size() <= 1) {
                        return CollectionUtils.toList(summaries);
                    }
                    Object[] sorted = summaries.toArray(new Object[0]);
                    if (sorted.length > 1) {
                        Arrays.sort(sorted, comparator);
                    }
                    return Arrays.asList(sorted);
                }

                case "openExternal": {
                    AppState appAction = AppState.INSTANCE;
                    // Telegram is preferred only when preferTelegram is exactly Boolean.TRUE; a
                    // missing or non-boolean value counts as false.
                    AppState.openUrl(
                        requireString(call, "url"),
                        Objects2.areEqual(call.argument("preferTelegram"), Boolean.TRUE)
                    );
                    return null;
                }

                default:
                    // An unknown command name fails with a message.
                    Log2.illegalState("\u0641\u0631\u0645\u0627\u0646 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                    return null;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * A missing or null argument fails through Log2.illegalState. A non-string value throws
     * ClassCastException.
     */
    public static final String requireString(MethodCall call, String key) {
        String value = (String) call.argument(key);
        if (value != null) return value;
        Log2.illegalState("\u0648\u0631\u0648\u062f\u06cc \u0644\u0627\u0632\u0645 \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a.");
        return null;
    }

    /**
     * Answers a reply only if it is still the pending one. The field is cleared and the timeout
     * callback removed before success is sent with {"status": status}, so a second call for the
     * same reply returns early.
     */
    public final void completeReply(ChannelResult reply, String status) {
        if (pendingReply != reply) return;

        pendingReply = null;
        DispatchTask timeout = timeoutTask;
        if (timeout != null) mainHandler.removeCallbacks(timeout);
        timeoutTask = null;
        Map<String, String> data = Collections.singletonMap("status", status);
        reply.success(data);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure removes the cast to T at runtime, so the original throwable is thrown
        // unchanged. The RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
