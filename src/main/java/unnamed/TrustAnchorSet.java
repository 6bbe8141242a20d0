package unnamed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/** The trusted CA certificates, indexed by subject, for finding the CA that signed a certificate. */
public final class TrustAnchorSet {
    private final Map<X500Principal, Set<X509Certificate>> subjectToCaCerts = new LinkedHashMap<>();

    public TrustAnchorSet(X509Certificate... caCerts) {
        for (X509Certificate caCert : caCerts) {
            subjectToCaCerts.computeIfAbsent(caCert.getSubjectX500Principal(), key -> new LinkedHashSet<>()).add(caCert);
        }
    }

    /** The CA whose subject is {@code cert}'s issuer and whose key verifies its signature; else null. */
    public X509Certificate findTrustAnchor(X509Certificate cert) {
        Set<X509Certificate> candidates = subjectToCaCerts.get(cert.getIssuerX500Principal());
        if (candidates == null) {
            return null;
        }
        for (X509Certificate candidate : candidates) {
            PublicKey key = candidate.getPublicKey();
            try {
                cert.verify(key);
                return candidate;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other == this || (other instanceof TrustAnchorSet && ((TrustAnchorSet) other).subjectToCaCerts.equals(subjectToCaCerts));
    }

    @Override
    public int hashCode() {
        return subjectToCaCerts.hashCode();
    }
}
