package com.lorvoro.jservice_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;

import com.android.internal.statusbar.IAddTileResultCallback;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.dart.DartMessenger;

import unnamed.AppState;
import unnamed.Diagnostics;

/** Settings, diagnostics, apps, external links, VPN settings and the quick-settings tile request through the channel. */
@RunWith(RobolectricTestRunner.class)
public class CommandJobsTest {
    private final AppHost host;

    public CommandJobsTest() throws Exception {
        host = new AppHost();
    }

    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void settingsAreMergedPersistedAndReturnedAndNonMapArgumentsCountAsEmpty() throws Exception {
        host.result("saveSettings", new JSONObject().put("mode", "proxy").put("serverId", "de-1"));
        JSONObject saved = (JSONObject) host.result("settingsSave", new JSONObject().put("serverId", "game-1"));
        assertEquals("{\"mode\":\"proxy\",\"serverId\":\"game-1\"}", saved.getJSONObject("settings").toString());
        assertEquals(saved.getJSONObject("settings").toString(), ((JSONObject) host.result("saveSettings", "not a map")).getJSONObject("settings").toString());
        String stored = host.activity.getSharedPreferences("app-state", Context.MODE_PRIVATE).getString("connection-settings", "");
        assertEquals("game-1", new JSONObject(stored).getString("serverId"));
    }

    @Test
    public void settingsAreRefusedWhileConnected() throws Exception {
        AppState.state = "connected";
        JSONObject reply = host.call("saveSettings", new JSONObject().put("mode", "proxy"));
        assertEquals("native_error", reply.getJSONObject("error").getString("code"));
        assertFalse(((JSONObject) host.result("getState", null)).getJSONObject("settings").has("mode"));
    }

    @Test
    public void diagnosticsAnswersWhileTheAppExecutorIsBusy() throws Exception {
        Diagnostics.instance.enterPhase("core-start");
        CountDownLatch busy = new CountDownLatch(1);
        AppState.executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        String text;
        try {
            text = ((JSONObject) host.result("diagnostics", null)).getString("text");
        } finally {
            busy.countDown();
            Diagnostics.instance.enterPhase("idle");
        }
        assertTrue(text, text.startsWith("jService 1.0.0 build=100 Android_API=35 state=disconnected\nactive_network="));
        assertTrue(text, text.contains(": " + Diagnostics.phaseLabels.get("core-start") + " | "));
        assertTrue(text, text.contains("tunnel phase=core-start phase_age_ms="));
        assertTrue(text, text.matches("(?s).*\nretained_events=\\d+ active_requests=\\d+ retained_errors=\\d+\n.*"));
        assertTrue(text, text.endsWith(dev.jservice.jservicecore.Jservicecore.diagnostics()));
    }

    @Test
    public void getAppsListsOtherAppsHoldingInternetSortedByName() throws Exception {
        AppHost.installApp("org.example.zeta", "zeta", true, false, 3000L);
        AppHost.installApp("org.example.offline", "Offline", false, false, 2000L);
        AppHost.installApp("com.android.alpha", "Alpha", true, true, 1000L);
        JSONArray apps = (JSONArray) host.result("getApps", null);
        assertEquals("[{\"packageName\":\"com.android.alpha\",\"name\":\"Alpha\",\"system\":true,\"firstInstallTime\":1000},"
                + "{\"packageName\":\"org.example.zeta\",\"name\":\"zeta\",\"system\":false,\"firstInstallTime\":3000}]", apps.toString());
    }

    @Test
    public void openExternalOpensTheLinkInTelegramWhenPreferred() throws Exception {
        host.result("openExternal", new JSONObject().put("url", "https://t.me/ExampleChannel").put("preferTelegram", true));
        Intent opened = nextActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://t.me/ExampleChannel", opened.getDataString());
        assertEquals("org.telegram.messenger", opened.getPackage());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openVpnSettingsStartsTheSettingsOrReportsUnavailable() throws Exception {
        assertTrue(host.call("openVpnSettings", null).isNull("result"));
        assertEquals("android.settings.VPN_SETTINGS", nextActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("unavailable", host.call("openVpnSettings", null).getJSONObject("error").getString("code"));
    }

    /** Sends a call without waiting for its reply. */
    private AtomicReference<ByteBuffer> dispatch(String method) {
        AtomicReference<ByteBuffer> reply = new AtomicReference<>();
        host.messenger.dispatch("jservice/vpn", ByteBuffer.wrap(("{\"method\":\"" + method + "\"}").getBytes(StandardCharsets.UTF_8)), reply::set);
        host.idle();
        return reply;
    }

    private static String status(AtomicReference<ByteBuffer> reply) throws Exception {
        if (reply.get() == null) return null;
        return new JSONObject(new String(DartMessenger.bytesOf(reply.get()), StandardCharsets.UTF_8)).getJSONObject("result").getString("status");
    }

    @Test
    public void quickSettingsTileRequestAnswersWithTheSystemsStatusOrTimesOut() throws Exception {
        List<IAddTileResultCallback> requests = new ArrayList<>();
        AppHost.statusBar(requests::add);
        String[] statuses = {"notAdded", "alreadyAdded", "added"};
        for (int code = 0; code <= 3; code++) {
            AtomicReference<ByteBuffer> reply = dispatch("addQuickSettingsTile");
            assertNull(status(reply));
            if (code == 0) assertEquals("inProgress", status(dispatch("addQuickSettingsTile")));
            requests.get(code).onTileRequest(code == 3 ? StatusBarManager.TILE_ADD_REQUEST_ERROR_REQUEST_IN_PROGRESS : code);
            host.idle();
            assertEquals(code == 3 ? "unavailable" : statuses[code], status(reply));
        }
        AtomicReference<ByteBuffer> unanswered = dispatch("addQuickSettingsTile");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("timeout", status(unanswered));
        host.activity.finish();
        assertEquals("unavailable", status(dispatch("addQuickSettingsTile")));
    }
}
