package unnamed;

import com.lorvoro.jservice_client.TunnelService;

/**
 * The part of a disconnect that runs on the scheduler thread, after any in-flight connect or
 * health work. The state is published only if no newer start has taken over since the request.
 */
public final class DisconnectTask implements Runnable {
    public final int generation;
    public final TunnelService service;
    public final String reason;
    public final int startId;

    public DisconnectTask(int generation, TunnelService service, String reason, int startId) {
        this.generation = generation;
        this.service = service;
        this.reason = reason;
        this.startId = startId;
    }

    @Override
    public final void run() {
        TunnelService svc = this.service;
        DisconnectTask.stopWork(svc);
        if (this.generation != svc.generationCounter.get()) {
            return;
        }
        // Only these reasons are shown to the user as a pending reason.
        AppState.pendingReason = Lists.listOf("subscription-inactive", "server-removed", "session-invalid", "access-denied")
                .contains(this.reason) ? this.reason : "";
        AppState.setState("disconnected", Lists.reasonMessage(this.reason));
        // Under always-on the service stays up to show the disconnected state; otherwise it stops.
        if (svc.isAlwaysOnEnabled()) {
            svc.updateNotification();
        } else {
            svc.finishService(this.startId);
        }
    }

    /**
     * Cancels the service's jobs and stops the tunnel. stopTunnel has already reported each failed
     * step (bridge-stop, tun-close, core-stop) and has run all of them, so its failure is not
     * reported again.
     */
    static void stopWork(TunnelService svc) {
        svc.cancelJobs();
        try {
            svc.stopTunnel();
        } catch (Exception ignored) {
        }
    }
}
