package unnamed;

/** One HTTP request: URL, method, header fields and an optional body. */
public final class Request {
    public final Url url;
    public final String method;
    public final Headers headers;
    /** Null when the request has no body. */
    public final Payload body;

    public Request(Url url, String method, Headers headers, Payload body) {
        if (url == null || method == null || headers == null) throw new NullPointerException();
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    /** A builder starting from this request's values. */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /** Copy of a request with a URL and header fields that can be changed. */
    public static final class Builder {
        public Url url;
        public final HeadersBuilder headers;
        public final String method;
        public final Payload body;

        Builder(Request request) {
            this.url = request.url;
            this.headers = request.headers.newBuilder();
            this.method = request.method;
            this.body = request.body;
        }

        public Request build() {
            return new Request(url, method, headers.build(), body);
        }
    }
}
