package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP/2 connection a stream belongs to, as far as reading goes: it keeps the connection-level
 * read counters and collects the WINDOW_UPDATE increments that are due, per stream id (0 is the
 * connection itself), until a frame writer sends them.
 */
public class StreamConnection {
    public final PeerSettings peerSettings;
    // The settings this side announced; reads are acknowledged against its receive window.
    public final PeerSettings localSettings;

    // Stream id -> window increment not yet written.
    public final Map<Integer, Long> pendingWindowUpdates = new LinkedHashMap<>();

    // Bytes consumed on all streams, and the part of them already returned to the peer.
    public long readBytesTotal;
    public long readBytesAcknowledged;

    public StreamConnection(PeerSettings peerSettings, PeerSettings localSettings) {
        this.peerSettings = peerSettings;
        this.localSettings = localSettings;
    }

    /**
     * Queues a WINDOW_UPDATE of bytes for streamId. Updates queued for the same stream before they
     * are written add up.
     */
    public void writeWindowUpdateLater(long bytes, int streamId) {
        synchronized (this.pendingWindowUpdates) {
            Long queued = this.pendingWindowUpdates.get(streamId);
            this.pendingWindowUpdates.put(streamId, (queued != null ? queued.longValue() : 0L) + bytes);
        }
    }

    /**
     * Counts read (or discarded) bytes against the connection window. Once half of the local initial
     * window is unacknowledged, a connection-level update (stream 0) is queued for all of it.
     */
    public void updateConnectionFlowControl(long read) {
        long unacknowledged;
        synchronized (this) {
            this.readBytesTotal += read;
            unacknowledged = this.readBytesTotal - this.readBytesAcknowledged;
            if (unacknowledged < this.localSettings.initialWindowSize() / 2) {
                return;
            }
            this.readBytesAcknowledged = this.readBytesTotal;
        }
        writeWindowUpdateLater(unacknowledged, 0);
    }
}
