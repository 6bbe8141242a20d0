/*
 * Immutable value holding three long durations, with equality, hashing and text built from all
 * three.
 */
package unnamed;

public final class TcpTiming {
    public final long connectMs;
    public final long protectMs;
    public final long socketMs;

    /**
     * Parameters run socket, protect, connect, the reverse of field declaration order, so callers
     * must pass them in this order.
     */
    public TcpTiming(long socketMs, long protectMs, long connectMs) {
        this.socketMs = socketMs;
        this.protectMs = protectMs;
        this.connectMs = connectMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TcpTiming)) {
            return false;
        }
        TcpTiming tcpTiming = (TcpTiming) obj;
        return this.socketMs == tcpTiming.socketMs && this.protectMs == tcpTiming.protectMs && this.connectMs == tcpTiming.connectMs;
    }

    public final int hashCode() {
        // Computes (socket hash * 31 + protect hash) * 31 + connect hash, consistent with equals.
        int result = Long.hashCode(this.socketMs) * 31;
        result = (Long.hashCode(this.protectMs) + result) * 31;
        return Long.hashCode(this.connectMs) + result;
    }

    public final String toString() {
        return "TcpTiming(socketMs=" + this.socketMs + ", protectMs=" + this.protectMs + ", connectMs=" + this.connectMs + ")";
    }
}
