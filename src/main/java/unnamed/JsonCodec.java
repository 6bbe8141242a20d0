package unnamed;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Message codec of the channels: a value as UTF-8 JSON text. Maps and lists are written through
 * JSONObject.wrap; decoding turns objects into LinkedHashMap and arrays into ArrayList.
 */
public final class JsonCodec {
    public static final JsonCodec INSTANCE = new JsonCodec();

    /**
     * Null encodes to the JSON null. Strings and characters are quoted; other values use the text
     * of their JSON wrapper.
     */
    public final ByteBuffer encode(Object value) {
        Object wrapped = JSONObject.wrap(value);
        String text;
        if (wrapped instanceof String || wrapped instanceof Character) {
            text = JSONObject.quote(String.valueOf(wrapped));
        } else {
            text = String.valueOf(wrapped);
        }
        return Utf8Codec.encode(text);
    }

    /**
     * A null buffer decodes to null. Text that is not JSON throws IllegalArgumentException.
     */
    public final Object decode(ByteBuffer message) {
        String text = Utf8Codec.decode(message);
        if (text == null) {
            return null;
        }
        try {
            return XrayConfigUtils.jsonToValue(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}
