package unnamed;

import java.nio.ByteBuffer;

/**
 * Message codec of a platform channel: turns a message into the bytes sent over the channel and
 * back.
 */
public interface Codec {
    ByteBuffer serialize(Object message);

    Object deserialize(ByteBuffer message);
}
