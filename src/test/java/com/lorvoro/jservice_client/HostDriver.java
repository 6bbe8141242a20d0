package com.lorvoro.jservice_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.service.quicksettings.Tile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs the app in its host and plays the Dart side and Android from a JSON-lines file
 * (-Dcalls=FILE). A line is a method call {"method","arguments"} or a host action {"host": consent |
 * deepLink | tile | notificationDisconnect | revoke | systemStart | wait | installApp | resume}. Every reply, error and event is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostDriver {
    private AppHost host;
    private String lastOpened;
    private boolean tileAdded;

    @Test
    public void run() throws Exception {
        host = new AppHost();
        // The system's status bar: the user accepts the first request to add the tile; later
        // requests find it added.
        AppHost.statusBar(callback -> {
            int code = tileAdded ? StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
                    : StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED;
            tileAdded = true;
            System.out.println("status bar answers the add-tile request with " + code);
            try {
                callback.onTileRequest(code);
            } catch (android.os.RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            JSONObject step = new JSONObject(line);
            if (step.has("host")) {
                hostAction(step);
            } else {
                JSONObject reply = host.send(step, 120_000);
                System.out.println(reply.has("error") ? "error " + reply.get("error") : "reply " + reply.opt("result"));
            }
            printEvents();
            printStarted();
        }
    }

    private void hostAction(JSONObject step) throws Exception {
        switch (step.getString("host")) {
            case "consent": {
                ShadowActivity activity = shadowOf(host.activity);
                ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
                Intent consent = asked != null ? asked.intent : new Intent();
                activity.receiveResult(consent, step.getBoolean("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                // The system remembers a granted consent.
                if (step.getBoolean("ok")) org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
                break;
            }
            case "deepLink": {
                String uri = step.has("uri") ? step.getString("uri") : followLastOpened();
                System.out.println("deep link " + uri);
                host.deepLink(uri);
                break;
            }
            case "tile": {
                ConnectionTile tile = AppHost.bindTile();
                tile.onStartListening();
                Tile shown = tile.getQsTile();
                System.out.println("tile " + (shown.getState() == Tile.STATE_ACTIVE ? "active" : "inactive") + " subtitle=" + shown.getSubtitle());
                tile.onClick();
                break;
            }
            case "installApp":
                AppHost.installApp(step.getString("packageName"), step.getString("name"), step.optBoolean("internet"),
                        step.optBoolean("system"), step.optLong("firstInstallTime"));
                break;
            case "notificationDisconnect":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lorvoro.jservice_client.VPN_NOTIFICATION_DISCONNECT")
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
                break;
            case "revoke":
                TunnelService.instance.onRevoke();
                break;
            case "systemStart":
                RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), TunnelService.class).setAction(VpnService.SERVICE_INTERFACE));
                break;
            case "wait":
                host.pause(step.getLong("ms"));
                break;
            case "resume":
                host.controller.pause().resume();
                break;
            default:
                throw new IllegalArgumentException("unknown host action " + step);
        }
        host.idle();
    }

    /** The Location the stand-in answers for the last URL the app opened (the browser's part). */
    String followLastOpened() throws Exception {
        Intent opened;
        while ((opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(opened.getAction()) && opened.getData() != null) lastOpened = opened.getDataString();
        }
        if (lastOpened == null) throw new IllegalStateException("the app opened no URL");
        Uri uri = Uri.parse(lastOpened);
        URL url = new URL("https", "127.0.0.1", Panel.shared().port, uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery()));
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Host", uri.getHost());
        try (InputStream ignored = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    /** The activities the app (or the tile) started: links, settings, the app itself. */
    private void printStarted() {
        Intent opened;
        while ((opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started activity " + opened.toUri(0));
            if (Intent.ACTION_VIEW.equals(opened.getAction()) && opened.getData() != null) lastOpened = opened.getDataString();
        }
    }

    private void printEvents() throws Exception {
        for (JSONObject event : host.events()) System.out.println("event " + event);
    }
}
