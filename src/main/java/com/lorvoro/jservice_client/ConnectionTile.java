/*
 * Drives a quick-settings tile that mirrors and toggles the connection held in the shared
 * AppState. Refreshing maps "connecting" and "connected" to an active tile with a subtitle. A
 * click either tears down an active connection, starts TunnelService with the current generation,
 * or opens MainActivity. AppState.attach runs before AppState fields are read, both when
 * refreshing and when clicking.
 */
package com.lorvoro.jservice_client;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.lorvoro.app.R;

import java.util.Map;

import unnamed.AppState;
import unnamed.Lists;
import unnamed.Objects2;
import unnamed.ProxySession;

/**
 * One-tap connect/disconnect from the status-bar quick settings. Connects
 * with the saved configuration when the user is authenticated and either
 * proxy mode is selected or VPN consent is already granted; otherwise it
 * simply opens the app so the normal flow handles it.
 */
public final class ConnectionTile extends TileService {

    public final void refreshTile() {
        AppState.INSTANCE.attach(this);
        String status = AppState.state;
        Tile tile = getQsTile();
        // getQsTile can return null when the tile is not bound, so nothing is updated then.
        if (tile == null) {
            return;
        }
        tile.setLabel(getString(R.string.app_name));
        // Shows the fixed connecting text while connecting and the connection name once connected;
        // any other status, including null, clears the subtitle.
        tile.setSubtitle(Objects2.areEqual(status, "connecting") ? "در حال اتصال…"
                : Objects2.areEqual(status, "connected") ? AppState.connectionName : null);
        tile.setState(Lists.listOf(new String[]{"connected", "connecting"}).contains(status)
                ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        refreshTile();
    }

    @Override
    public final void onTileAdded() {
        super.onTileAdded();
        refreshTile();
    }

    @Override
    public final void onClick() {
        super.onClick();
        AppState state = AppState.INSTANCE;
        state.attach(this);
        Map<String, Object> values = AppState.snapshot();
        Object settingsRaw = values.get("settings");
        Map<String, Object> settings = (Map<String, Object>) settingsRaw;
        // A click while still connecting counts as a disconnect, cancelling the attempt in
        // progress.
        boolean active = Objects2.areEqual(AppState.state, "connected")
                || Objects2.areEqual(AppState.state, "connecting");
        if (active) {
            state.resetConnection();
            AppState.stopServerTests();
            ProxySession session = AppState.session;
            if (session != null) {
                session.cancel();
            }
            // With no running service instance, the state is set to disconnected here so the tile
            // does not stay active.
            if (TunnelService.instance != null) {
                startService(new Intent(this, TunnelService.class).setAction("disconnect"));
            } else {
                AppState.setState("disconnected", "");
            }
            return;
        }

        Object serverIdRaw = settings.get("serverId");
        String serverId = serverIdRaw instanceof String ? (String) serverIdRaw : null;
        Object subscriptionIdRaw = settings.get("subscriptionId");
        String subscriptionId = subscriptionIdRaw instanceof String ? (String) subscriptionIdRaw : null;
        // VpnService.prepare returns null only when VPN consent is already granted, so proxy mode
        // skips that requirement; null ids count as empty.
        boolean ready = Objects2.areEqual(values.get("authenticated"), Boolean.TRUE)
                && (serverId == null ? "" : serverId).length() > 0
                && (subscriptionId == null ? "" : subscriptionId).length() > 0
                && (Objects2.areEqual(settings.get("mode"), "proxy") || VpnService.prepare(this) == null);
        Integer generation = ready ? state.currentGeneration() : null;
        if (generation != null) {
            AppState.stopServerTests();
            AppState.setState("connecting", "");
            Intent intent = new Intent(this, TunnelService.class)
                    .setAction("connect")
                    .putExtra("startGeneration", generation.intValue());
            // A foreground start lets the tile launch the service while the app is in the
            // background.
            startForegroundService(intent);
            return;
        }

        // Nothing authorized yet — hand off to the normal flow.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 34 startActivityAndCollapse takes a PendingIntent; older releases use the
        // Intent overload.
        if (Build.VERSION.SDK_INT >= 34) {
            PendingIntent pending = PendingIntent.getActivity(
                    this, 2, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            startActivityAndCollapse(pending);
        } else {
            startActivityAndCollapse(open);
        }
    }
}
