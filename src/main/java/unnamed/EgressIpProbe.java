package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The egress check run by NetworkProbe.checkConnection: through the local SOCKS inbound to host
 * over TLS, one HTTP/1.0 GET of path expecting 200, and the plain-text body must be a public IPv4
 * address, which is returned. The whole exchange shares the 5000 ms runWithSocket allows it.
 */
public final class EgressIpProbe implements SocketTask {
    private static final int maxBodyBytes = 64;

    public final int port;
    public final Pair config;
    public final String host;
    public final SSLSocketFactory sslFactory;
    public final String path;

    public EgressIpProbe(int port, Pair config, String host, SSLSocketFactory sslFactory, String path) {
        this.port = port;
        this.config = config;
        this.host = host;
        this.sslFactory = sslFactory;
        this.path = path;
    }

    @Override
    public final Object invoke(Object socket) throws IOException {
        long deadline = System.nanoTime() + 5000000000L;
        SSLSocket sslSocket = NetworkProbe.connectThroughSocks((Socket) socket, this.port, this.config, this.host, deadline, this.sslFactory);
        NetworkProbe.probeHttp(sslSocket, this.host, this.path, 200, false, deadline);
        // The request asked for Connection: close, so the body ends where the stream does. An
        // address body is a few bytes; anything longer is not one.
        InputStream input = sslSocket.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[maxBodyBytes + 1];
        while (true) {
            sslSocket.setSoTimeout(NetworkProbe.remainingTimeoutMs(deadline));
            int count = input.read(buffer, 0, buffer.length);
            if (count < 0) {
                break;
            }
            body.write(buffer, 0, count);
            if (body.size() > maxBodyBytes) {
                Log2.illegalState("Check failed.");
                return null;
            }
        }
        return NetworkProbe.validatePublicIp(new String(body.toByteArray(), Encodings.ASCII));
    }
}
