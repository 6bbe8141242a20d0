package unnamed;

import android.content.Intent;

import com.lorvoro.jservice_client.MainActivity;
import com.lorvoro.jservice_client.TunnelService;

import org.json.JSONObject;

/**
 * Starts a reserved connection: saves the connect options as the connection settings and starts
 * TunnelService with the reservation's ticket. A ticket that is no longer current (a newer connect
 * or a disconnect since the reservation) does nothing.
 */
public final class ConnectTask implements Runnable {
    public final int ticket;
    public final JSONObject options;
    public final MainActivity activity;

    public ConnectTask(int ticket, JSONObject options, MainActivity activity) {
        this.ticket = ticket;
        this.options = options;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!AppState.isCurrentGeneration(this.ticket)) {
            return;
        }
        try {
            // TunnelService reads mode, subscriptionId, serverId, perAppMode and packages from
            // the saved settings, not from the intent.
            AppState.saveSettings(this.options);
            Intent intent = new Intent(this.activity, TunnelService.class)
                    .setAction("connect")
                    .putExtra("startGeneration", this.ticket);
            // A service started this way must call startForeground promptly, which
            // onStartCommand does first.
            this.activity.startForegroundService(intent);
        } catch (Exception error) {
            Diagnostics.reportFailure$default(4, "service-request", error);
            // The reservation is dropped before the state changes, so no half-started connection
            // stays behind the error.
            AppState.INSTANCE.resetConnection();
            AppState.setState("error", "\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646. \u0627\u06af\u0631 \u062a\u06a9\u0631\u0627\u0631 \u0634\u062f\u060c \u06af\u0632\u0627\u0631\u0634 \u062e\u0637\u0627 \u0631\u0627 \u0628\u0631\u0627\u06cc \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0628\u0641\u0631\u0633\u062a.");
        }
    }
}
