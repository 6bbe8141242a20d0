package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import com.lorvoro.jservice_client.TunnelService;

/**
 * Tracks the physical networks under a running tunnel. The service seeds its set with the
 * networks present at registration, so the callbacks the platform replays for those networks are
 * not counted as changes. Callbacks of an older generation are ignored.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int generation;
    public final TunnelService service;

    public NetworkWatcher(int generation, TunnelService service) {
        this.generation = generation;
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        if (this.generation != this.service.generationCounter.get()) {
            return;
        }
        boolean added;
        synchronized (this.service.networks) {
            added = this.service.networks.add(network);
        }
        if (added) {
            this.service.logEvent("network-available");
            Diagnostics.reportFailure$default(6, "network-change", null);
        }
    }

    @Override
    public final void onLost(Network network) {
        if (this.generation != this.service.generationCounter.get()) {
            return;
        }
        boolean removed;
        synchronized (this.service.networks) {
            removed = this.service.networks.remove(network);
        }
        if (removed) {
            this.service.logEvent("network-lost");
            Diagnostics.reportFailure$default(6, "network-change", null);
        }
    }
}
