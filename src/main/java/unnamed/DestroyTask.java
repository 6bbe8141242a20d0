package unnamed;

import com.lorvoro.jservice_client.TunnelService;

/**
 * The cleanup of TunnelService.onDestroy, moved to the scheduler thread so it runs after any
 * in-flight work instead of on the main thread. Kind 0 is the only kind.
 */
public final class DestroyTask implements Runnable {
    public final int kind;
    public final TunnelService service;

    public DestroyTask(int kind, TunnelService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        TunnelService svc = this.service;
        DisconnectTask.stopWork(svc);
        // With the service gone nothing else reports the end of a running or starting
        // connection; other states (disconnected, error, authorizing) are left as they are.
        if (Objects2.areEqual(AppState.state, "connecting") || Objects2.areEqual(AppState.state, "connected")) {
            AppState.setState("disconnected", "");
        }
    }
}
