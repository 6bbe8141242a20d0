package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A {@link Codec} that transforms between a {@code String} and the UTF-8 byte representation of that {@code String}
 */
public final class Utf8Codec implements Codec {

    /**
     * "UTF8" is an accepted alias for the standard UTF-8 charset.
     */
    public static final Charset CHARSET = Charset.forName("UTF8");
    public static final Utf8Codec INSTANCE = new Utf8Codec();

    /**
     * Decodes byte buffer data into a {@link String}.
     */
    public static String decode(ByteBuffer buffer) {
        // Both directions map null to null instead of throwing.
        if (buffer == null) {
            return null;
        }

        if (buffer.hasArray()) {
            return new String(buffer.array(), buffer.arrayOffset(), buffer.remaining(), CHARSET);
        } else {
            // Without a backing array, get() copies the remaining bytes and advances the position
            // to the limit.
            int size = buffer.remaining();
            byte[] bytes = new byte[size];
            buffer.get(bytes);
            return new String(bytes, CHARSET);
        }
    }

    /**
     * Encodes a {@link String} as a {@link ByteBuffer}.
     */
    public static ByteBuffer encode(String message) {
        if (message == null) {
            return null;
        }

        byte[] bytes = message.getBytes(CHARSET);
        // The direct buffer is sized exactly to the encoded bytes. For example, "é" needs 2 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }

    @Override
    public final ByteBuffer serialize(Object message) {
        return encode((String) message);
    }

    @Override
    public final Object deserialize(ByteBuffer message) {
        return decode(message);
    }

}
