package unnamed;

import com.lorvoro.jservice_client.TunnelService;

import dev.jservice.jservicecore.Jservicecore;

import java.util.concurrent.CancellationException;

/**
 * Work TunnelService runs on its scheduler for one generation. Kind 0 is a scheduled retry and
 * kind 1 a fresh start; both run a full connect and hand any failure to handleFailure. Kind 2 is
 * the periodic health check of a connected tunnel.
 */
public final class ServiceTask implements Runnable {
    public final int generation;
    public final TunnelService service;
    public final int kind;

    public ServiceTask(int generation, TunnelService service, int kind) {
        this.generation = generation;
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        TunnelService svc = this.service;
        if (this.kind != 2) {
            try {
                svc.connectWorker(null, this.generation);
            } catch (Exception error) {
                svc.handleFailure(error, this.generation);
            }
            return;
        }
        // A superseded or stopping run leaves the tunnel to whoever owns it now.
        if (this.generation != svc.generationCounter.get() || svc.stopping) {
            return;
        }
        if (!Jservicecore.isRunning()) {
            // The core exited on its own while the tunnel was up.
            svc.setPhase("core-unexpected-stop");
            svc.handleFailure(new IllegalStateException("Core stopped unexpectedly"), this.generation);
            return;
        }
        try {
            // Probe failures are reported inside runHealthCheck and only mark the result partial.
            svc.runHealthCheck(this.generation);
        } catch (CancellationException ignored) {
            // A newer generation or a stopped test run took over; nothing to report.
        }
    }
}
