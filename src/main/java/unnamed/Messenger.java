package unnamed;

import java.nio.ByteBuffer;

/**
 * The engine's binary messenger: sends encoded messages to the Dart side on a named channel and
 * routes incoming messages of a channel to the handler registered for it.
 */
public interface Messenger {
    /**
     * Sends one encoded message on the channel. The content runs from 0 to the buffer's position,
     * as the codecs leave it after writing.
     */
    void deliver(String channel, ByteBuffer message);

    /**
     * Registers the handler for incoming messages on the channel; null removes it.
     */
    void setHandler(String channel, DataHandler handler);
}
