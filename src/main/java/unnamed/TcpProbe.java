package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The health check's TCP probe: protects the socket, connects it to the server's endpoint and
 * records how long each step took. startNanos is taken just before the socket was opened, and
 * the whole probe shares the 5000 ms that runWithSocket allows it.
 */
public final class TcpProbe implements SocketTask {
    public final long startNanos;
    public final Function1 protect;
    public final Pair endpoint;
    public final Function1 record;

    public TcpProbe(long startNanos, Function1 protect, Pair endpoint, Function1 record) {
        this.startNanos = startNanos;
        this.protect = protect;
        this.endpoint = endpoint;
        this.record = record;
    }

    @Override
    public final Object invoke(Object socket) throws IOException {
        Socket probeSocket = (Socket) socket;
        long socketReady = System.nanoTime();
        long socketMs = (socketReady - this.startNanos) / 1000000L;
        // An unprotected socket would be routed into the tunnel and measure the wrong path.
        if (!Boolean.TRUE.equals(this.protect.invoke(probeSocket))) {
            throw new IOException("Probe socket protection failed");
        }
        long protectDone = System.nanoTime();
        long protectMs = (protectDone - socketReady) / 1000000L;
        // The endpoint is the server's VLESS host and port.
        String host = (String) this.endpoint.first;
        int port = ((Number) this.endpoint.second).intValue();
        long deadline = this.startNanos + 5000000000L;
        probeSocket.connect(new InetSocketAddress(host, port), NetworkProbe.remainingTimeoutMs(deadline));
        long connected = System.nanoTime();
        long connectMs = (connected - protectDone) / 1000000L;
        this.record.invoke(new TcpTiming(socketMs, protectMs, connectMs));
        return Long.valueOf((connected - this.startNanos) / 1000000L);
    }
}
