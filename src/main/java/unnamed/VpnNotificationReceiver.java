package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvoro.jservice_client.TunnelService;

/**
 * Receives the foreground notification's broadcasts. The disconnect button stops the tunnel as a
 * manual stop; on API 34 and later a dismissed notification is posted again, because a running VPN
 * must keep its notification.
 */
public final class VpnNotificationReceiver extends BroadcastReceiver {
    public final TunnelService service;

    public VpnNotificationReceiver(TunnelService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.lorvoro.jservice_client.VPN_NOTIFICATION_DISCONNECT":
                // An empty reason is stored as "manual".
                this.service.requestDisconnect("", this.service.startId);
                return;
            case "com.lorvoro.jservice_client.VPN_NOTIFICATION_DISMISSED":
                this.service.updateNotification();
                return;
            default:
                return;
        }
    }
}
