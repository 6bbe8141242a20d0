/*
 * Holds one parsed connection policy as plain final fields, compares two policies field by field,
 * and turns a single ModeRoute back into the JSON object that is stored for it. equals, hashCode
 * and toString all cover the same ten fields in declaration order. A new field therefore has to be
 * added to all three, or equal policies could hash differently or print incompletely.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel's connection policy (bootstrap.connection_policy) as parsed by
 * XrayConfigUtils.parsePolicy: validity window in epoch seconds, DNS servers and strategies, and
 * one ModeRoute per usage mode. Value equality, so a re-sent policy of the same version can be
 * compared with the cached one.
 */
public final class ConnectionPolicy {
    public final long version;
    public final long issuedAt;
    public final long expiresAt;
    /**
     * A raw List, so equality depends on the list's own equals, which is order-sensitive: the same
     * servers in a different order make two policies unequal.
     */
    public final List dnsServers;
    public final String queryStrategy;
    public final String domainStrategy;
    public final String directStrategy;
    public final ModeRoute generalMode;
    public final ModeRoute gamingMode;
    public final ModeRoute iranIpMode;

    public ConnectionPolicy(long version, long issuedAt, long expiresAt, List dnsServers, String queryStrategy, String domainStrategy,
            String directStrategy, ModeRoute generalMode, ModeRoute gamingMode, ModeRoute iranIpMode) {
        this.version = version;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.dnsServers = dnsServers;
        this.queryStrategy = queryStrategy;
        this.domainStrategy = domainStrategy;
        this.directStrategy = directStrategy;
        this.generalMode = generalMode;
        this.gamingMode = gamingMode;
        this.iranIpMode = iranIpMode;
    }

    /**
     * The stored JSON form of a mode, the one parseModeRule reads back: exactly iran and default.
     */
    public static JSONObject modeToJson(ModeRoute route) throws JSONException {
        // The key names are the contract with the reader side, so renaming either one breaks
        // reading back stored modes.
        return new JSONObject().put("iran", route.iranRoute).put("default", route.defaultRoute);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionPolicy)) {
            return false;
        }
        ConnectionPolicy other = (ConnectionPolicy) obj;
        // The three longs are compared with ==, and every other field goes through
        // Objects2.areEqual, so no field is left out of the comparison.
        return this.version == other.version && this.issuedAt == other.issuedAt && this.expiresAt == other.expiresAt
                && Objects2.areEqual(this.dnsServers, other.dnsServers) && Objects2.areEqual(this.queryStrategy, other.queryStrategy)
                && Objects2.areEqual(this.domainStrategy, other.domainStrategy) && Objects2.areEqual(this.directStrategy, other.directStrategy)
                && Objects2.areEqual(this.generalMode, other.generalMode) && Objects2.areEqual(this.gamingMode, other.gamingMode)
                && Objects2.areEqual(this.iranIpMode, other.iranIpMode);
    }

    @Override
    public final int hashCode() {
        // Long.hashCode mixes the high and low 32 bits, so Long.hashCode(1) is 1 and result starts
        // at 1 for version 1. Each later field multiplies by 31 and adds its own hash, and int
        // overflow just wraps.
        int result = Long.hashCode(this.version);
        result = (result * 31) + Long.hashCode(this.issuedAt);
        result = (result * 31) + Long.hashCode(this.expiresAt);
        // Each reference field is dereferenced here, so hashCode expects dnsServers, the three
        // strategies and the three modes to be non-null.
        result = (result * 31) + this.dnsServers.hashCode();
        result = (result * 31) + this.queryStrategy.hashCode();
        result = (result * 31) + this.domainStrategy.hashCode();
        result = (result * 31) + this.directStrategy.hashCode();
        result = (result * 31) + this.generalMode.hashCode();
        result = (result * 31) + this.gamingMode.hashCode();
        return (result * 31) + this.iranIpMode.hashCode();
    }

    @Override
    public final String toString() {
        // Nested values print through their own toString, so the modes and the DNS list appear in
        // whatever form those types give.
        return "ConnectionPolicy(version=" + this.version + ", issuedAt=" + this.issuedAt + ", expiresAt=" + this.expiresAt + ", dnsServers="
                + this.dnsServers + ", queryStrategy=" + this.queryStrategy + ", domainStrategy=" + this.domainStrategy + ", directStrategy="
                + this.directStrategy + ", generalMode=" + this.generalMode + ", gamingMode=" + this.gamingMode + ", iranIpMode="
                + this.iranIpMode + ")";
    }
}
