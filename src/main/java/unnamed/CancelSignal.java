package unnamed;

import com.lorvoro.jservice_client.TunnelService;

/**
 * Cancel check of one health run. The run is cancelled once the service has moved to another
 * generation (disconnect, revoke, destroy or a new start) or the probe generation has moved on
 * (stopServerTests), so a superseded run stops at its next check.
 */
public final class CancelSignal implements CancelCheck {
    public final int generation;
    public final TunnelService service;
    public final long probeGeneration;

    public CancelSignal(int generation, TunnelService service, long probeGeneration) {
        this.generation = generation;
        this.service = service;
        this.probeGeneration = probeGeneration;
    }

    @Override
    public final Object compute() {
        // Both values were captured when the run started; either one changing cancels it.
        return this.service.generationCounter.get() != this.generation || NetworkProbe.getGeneration() != this.probeGeneration;
    }
}
