package unnamed;

import java.net.URI;
import java.util.Locale;

/**
 * An http or https URL split into the parts a request needs. The port is the effective one: 443
 * or 80 when the URL names none. User info, path and query keep their encoded form.
 */
public final class Url {
    public final boolean https;
    /** Host name or address literal; IPv6 literals without brackets. */
    public final String host;
    public final int port;
    public final String encodedUsername;
    public final String encodedPassword;
    private final String encodedPath;
    /** Null when the URL has no query. */
    private final String encodedQuery;

    Url(boolean https, String host, int port, String encodedUsername, String encodedPassword, String encodedPath, String encodedQuery) {
        this.https = https;
        this.host = host;
        this.port = port;
        this.encodedUsername = encodedUsername;
        this.encodedPassword = encodedPassword;
        this.encodedPath = encodedPath;
        this.encodedQuery = encodedQuery;
    }

    /** Parses an absolute http or https URL; anything else throws IllegalArgumentException. */
    public static Url parse(String url) {
        URI uri = URI.create(url);
        String scheme = uri.getScheme();
        boolean https;
        if ("https".equalsIgnoreCase(scheme)) {
            https = true;
        } else if ("http".equalsIgnoreCase(scheme)) {
            https = false;
        } else {
            throw new IllegalArgumentException("Expected URL scheme 'http' or 'https' but was '" + scheme + "'");
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("Invalid URL host: " + url);
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        host = host.toLowerCase(Locale.ROOT);
        int port = uri.getPort() != -1 ? uri.getPort() : (https ? 443 : 80);
        String username = "";
        String password = "";
        String userInfo = uri.getRawUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            username = colon == -1 ? userInfo : userInfo.substring(0, colon);
            password = colon == -1 ? "" : userInfo.substring(colon + 1);
        }
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        return new Url(https, host, port, username, password, path, uri.getRawQuery());
    }

    /** The path, e.g. "/api/app/v1/session"; "/" for an empty one. */
    public String encodedPath() {
        return encodedPath;
    }

    /** The request target of the request line: path, and "?" and the query when present. */
    public String pathAndQuery() {
        return encodedQuery == null ? encodedPath : encodedPath + "?" + encodedQuery;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /** Copy of a URL whose host can be replaced. */
    public static final class Builder {
        private final Url url;
        private String host;

        Builder(Url url) {
            this.url = url;
            this.host = url.host;
        }

        public Builder host(String host) {
            if (host == null) throw new NullPointerException();
            this.host = host;
            return this;
        }

        public Url build() {
            return new Url(url.https, host, url.port, url.encodedUsername, url.encodedPassword, url.encodedPath, url.encodedQuery);
        }
    }
}
