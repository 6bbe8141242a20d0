package unnamed;

import com.lorvoro.jservice_client.TunnelService;

/**
 * Cleanup after the platform revoked the VPN (another VPN took over or the user removed consent).
 * It runs on the scheduler thread after any in-flight work, and publishes and stops only if no
 * newer start has taken over since.
 */
public final class RevokeTask implements Runnable {
    public final int generation;
    public final TunnelService service;
    public final int startId;

    public RevokeTask(int generation, TunnelService service, int startId) {
        this.generation = generation;
        this.service = service;
        this.startId = startId;
    }

    @Override
    public final void run() {
        TunnelService svc = this.service;
        DisconnectTask.stopWork(svc);
        if (this.generation != svc.generationCounter.get()) {
            return;
        }
        AppState.setState("disconnected", "");
        svc.finishService(this.startId);
    }
}
