package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * In-memory first-in first-out queue of bytes. Writes append at the tail, reads take from the
 * head. Unlike okio, the read and write helpers take the byte count before the buffer.
 */
public final class Buffer {
    /** Number of readable bytes; read directly by callers. */
    public long size;

    private byte[] data = new byte[256];
    private int head;

    public Buffer() {
    }

    /**
     * Moves at most {@code byteCount} bytes from this buffer to the tail of {@code sink}. Returns
     * the number of bytes moved, or -1 when this buffer is empty.
     */
    public final long read(long byteCount, Buffer sink) {
        if (sink == null) throw new NullPointerException();
        if (byteCount < 0L) throw new IllegalArgumentException("byteCount < 0: " + byteCount);
        if (size == 0L) return -1L;
        int count = (int) Math.min(byteCount, size);
        sink.write(data, head, count);
        consume(count);
        return count;
    }

    /** Discards {@code byteCount} bytes from the head; there must be at least that many. */
    public final void skip(long byteCount) {
        if (byteCount < 0L || byteCount > size) {
            throw new IllegalArgumentException("byteCount=" + byteCount + " size=" + size);
        }
        consume((int) byteCount);
    }

    /** Appends {@code byteCount} bytes of {@code source} starting at {@code offset}. */
    public final void write(byte[] source, int offset, int byteCount) {
        if (offset < 0 || byteCount < 0 || offset > source.length - byteCount) {
            throw new IndexOutOfBoundsException("offset=" + offset + " byteCount=" + byteCount + " length=" + source.length);
        }
        int tail = head + (int) size;
        if (tail + byteCount > data.length) {
            // Moves the readable bytes to the front, growing the array when they still don't fit.
            int needed = (int) size + byteCount;
            byte[] target = needed > data.length ? new byte[Math.max(needed, data.length * 2)] : data;
            System.arraycopy(data, head, target, 0, (int) size);
            data = target;
            head = 0;
            tail = (int) size;
        }
        System.arraycopy(source, offset, data, tail, byteCount);
        size += byteCount;
    }

    /** Appends the UTF-8 bytes of {@code string}. */
    public final void writeUtf8(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    /** Removes and returns {@code byteCount} bytes from the head; there must be at least that many. */
    public final byte[] readByteArray(long byteCount) {
        if (byteCount < 0L || byteCount > size) {
            throw new IllegalArgumentException("byteCount=" + byteCount + " size=" + size);
        }
        byte[] result = new byte[(int) byteCount];
        System.arraycopy(data, head, result, 0, result.length);
        consume(result.length);
        return result;
    }

    private void consume(int count) {
        head += count;
        size -= count;
        if (size == 0L) {
            head = 0;
        }
    }
}
