package unnamed;

/**
 * One DNS server of the connection policy: a public IP literal queried over UDP port 53, routed
 * "direct" or "proxy", with its timeout in milliseconds.
 */
public final class DnsServer {
    public final int timeoutMs;
    public final String address;
    public final String route;

    public DnsServer(int timeoutMs, String address, String route) {
        this.timeoutMs = timeoutMs;
        this.address = address;
        this.route = route;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DnsServer)) {
            return false;
        }
        DnsServer other = (DnsServer) obj;
        return this.timeoutMs == other.timeoutMs && Objects2.areEqual(this.address, other.address) && Objects2.areEqual(this.route, other.route);
    }

    @Override
    public final int hashCode() {
        return (((this.timeoutMs * 31) + this.address.hashCode()) * 31) + this.route.hashCode();
    }

    @Override
    public final String toString() {
        return "DnsServer(timeoutMs=" + this.timeoutMs + ", address=" + this.address + ", route=" + this.route + ")";
    }
}
