package unnamed;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.dart.DartMessenger;

import java.nio.ByteBuffer;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the engine side of the activity: on create it makes the engine's messenger and lets the
 * subclass wire its channels through configureChannels. Method calls arrive as UTF-8 JSON
 * {"method", "arguments"} and are answered with {"result": r} or {"error": {"code", "message",
 * "details"}}.
 */
public abstract class BaseActivity extends Activity {
    public Messenger messenger;

    /**
     * The messenger exists before configureChannels runs, so every channel is registered before
     * the subclass's own onCreate code continues.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DartMessenger engineMessenger = new DartMessenger();
        this.messenger = engineMessenger;
        configureChannels(engineMessenger);
    }

    /**
     * Called once from onCreate with the engine's messenger. The base registers nothing.
     */
    protected void configureChannels(Messenger messenger) {
    }

    /**
     * Registers handler for the method calls of channel. A call that cannot be decoded, or whose
     * handler throws, is answered with an "error" envelope.
     */
    public final void setMethodCallHandler(String channel, ChannelCallHandler handler) {
        this.messenger.setHandler(channel, new MethodChannelHandler(handler));
    }

    /**
     * Decodes one incoming call and hands it to the channel's handler.
     */
    static final class MethodChannelHandler implements DataHandler {
        public final ChannelCallHandler handler;

        MethodChannelHandler(ChannelCallHandler handler) {
            this.handler = handler;
        }

        @Override
        public final void handleData(ByteBuffer buffer, Completion completion) {
            EnvelopeResult result = new EnvelopeResult(completion);
            try {
                Object decoded = JsonCodec.INSTANCE.decode(buffer);
                // Anything other than an object with a string "method" is not a method call.
                if (!(decoded instanceof Map) || !(((Map) decoded).get("method") instanceof String)) {
                    throw new IllegalArgumentException("Method call expected");
                }
                Map envelope = (Map) decoded;
                this.handler.onMethodCall(new MethodCall((String) envelope.get("method"), envelope.get("arguments")), result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        }
    }

    /**
     * Encodes the answer as the reply envelope and passes it to the completion. Only the first
     * answer is sent.
     */
    static final class EnvelopeResult implements ChannelResult {
        public final Completion completion;
        public boolean replied;

        EnvelopeResult(Completion completion) {
            this.completion = completion;
        }

        @Override
        public final void success(Object result) {
            try {
                send(new JSONObject().put("result", JSONObject.wrap(result)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public final void error(String code, String message, Object details) {
            try {
                JSONObject error = new JSONObject()
                    .put("code", code)
                    .put("message", message == null ? JSONObject.NULL : message)
                    .put("details", JSONObject.wrap(details));
                send(new JSONObject().put("error", error));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void send(JSONObject envelope) {
            synchronized (this) {
                if (this.replied) {
                    return;
                }
                this.replied = true;
            }
            this.completion.reply(JsonCodec.INSTANCE.encode(envelope));
        }
    }
}
