package unnamed;

/** Body of a request: its media type and its bytes. */
public final class Payload {
    /** The Content-Type header value; null sends none. */
    public final String contentType;
    public final byte[] content;

    public Payload(String contentType, byte[] content) {
        if (content == null) throw new NullPointerException();
        this.contentType = contentType;
        this.content = content;
    }
}
