package unnamed;

/** Media type of a response body, from its Content-Type header. */
public final class Info {
    public final String value;

    public Info(String value) {
        this.value = value;
    }
}
