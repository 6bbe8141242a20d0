/*
 * Holds the two route choices of one usage mode as a value: equality, hashing and text all use
 * both fields.
 */
package unnamed;

/**
 * Routing of one usage mode: where traffic matching Iran goes and where everything else goes,
 * each "direct" or "proxy".
 */
public final class ModeRoute {
    public final String iranRoute;
    public final String defaultRoute;

    public ModeRoute(String iranRoute, String defaultRoute) {
        this.iranRoute = iranRoute;
        this.defaultRoute = defaultRoute;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ModeRoute)) {
            return false;
        }
        ModeRoute other = (ModeRoute) obj;
        // Two routes are equal only when both strings match in place, so (direct, proxy) differs
        // from (proxy, direct).
        return Objects2.areEqual(this.iranRoute, other.iranRoute) && Objects2.areEqual(this.defaultRoute, other.defaultRoute);
    }

    @Override
    public final int hashCode() {
        // Mixes both fields with factor 31, so routes equal by equals get equal hashes and swapped
        // routes usually differ.
        return (this.iranRoute.hashCode() * 31) + this.defaultRoute.hashCode();
    }

    @Override
    public final String toString() {
        return "ModeRoute(iranRoute=" + this.iranRoute + ", defaultRoute=" + this.defaultRoute + ")";
    }
}
