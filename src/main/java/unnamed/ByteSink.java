package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sink writing to an output stream, with helpers for the text parts of an HTTP/1.1 message.
 * IOExceptions of the stream are thrown undeclared.
 */
public final class ByteSink implements Sink {
    public final OutputStream out;
    public final Timeout timeout = new Timeout();

    public ByteSink(OutputStream out) {
        if (out == null) throw new NullPointerException();
        this.out = out;
    }

    @Override
    public Timeout timeout() {
        return timeout;
    }

    /** Writes the UTF-8 bytes of {@code string}. */
    public void writeUtf8(String string) {
        try {
            out.write(string.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes {@code v} as lower-case hexadecimal digits with no leading zeros, e.g. 19 as "13" and
     * 0 as "0"; negative values are taken as unsigned.
     */
    public void writeHexadecimalUnsignedLong(long v) {
        writeUtf8(Long.toHexString(v));
    }

    @Override
    public void write(long byteCount, Buffer source) {
        try {
            out.write(source.readByteArray(byteCount));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
