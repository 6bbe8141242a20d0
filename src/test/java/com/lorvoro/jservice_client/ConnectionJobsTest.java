package com.lorvoro.jservice_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import hev.htproxy.TProxyService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.AppState;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    AppHost host;

    @After
    public void stop() throws Exception {
        if (host != null) host.stopServices();
    }

    static AppHost login() throws Exception {
        AppHost host = new AppHost();
        host.result("loginPassword", new JSONObject().put("username", "alice").put("password", "alice-pass-1"));
        return host;
    }

    /** Logs in, connects once and disconnects, leaving the fetched policy cached. */
    static AppHost loginWithCachedPolicy() throws Exception {
        AppHost host = login();
        connect(host, "de-1", "proxy");
        await(host, "connected");
        host.result("disconnect", null);
        await(host, "disconnected");
        return host;
    }

    static JSONObject settings(String subscription, String server, String mode) throws Exception {
        return new JSONObject().put("subscriptionId", subscription).put("serverId", server).put("mode", mode);
    }

    /** Saves the settings and connects; the call answers "connecting" at once. */
    static void connect(AppHost host, String server, String mode) throws Exception {
        host.result("saveSettings", settings("sub-alpha", server, mode));
        assertEquals("connecting", ((JSONObject) host.result("connect", new JSONObject().put("mode", mode))).getString("state"));
    }

    /** Waits for the state; for an end state also until the service that stopped itself is gone. */
    static void await(AppHost host, String state) throws Exception {
        assertTrue(state + " not reached: " + AppState.state + " " + AppState.errorMessage, host.idleUntil(
                () -> state.equals(AppState.state) && (state.equals("connected") || host.tunnel == null), 15_000));
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The policy failure code handleFailure logged. */
    static boolean loggedPolicyCode(String code) {
        return ShadowLog.getLogsForTag("NimbusVpn").stream().anyMatch(item -> item.msg.contains("code=" + code + " "));
    }

    @Test
    public void connectsInProxyModeAndDisconnectKeepsTheManualReason() throws Exception {
        host = login();
        connect(host, "de-1", "proxy");
        await(host, "connected");
        JSONObject state = (JSONObject) host.result("getState", null);
        assertEquals(10808, state.getJSONObject("proxyInfo").getInt("proxyPort"));
        assertEquals("Germany 1", state.getString("connectionName"));
        assertTrue(host.awaitEvent(e -> e.optString("state").equals("connected"), 5_000));
        assertEquals(1, prefs("app-state").getLong("connection-policy-version", 0));
        host.result("disconnect", null);
        await(host, "disconnected");
        assertEquals("manual", prefs("vpn-lifecycle").getString("reason", null));
    }

    @Test
    public void connectsInVpnModeAfterConsentAndTheNotificationDisconnects() throws Exception {
        host = login();
        connect(host, "de-1", "vpn");
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(41, asked.requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        await(host, "connected");
        assertNotNull(TunnelService.instance.tunInterface);
        assertTrue(TProxyService.TProxyIsRunning());
        File yaml = new File(host.activity.getFilesDir(), "tunnel.yaml");
        assertTrue(Files.readString(yaml.toPath()).contains("port: 10808"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lorvoro.jservice_client.VPN_NOTIFICATION_DISCONNECT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        await(host, "disconnected");
        assertFalse(TProxyService.TProxyIsRunning());
        assertFalse(yaml.exists());
    }

    @Test
    public void pendingConsentSurvivesRecreationAndACancelDisconnects() throws Exception {
        host = login();
        connect(host, "de-1", "vpn");
        MainActivity recreated = host.controller.recreate().get();
        assertNotNull(recreated.pendingVpnConsent);
        assertEquals("connecting", AppState.state);
        recreated.onActivityResult(41, Activity.RESULT_CANCELED, null);
        assertEquals("disconnected", AppState.state);
        assertTrue(AppState.errorMessage.startsWith("\u062f\u0631\u062e\u0648\u0627\u0633\u062a VPN"));
    }

    @Test
    public void switchesServerOnlyWhileConnectedAndTheTileDisconnects() throws Exception {
        host = login();
        host.result("saveSettings", settings("sub-alpha", "de-1", "proxy"));
        assertTrue(host.call("switchServer", new JSONObject().put("serverId", "game-1")).has("error"));
        assertEquals(0, ((JSONObject) host.result("checkConnection", null)).length());
        connect(host, "de-1", "proxy");
        await(host, "connected");
        assertTrue(((JSONObject) host.result("checkConnection", null)).getBoolean("selected_server_available"));
        host.events();
        JSONObject same = (JSONObject) host.result("switchServer", new JSONObject().put("serverId", "de-1"));
        assertEquals("Germany 1", same.getString("connectionName"));
        assertTrue(host.events().stream().noneMatch(e -> e.optString("type").equals("state")));
        JSONObject switched = (JSONObject) host.result("switchServer", new JSONObject().put("serverId", "game-1"));
        assertEquals("Gaming 1", switched.getString("connectionName"));
        assertEquals("game-1", switched.getJSONObject("settings").getString("serverId"));
        assertTrue(host.events().stream().anyMatch(e -> e.optString("type").equals("selectionChanged")));
        org.robolectric.Robolectric.buildService(ConnectionTile.class).create().get().onClick();
        await(host, "disconnected");
    }

    @Test
    public void testsServersAndTheActiveTunnel() throws Exception {
        host = login();
        JSONObject servers = (JSONObject) host.result("refreshServers", new JSONObject().put("subscriptionId", "sub-alpha"));
        assertEquals(3, servers.getJSONArray("connections").length());
        JSONObject one = (JSONObject) host.result("test", new JSONObject().put("subscriptionId", "sub-alpha").put("serverId", "ir-1"));
        assertEquals("ir-1", one.getString("serverId"));
        assertTrue(one.get("tcpMs") instanceof Number);
        JSONObject all = (JSONObject) host.result("testAll", new JSONObject().put("subscriptionId", "sub-alpha")
                .put("serverIds", new JSONArray().put("de-1").put("game-1")));
        assertEquals(2, all.getJSONArray("results").length());
        AppState.allServersTestRunning.set(true);
        assertTrue(host.call("test", new JSONObject().put("subscriptionId", "sub-alpha").put("serverId", "ir-1")).has("error"));
        assertTrue(((JSONObject) host.result("cancelTests", null)).getBoolean("cancelled"));
        assertFalse(AppState.allServersTestRunning.get());
        connect(host, "de-1", "proxy");
        await(host, "connected");
        assertEquals("Germany 1", ((JSONObject) host.result("test", null)).getString("connectionName"));
    }

    @Test
    public void policyRegressionAndSameVersionChangeAreRefused() throws Exception {
        host = loginWithCachedPolicy();
        SharedPreferences prefs = prefs("app-state");
        prefs.edit().putLong("connection-policy-version", 2).commit();
        connect(host, "de-1", "proxy");
        await(host, "error");
        assertTrue(loggedPolicyCode("policy-version-regressed"));
        String changed = prefs.getString("connection-policy", "").replace("UseIPv4", "UseIP");
        prefs.edit().putLong("connection-policy-version", 1).putString("connection-policy", changed).commit();
        connect(host, "de-1", "proxy");
        await(host, "error");
        assertTrue(loggedPolicyCode("settings-changed-without-version"));
    }

    @Test
    public void aCachedPolicyMustBeFreshAndTheBuildAtLeastTheMinimum() throws Exception {
        host = loginWithCachedPolicy();
        Panel panel = Panel.withSeed("src/test/resources/panel-no-policy.json");
        try {
            host.result("loginPassword", new JSONObject().put("username", "alice").put("password", "alice-pass-1"));
            connect(host, "de-1", "proxy");
            await(host, "error");
            // The version-policy text: the build is below the bootstrap's minimum_build.
            assertTrue(AppState.errorMessage.startsWith("\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0646\u0633\u062e\u0647\u0654"));
            SharedPreferences prefs = prefs("app-state");
            String cached = prefs.getString("connection-policy", "");
            prefs.edit().putString("connection-policy", new JSONObject(cached).put("received_at", 1).toString()).commit();
            connect(host, "de-1", "proxy");
            await(host, "error");
            assertTrue(loggedPolicyCode("policy-expired"));
        } finally {
            panel.stop();
        }
    }

    @Test
    public void anUnavailableServerDisconnectsWithTheServersReasonAndSuggestion() throws Exception {
        host = login();
        connect(host, "gone-1", "proxy");
        await(host, "disconnected");
        assertEquals("server-removed", AppState.pendingReason);
        assertEquals("de-1", AppState.suggestedServerId);
        host.result("saveSettings", settings("sub-beta", "de-1", "proxy"));
        assertEquals("connecting", ((JSONObject) host.result("connect", new JSONObject().put("mode", "proxy"))).getString("state"));
        await(host, "disconnected");
        assertEquals("subscription-inactive", AppState.pendingReason);
        assertNull(AppState.suggestedServerId);
    }
}
