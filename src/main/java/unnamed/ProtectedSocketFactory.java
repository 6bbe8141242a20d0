/*
 * Makes sockets that are handed to TunnelService.protect whenever a tunnel instance exists and is
 * not in proxy mode; if protection is refused, creation fails. Every creation path goes through
 * createProtectedSocket, which binds the socket before protecting it. The connecting overloads
 * then connect with a 15000 ms timeout and close the socket if the connect throws an IOException.
 */
package unnamed;

import com.lorvoro.jservice_client.TunnelService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/** Creates sockets protected from the VPN tunnel while it runs; connects time out after 15 seconds. */
public final class ProtectedSocketFactory extends SocketFactory {
    /**
     * The socket is bound first and then protected. Any exception closes the socket, attaches a
     * close error as suppressed, and rethrows the original.
     */
    public static Socket createProtectedSocket(InetSocketAddress localAddress) throws IOException {
        Socket socket = new Socket();
        try {
            socket.bind(localAddress);
            TunnelService tunnelService = TunnelService.instance;
            // With no instance, or when proxyMode is set, protect is skipped and the socket is
            // returned unprotected.
            if (tunnelService != null && !tunnelService.proxyMode && !tunnelService.protect(socket)) {
                throw new IOException("Management socket protection failed");
            }
            return socket;
        } catch (Exception throwable) {
            try {
                socket.close();
            } catch (IOException closeError) {
                Throwables.addSuppressed(throwable, closeError);
            }
            throw throwable;
        }
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        host.getClass();
        localHost.getClass();
        // A localPort of 0 lets the system choose a free port on the given local address.
        Socket socket = createProtectedSocket(new InetSocketAddress(localHost, localPort));
        try {
            socket.connect(new InetSocketAddress(host, port), 15000);
        } catch (IOException e) {
            // A refused or timed-out connect still closes the socket it made.
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        host.getClass();
        // The no-argument overload binds to the wildcard address and an ephemeral port before the
        // connect.
        Socket socket = createSocket();
        try {
            socket.connect(new InetSocketAddress(host, port), 15000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        host.getClass();
        Socket socket = createSocket();
        try {
            socket.connect(new InetSocketAddress(host, port), 15000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Port 0 on the wildcard address leaves both the interface and the port to the system.
        return createProtectedSocket(new InetSocketAddress(0));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        address.getClass();
        localAddress.getClass();
        Socket socket = createProtectedSocket(new InetSocketAddress(localAddress, localPort));
        try {
            socket.connect(new InetSocketAddress(address, port), 15000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
