/*
 * Immutable value holding an update's build number, version, minimum build, url, sha256, size and
 * expiry. enforceMinimum rejects a client build below the minimum, and equals, hashCode and
 * toString cover all seven fields.
 */
package unnamed;

public final class UpdateManifest {
    public final long build;
    public final long expires;
    public final long minimum;
    public final String sha256;
    public final long size;
    public final String url;
    public final String version;

    public UpdateManifest(long build, String version, long minimum, String url, String sha256, long size, long expires) {
        this.build = build;
        this.version = version;
        this.minimum = minimum;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.expires = expires;
    }

    /**
     * Throws UpdatePolicyException with a localized message when currentBuild is below minimum; an
     * equal build passes, so minimum 120 accepts 120 and rejects 119.
     */
    public final void enforceMinimum(long currentBuild) {
        if (currentBuild < this.minimum) {
            throw new UpdatePolicyException("برای اتصال، به\u200cروزرسانی برنامه الزامی است", null);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateManifest)) {
            return false;
        }
        UpdateManifest other = (UpdateManifest) obj;
        // Longs compare by value and strings with equals, in the same field order hashCode uses.
        if (this.build == other.build && this.version.equals(other.version) && this.minimum == other.minimum && this.url.equals(other.url) && this.sha256.equals(other.sha256) && this.size == other.size && this.expires == other.expires) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Standard multiply-by-31 chain over build, version, minimum, url, sha256, size and
        // expires, so objects that are equal here get equal hash codes.
        int hashCode = Long.hashCode(this.build) * 31;
        return Long.hashCode(this.expires) + ((Long.hashCode(this.size) + ((this.sha256.hashCode() + ((this.url.hashCode() + ((Long.hashCode(this.minimum) + ((this.version.hashCode() + hashCode) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        long build = this.build;
        String version = this.version;
        long minimum = this.minimum;
        String url = this.url;
        String sha256 = this.sha256;
        long size = this.size;
        long expires = this.expires;
        return "UpdateManifest(build=" + build + ", version=" + version + ", minimum=" + minimum + ", url=" + url + ", sha256=" + sha256 + ", size=" + size + ", expires=" + expires + ")";
    }
}
