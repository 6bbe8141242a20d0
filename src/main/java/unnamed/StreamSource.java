package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Source side of one stream. All buffer, flag and counter access is guarded by the stream's
 * monitor.
 */
public final class StreamSource implements Source {

    public final Buffer receiveBuffer = new Buffer();
    public final Buffer buffer = new Buffer();
    public final long readLimit; // Immutable.
    public boolean finished;
    public boolean closed;

    public final Stream stream;

    public StreamSource(Stream stream, long readLimit, boolean finished) {
        this.stream = stream;
        this.readLimit = readLimit;
        this.finished = finished;
    }

    @Override
    public final Timeout timeout() {
        return stream.readTimeout;
    }

    // Hands out at most byteCount and at most 8192 buffered bytes; waits while the stream is still
    // open and empty.
    @Override
    public final long read(long byteCount, Buffer sink) {
        try {
            if (sink == null) throw new NullPointerException();

            while (true) {
                IOException errorToDeliver;
                boolean retry;
                long readBytesDelivered;
                synchronized (stream) {
                    stream.readTimeout.enter();
                    try {
                        errorToDeliver = null;
                        // An error only counts while the stream is not finished. Bytes already
                        // buffered are still handed out before the error is thrown.
                        if (this.stream.errorCode != 0 && !finished) {
                            errorToDeliver = this.stream.errorException;
                            if (errorToDeliver == null) {
                                errorToDeliver = new StreamResetException(this.stream.errorCode);
                            }
                        }
                        if (closed)
                            throw new IOException("stream closed");

                        long buffered = buffer.size;
                        retry = false;
                        if (buffered > 0L) {
                            // For example, 20000 buffered bytes are delivered as 8192, 8192 and
                            // 3616 over three calls that each ask for more.
                            readBytesDelivered = buffer.read(Math.min(byteCount, Math.min(8192L, buffered)), sink);
                            long bytesUnAcknowledged = (stream.readBytesTotal += readBytesDelivered) - stream.readBytesAcknowledged;
                            // Acknowledge once half of the local receive window has been consumed, unless an error is pending.
                            if (errorToDeliver == null && bytesUnAcknowledged >= stream.connection.localSettings.initialWindowSize() / 2) {
                                // With a window of 65536, an update goes out once 32768 bytes are
                                // unacknowledged.
                                stream.connection.writeWindowUpdateLater(bytesUnAcknowledged, stream.id);
                                // Moving the acknowledged mark up to the total keeps the next
                                // update from counting these bytes again.
                                stream.readBytesAcknowledged = stream.readBytesTotal;
                            }
                        } else {
                            if (!finished && errorToDeliver == null) {
                                try {
                                    // Waiting releases the monitor. A notifyAll, such as the one
                                    // in close(), wakes the reader, and the loop then checks
                                    // everything again.
                                    stream.wait();
                                    retry = true;
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    throw new InterruptedIOException();
                                }
                            }
                            // -1 means nothing was delivered. After the lock, the code throws the
                            // pending error if there is one, or reports end of stream.
                            readBytesDelivered = -1L;
                        }
                    } finally {
                        // Exiting in finally ends the timeout on every path, including thrown
                        // exceptions.
                        stream.readTimeout.exit();
                    }
                }
                // The retry happens outside the lock, so the timeout is entered and exited again
                // on each pass.
                if (retry) continue;
                if (readBytesDelivered != -1L) {
                    // Delivered bytes also count toward the connection's flow control, outside the
                    // stream's monitor as in close().
                    updateConnectionFlowControl(readBytesDelivered);
                    return readBytesDelivered;
                }

                if (errorToDeliver != null) throw errorToDeliver;
                return -1L;
            }
        } catch (Throwable x) {
            throw rethrow(x);
        }
    }

    @Override
    public final void close() {
        long bytesToDrain;
        synchronized (stream) {
            closed = true;
            bytesToDrain = buffer.size;
            buffer.skip(bytesToDrain);
            // Unblock any blocked readers.
            stream.notifyAll();
        }
        // Discarded bytes still count toward the connection's flow control. This runs after the
        // monitor is released.
        if (bytesToDrain > 0) updateConnectionFlowControl(bytesToDrain);
        stream.close();
    }

    public final void updateConnectionFlowControl(long read) {
        stream.connection.updateConnectionFlowControl(read);
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

}
