// Stand-in for the Flutter engine's Dart messenger (io.flutter.embedding.engine.dart.DartMessenger):
// there is no Dart VM here, so what the app sends is recorded for the host driver to read, and the
// host driver sends method calls in through dispatch, as the engine would for the Dart side.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Completion;
import unnamed.DataHandler;
import unnamed.Messenger;

/**
 * The binary messenger between the app and the (absent) Dart side.
 */
public final class DartMessenger implements Messenger {
    /**
     * Everything the app sent, in order. Guarded by this list's own monitor.
     */
    public final List<Message> delivered = new ArrayList<>();
    private final Map<String, DataHandler> handlers = new HashMap<>();

    /**
     * One message sent by the app.
     */
    public static final class Message {
        public final String channel;
        public final byte[] bytes;

        public Message(String channel, byte[] bytes) {
            this.channel = channel;
            this.bytes = bytes;
        }

        /**
         * The content as UTF-8 text (the channels carry JSON).
         */
        public final String text() {
            return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Override
    public final void deliver(String channel, ByteBuffer message) {
        Message sent = new Message(channel, bytesOf(message));
        synchronized (delivered) {
            delivered.add(sent);
        }
    }

    @Override
    public final void setHandler(String channel, DataHandler handler) {
        synchronized (handlers) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }

    /**
     * Returns the messages sent since the last call and forgets them.
     */
    public final List<Message> takeDelivered() {
        synchronized (delivered) {
            List<Message> copy = new ArrayList<>(delivered);
            delivered.clear();
            return copy;
        }
    }

    /**
     * Sends a message in on channel, as the Dart side would: the channel's handler runs on the main
     * looper and answers through reply. With no handler the reply is null (not handled). The
     * message's content runs from its position to its limit (for example ByteBuffer.wrap(bytes)).
     */
    public final void dispatch(String channel, ByteBuffer message, Completion reply) {
        final DataHandler handler;
        synchronized (handlers) {
            handler = handlers.get(channel);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.handleData(message, reply);
            }
        });
    }

    /**
     * The bytes of a message written by a codec, which leaves the position after the last byte; a
     * buffer whose position is 0 holds its content up to the limit.
     */
    public static byte[] bytesOf(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer view = message.duplicate();
        if (view.position() > 0) {
            view.flip();
        }
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        return bytes;
    }
}
