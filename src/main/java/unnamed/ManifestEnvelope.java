package unnamed;

/**
 * A parsed release manifest together with the exact envelope text it came from. markPending
 * stores that text, so a restart re-parses the same bytes it verified.
 */
public final class ManifestEnvelope {
    public final UpdateManifest manifest;
    public final String envelope;

    public ManifestEnvelope(UpdateManifest manifest, String envelope) {
        this.manifest = manifest;
        this.envelope = envelope;
    }
}
