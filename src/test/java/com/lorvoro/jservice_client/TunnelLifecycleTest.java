/*
 * Robolectric tests of the tunnel service's lifecycle, built on the helpers imported from
 * ConnectionJobsTest. A signed-in host connects to a server, and the assertions read the shared
 * AppState fields, the service's foreground notification and the "vpn-lifecycle" preferences. Each
 * test keeps its host in a field so the teardown can stop its services. The teardown also calls
 * Panel.shared().use(), which, as the second test shows, lets connections reach the panel again
 * after the address property was pointed elsewhere.
 */
package com.lorvoro.jservice_client;

import static com.lorvoro.jservice_client.ConnectionJobsTest.await;
import static com.lorvoro.jservice_client.ConnectionJobsTest.connect;
import static com.lorvoro.jservice_client.ConnectionJobsTest.login;
import static com.lorvoro.jservice_client.ConnectionJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppState;

@RunWith(RobolectricTestRunner.class)
public class TunnelLifecycleTest {
    /**
     * Set by each test so stop() can shut its services down; it stays null when a test fails
     * before creating one.
     */
    AppHost host;

    @After
    public void stop() throws Exception {
        Panel.shared().use();
        if (host != null) host.stopServices();
    }

    /**
     * Reads the text extra of the last notification the service posted with startForeground.
     */
    static String notificationText(TunnelService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void healthRunsEveryTwoSecondsTheNotificationFollowsAndARevokeDisconnects() throws Exception {
        // login() gives a signed-in host; connect asks for server "de-1" in "proxy" mode, and
        // await waits for the named state.
        host = login();
        connect(host, "de-1", "proxy");
        await(host, "connected");
        // Captured while connected so the same object can be revoked below.
        TunnelService service = TunnelService.instance;
        // Polled for up to 5 s rather than checked once, since the notification text is updated
        // after the state change.
        assertTrue(host.idleUntil(() -> notificationText(service).equals("\u0645\u062a\u0635\u0644 \u00b7 Germany 1"), 5_000));
        Object checkedAt = AppState.healthDetails.get("checkedAt");
        // The health timestamp must change within 5 s; with a check every two seconds, at least
        // one more check falls in that window.
        assertTrue(host.idleUntil(() -> !checkedAt.equals(AppState.healthDetails.get("checkedAt")), 5_000));
        // onRevoke is the platform callback for losing VPN rights; it must end in "disconnected"
        // and clear instance.
        service.onRevoke();
        await(host, "disconnected");
        assertNull(TunnelService.instance);
    }

    @Test
    public void aNetworkFailureIsRetriedOnTheTableAndEndsInErrorAfterThree() throws Exception {
        host = login();
        // Port 1 on loopback refuses connections, so every panel request fails with a network
        // error and the retry path runs.
        System.setProperty("jservice.panel.address", "127.0.0.1:1");
        connect(host, "de-1", "proxy");
        // "… retry 1 of 3 in 2 seconds."
        assertTrue(host.idleUntil(() -> AppState.errorMessage.endsWith(" 1 \u0627\u0632 \u06f3 \u062a\u0627 2 \u062b\u0627\u0646\u06cc\u0647\u0654 \u062f\u06cc\u06af\u0631."), 10_000));
        // While retries remain, the state stays "connecting" rather than "error".
        assertEquals("connecting", AppState.state);
        TunnelService service = TunnelService.instance;
        // Pointing the app back at the panel lets a pending retry succeed without a new connect.
        Panel.shared().use();
        await(host, "connected");
        // Waiting for healthJob means handleFailure below runs against a fully connected service.
        assertTrue(host.idleUntil(() -> service.healthJob != null, 5_000));
        // At 3 the service is at its retry limit, so this failure ends in error instead of
        // scheduling a fourth try.
        service.retryCount = 3;
        // The current generation value is passed so the failure is matched to the live connection
        // attempt.
        service.handleFailure(new IOException("network down"), service.generationCounter.get());
        assertEquals("error", AppState.state);
        // "… three retries failed; …"
        assertTrue(AppState.errorMessage.contains("\u0633\u0647 \u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f"));
        // The reason is persisted, where a later start can read it.
        assertEquals("failure", prefs("vpn-lifecycle").getString("reason", null));
    }

    @Test
    public void anOldConnectIntentIsIgnoredAndASystemStartHonoursTheBlockedReason() throws Exception {
        host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        // A generation of -1 matches no connect the app issued, so this intent must be dropped
        // without creating a tunnel.
        app.startService(new Intent(app, TunnelService.class).setAction("connect").putExtra("startGeneration", -1));
        host.idle();
        assertNull(host.tunnel);
        assertEquals("disconnected", AppState.state);
        assertFalse(prefs("vpn-lifecycle").contains("blocked"));
        // commit() writes synchronously, so the flag is stored before the next start reads it.
        prefs("vpn-lifecycle").edit().putBoolean("blocked", true).putString("reason", "server-removed").commit();
        // "android.net.VpnService" is the platform's VpnService interface action, used when the
        // system starts the service itself.
        app.startService(new Intent(app, TunnelService.class).setAction("android.net.VpnService"));
        host.idle();
        assertEquals("disconnected", AppState.state);
        // A blocked start stays disconnected and surfaces the stored reason; the tunnel exists but
        // its generation counter is 0, so no connect was begun.
        assertEquals("server-removed", AppState.pendingReason);
        assertEquals(0, host.tunnel.get().generationCounter.get());
    }
}
