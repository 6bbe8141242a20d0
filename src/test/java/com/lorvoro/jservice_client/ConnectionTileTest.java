/*
 * Exercises ConnectionTile directly on a reset AppState attached to the application, with state
 * fields set by hand. Each test checks either the tile's look or what a click starts: a disconnect
 * when connected, a connect start of the service when signed in with full settings, and the main
 * activity otherwise.
 */
package com.lorvoro.jservice_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.quicksettings.Tile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import unnamed.AppState;

/** The quick-settings tile as the system binds and clicks it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTileTest {
    private final ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * JUnit builds a new instance per test, so each test starts from reset shared state.
     */
    public ConnectionTileTest() {
        AppHost.resetAppState();
        AppState.INSTANCE.attach(RuntimeEnvironment.getApplication());
    }

    @Test
    public void refreshShowsTheStateAndTheConnectionName() {
        ConnectionTile tileService = AppHost.bindTile();
        // Each case pairs a state with its expected subtitle. connected shows the connection name,
        // connecting shows a fixed localized text, and error has no subtitle and an inactive tile.
        String[][] cases = {{"connected", "de-1 general"}, {"connecting", "\u062f\u0631 \u062d\u0627\u0644 \u0627\u062a\u0635\u0627\u0644\u2026"}, {"error", null}};
        for (String[] c : cases) {
            AppState.state = c[0];
            AppState.connectionName = "de-1 general";
            tileService.onStartListening();
            Tile tile = tileService.getQsTile();
            assertEquals(c[1] == null ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE, tile.getState());
            assertEquals(c[1], tile.getSubtitle());
            // The label stays the same in every state.
            assertEquals("jService", tile.getLabel().toString());
        }
    }

    @Test
    public void clickWhileConnectedDisconnects() {
        AppState.state = "connected";
        AppHost.bindTile().onClick();
        assertEquals("disconnected", AppState.state);
    }

    @Test
    public void clickWhenAuthenticatedAndReadyConnectsWithTheCurrentGeneration() throws Exception {
        ConnectionTile tile = AppHost.bindTile();
        // With a token and complete settings in place, the click starts the service instead of
        // opening the app.
        AppState.sessionToken = "token";
        AppState.saveSettings(new JSONObject().put("mode", "proxy").put("subscriptionId", "sub-alpha").put("serverId", "de-1"));
        tile.onClick();
        Intent started = system.getNextStartedService();
        assertEquals(TunnelService.class.getName(), started.getComponent().getClassName());
        assertEquals("connect", started.getAction());
        // The start intent carries the same generation that AppState reports after the click.
        assertEquals(AppState.INSTANCE.currentGeneration().intValue(), started.getIntExtra("startGeneration", -1));
        assertEquals("connecting", AppState.state);
    }

    @Test
    public void clickWhenNotAuthenticatedOpensTheApp() throws Exception {
        AppHost.bindTile().onClick();
        assertEquals(MainActivity.class.getName(), system.getNextStartedActivity().getComponent().getClassName());
        // Without a token no service is started and the state stays disconnected.
        assertNull(system.getNextStartedService());
        assertEquals("disconnected", AppState.state);
    }
}
