package unnamed;

import java.nio.ByteBuffer;

/**
 * Answers one incoming channel message; a null reply means the message was not handled.
 */
public interface Completion {
    void reply(ByteBuffer reply);
}
