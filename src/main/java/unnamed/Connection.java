package unnamed;

import java.net.Socket;

/** An open connection of one call: its socket, the protocol spoken and the TLS handshake. */
public final class Connection {
    public final Socket socket;
    public final HttpProtocol protocol;
    /** Null for plain http. */
    public final Handshake handshake;

    public Connection(Socket socket, HttpProtocol protocol, Handshake handshake) {
        this.socket = socket;
        this.protocol = protocol;
        this.handshake = handshake;
    }
}
