package unnamed;

import java.io.IOException;

/**
 * One HTTP/2 stream as its source side sees it. The object is also the monitor that guards the
 * stream's buffers, flags and counters: readers wait on it and close() wakes them.
 */
public final class Stream {
    public final int id;
    public final StreamConnection connection;
    public final Timeout readTimeout = new Timeout();

    // 0 means the peer has not reset the stream.
    public int errorCode;
    // A local failure to deliver instead of a StreamResetException, when set.
    public IOException errorException;

    // Bytes handed to readers, and the part of them already returned to the peer's window.
    public long readBytesTotal;
    public long readBytesAcknowledged;

    public boolean closed;

    public Stream(int id, StreamConnection connection) {
        this.id = id;
        this.connection = connection;
    }

    /**
     * Marks the stream closed and wakes every reader waiting on it.
     */
    public final synchronized void close() {
        this.closed = true;
        notifyAll();
    }
}
