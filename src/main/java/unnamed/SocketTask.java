package unnamed;

import java.io.IOException;

/**
 * Work that NetworkProbe.runWithSocket runs on a fresh, tracked socket. The socket is passed as
 * an Object (a java.net.Socket) and closed by runWithSocket afterwards.
 */
public interface SocketTask {
    Object invoke(Object socket) throws IOException;
}
