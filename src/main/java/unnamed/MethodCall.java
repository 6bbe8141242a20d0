package unnamed;

import java.util.Map;

import org.json.JSONObject;

/**
 * One incoming method-channel call: the method name and its decoded arguments (a Map, a List, a
 * plain value or null).
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The named argument, or null when there are no arguments or the key is absent. Arguments that
     * are neither a Map nor a JSONObject have no named values and throw ClassCastException.
     */
    public final <T> T argument(String key) {
        Object args = this.arguments;
        if (args == null) {
            return null;
        }
        if (args instanceof Map) {
            return (T) ((Map) args).get(key);
        }
        if (args instanceof JSONObject) {
            return (T) ((JSONObject) args).opt(key);
        }
        throw new ClassCastException();
    }
}
