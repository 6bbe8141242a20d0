package unnamed;

/** An approved management endpoint: the host a panel request is sent to. */
public final class Endpoint {
    public final String address;

    public Endpoint(String address) {
        if (address == null) throw new NullPointerException();
        this.address = address;
    }
}
