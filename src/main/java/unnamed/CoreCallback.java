package unnamed;

import com.lorvoro.jservice_client.TunnelService;

import dev.jservice.jservicecore.Protector;

/**
 * Handed to the core at start. Kind 9 protects each outbound socket the core opens, so its own
 * traffic leaves through the physical network instead of looping back into the tunnel.
 */
public final class CoreCallback implements Protector {
    public final int kind;
    public final TunnelService service;

    public CoreCallback(int kind, TunnelService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final boolean protect(long fd) {
        // The core passes the descriptor as a Go int; it always fits the platform's int.
        return this.service.protect((int) fd);
    }
}
