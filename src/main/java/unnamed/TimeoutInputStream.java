package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Input stream of a probe socket that re-arms the socket read timeout before every read, so no
 * read can outlast the probe deadline (a System.nanoTime() value). A passed deadline throws
 * SocketTimeoutException before reading.
 */
public final class TimeoutInputStream extends InputStream {
    public final Socket socket;
    public final long deadline;
    public final InputStream in;

    public TimeoutInputStream(Socket socket, long deadline, InputStream in) {
        this.socket = socket;
        this.deadline = deadline;
        this.in = in;
    }

    @Override
    public final int read() throws IOException {
        this.socket.setSoTimeout(NetworkProbe.remainingTimeoutMs(this.deadline));
        return this.in.read();
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        this.socket.setSoTimeout(NetworkProbe.remainingTimeoutMs(this.deadline));
        return this.in.read(buffer, offset, length);
    }
}
