package unnamed;

import com.lorvoro.jservice_client.TunnelService;

import java.net.Socket;

/**
 * Kind 1 protects the TCP probe's socket. In "allow" per-app mode the app itself is not excluded
 * from the tunnel, so an unprotected probe would measure the tunnel instead of the endpoint.
 */
public final class ProbeCallback implements Function1 {
    public final int kind;
    public final TunnelService service;

    public ProbeCallback(int kind, TunnelService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke(Object socket) {
        // The result is Boolean; false means the socket could not be protected.
        return this.service.protect((Socket) socket);
    }
}
