package unnamed;

import java.util.Locale;

/**
 * The panel call a request belongs to, as a fixed label for the diagnostics log (operation=...).
 * Only the method and the path below /api/app/v1 identify it; query strings and path parameters
 * never reach the log.
 */
public enum Operation {
    BOOTSTRAP("bootstrap"),
    SESSION("session"),
    LOGOUT("logout"),
    SUBSCRIPTIONS("subscriptions"),
    CONNECTIONS("connections"),
    LOGIN_PASSWORD("login-password"),
    LOGIN_LINK("login-link"),
    LOGIN_START("login-start"),
    LOGIN_EXCHANGE("login-exchange"),
    APP_UPDATE("app-update"),
    UNKNOWN("unknown");

    public static final Factory FACTORY = new Factory();
    public final String label;

    Operation(String label) {
        this.label = label;
    }

    /**
     * Maps a method and a path below /api/app/v1 to its Operation (Kotlin companion object).
     */
    public static final class Factory {
        /**
         * The query is dropped first, so "/subscriptions?page=2" is SUBSCRIPTIONS. A call that
         * matches no known endpoint is UNKNOWN.
         */
        public final Operation create(String method, String path) {
            int queryStart = Strings.indexOf(path, '?', 0, 2);
            String bare = queryStart < 0 ? path : path.substring(0, queryStart);
            String verb = method.toUpperCase(Locale.ROOT);
            if (Strings.startsWith(bare, "/releases/android/", false)) {
                return verb.equals("GET") ? APP_UPDATE : UNKNOWN;
            }
            switch (bare) {
                case "/bootstrap":
                    return verb.equals("GET") ? BOOTSTRAP : UNKNOWN;
                case "/session":
                    if (verb.equals("GET")) {
                        return SESSION;
                    }
                    return verb.equals("DELETE") ? LOGOUT : UNKNOWN;
                case "/subscriptions":
                    return verb.equals("GET") ? SUBSCRIPTIONS : UNKNOWN;
                case "/auth/password":
                    return verb.equals("POST") ? LOGIN_PASSWORD : UNKNOWN;
                case "/auth/subscription":
                    return verb.equals("POST") ? LOGIN_LINK : UNKNOWN;
                case "/auth/start":
                    return verb.equals("POST") ? LOGIN_START : UNKNOWN;
                case "/auth/token":
                    return verb.equals("POST") ? LOGIN_EXCHANGE : UNKNOWN;
                default:
                    break;
            }
            // "/subscriptions/<id>/connections": the id is one non-empty segment.
            if (verb.equals("GET") && bare.length() > "/subscriptions//connections".length()
                    && Strings.startsWith(bare, "/subscriptions/", false) && bare.endsWith("/connections")) {
                String id = bare.substring("/subscriptions/".length(), bare.length() - "/connections".length());
                if (id.length() > 0 && !Strings.containsChar(id, '/')) {
                    return CONNECTIONS;
                }
            }
            return UNKNOWN;
        }
    }
}
