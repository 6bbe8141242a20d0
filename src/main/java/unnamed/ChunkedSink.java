/*
 * Turns each write into one chunk on the exchange's underlying sink. Close ends the body with the
 * terminating chunk. Close also detaches this sink's timeout from the underlying sink's timeout.
 * Close and flush share the instance lock and do nothing once closed is set.
 */
package unnamed;

/**
 * Sink that frames each write as an HTTP/1.1 chunk (length line, payload, CRLF) and
 * ends the body with the zero-length chunk on close.
 */
public final class ChunkedSink implements Sink {
    /**
     * Set once by close and never cleared; flush returns early once it is set, and write rejects
     * the call.
     */
    public boolean closed;
    public final Exchange exchange;
    /**
     * Wraps the underlying sink's timeout so close can later cut the link without touching the
     * exchange's sink.
     */
    public final ForwardingTimeout forwardingTimeout;

    public ChunkedSink(Exchange exchange) {
        this.exchange = exchange;
        this.forwardingTimeout = new ForwardingTimeout(exchange.sink.timeout());
    }

    @Override
    public Timeout timeout() {
        return forwardingTimeout;
    }

    @Override
    public synchronized void close() {
        // A second close returns here, so the terminating chunk is written at most once.
        if (closed) return;
        closed = true;
        // A zero-length chunk followed by an empty trailer line ends a chunked HTTP/1.1 body.
        exchange.sink.writeUtf8("0\r\n\r\n");
        ForwardingTimeout forwardingTimeout = this.forwardingTimeout;
        // Points the wrapper at Timeout.NONE before clearing the real timeout, so later calls
        // through this sink's timeout no longer reach the exchange's sink.
        Timeout delegate = forwardingTimeout.delegate;
        forwardingTimeout.delegate = Timeout.NONE;
        delegate.resetDeadline();
        delegate.resetTimeout();
        exchange.state = 3;
    }

    @Override
    public synchronized void flush() {
        if (closed) return;
        exchange.sink.flush();
    }

    @Override
    public void write(long byteCount, Buffer source) {
        ByteSink sink = exchange.sink;
        // After close, the call goes to Log2.illegalState and nothing reaches the underlying sink.
        if (closed) {
            Log2.illegalState("closed");
            return;
        }
        // Skipped because a zero-length chunk would be read as the end of the body.
        if (byteCount == 0) return;
        // Example: 26 bytes are framed as "1a\r\n", then the 26 payload bytes, then "\r\n".
        sink.writeHexadecimalUnsignedLong(byteCount);
        sink.writeUtf8("\r\n");
        sink.write(byteCount, source);
        sink.writeUtf8("\r\n");
    }
}
