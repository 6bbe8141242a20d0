package unnamed;

/** Builders for common requests. */
public final class HttpRequests {
    private HttpRequests() {
    }

    /** A GET for {@code url} with no header fields and no body. */
    public static Request buildGet(String url) {
        return new Request(Url.parse(url), "GET", new HeadersBuilder(0).build(), null);
    }
}
