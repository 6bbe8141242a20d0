/*
 * Rebuilds a peer certificate chain into a path that ends at a trust anchor. The path starts from
 * the first input cert. Each step either finds an anchor for the path's last cert or pulls in a
 * remaining cert whose subject matches that cert's issuer and whose key verifies its signature. A
 * self-signed anchor ends the search. Once an anchor has been seen, running out of signers returns
 * the path; before that it throws SSLPeerUnverifiedException, as does going past nine steps.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class PinningChainCleaner extends XrayConfigUtils {
    
    public final TrustAnchorSet trustAnchors;
    
    public PinningChainCleaner(final TrustAnchorSet trustAnchors) {
        this.trustAnchors = trustAnchors;
    }
    
    @Override
    public final List clean(final String hostname, final List chain) {
        try {
            final ArrayDeque queue = new ArrayDeque(chain);
            final List result = new ArrayList();
            // An empty chain makes removeFirst throw NoSuchElementException, which is rethrown as
            // is.
            final Object first = queue.removeFirst();
            result.add(first);
            boolean foundTrustedCertificate = false;
            int n = 0;
        nextLink:
            while (n < 9) {
                final X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);
                X509Certificate trustAnchor;
                if ((trustAnchor = this.trustAnchors.findTrustAnchor(toVerify)) == null) {
                    final Iterator iterator = queue.iterator();
                    while (iterator.hasNext()) {
                        final X509Certificate signingCert = (X509Certificate) iterator.next();
                        // The cheap DN comparison runs first; only a matching subject gets the
                        // signature check, and a failed check moves on to the next candidate.
                        if (!Objects2.areEqual(toVerify.getIssuerDN(), signingCert.getSubjectDN())) {
                            continue;
                        }
                        try {
                            toVerify.verify(signingCert.getPublicKey());
                        }
                        catch (final GeneralSecurityException ex) {
                            continue;
                        }
                        // Removing the signer from the queue stops it from being matched again, so
                        // certs that sign each other cannot loop.
                        iterator.remove();
                        result.add(signingCert);
                        ++n;
                        continue nextLink;
                    }
                    if (foundTrustedCertificate) {
                        return result;
                    }
                    throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
                }
                else {
                    // The anchor is appended unless it is the lone leaf itself, so a single
                    // trusted cert is not listed twice.
                    if (result.size() > 1 || !toVerify.equals(trustAnchor)) {
                        result.add(trustAnchor);
                    }
                    // A self-signed anchor whose own key verifies it ends the path; otherwise the
                    // loop continues from the anchor to look for its issuer.
                    if (Objects2.areEqual(trustAnchor.getIssuerDN(), trustAnchor.getSubjectDN())) {
                        try {
                            trustAnchor.verify(trustAnchor.getPublicKey());
                            return result;
                        }
                        catch (final GeneralSecurityException ex2) {}
                    }
                    foundTrustedCertificate = true;
                    ++n;
                }
            }
            throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
        } catch (final Throwable thrown) {
            // sneakyThrow lets checked exceptions such as SSLPeerUnverifiedException escape, even
            // though clean declares no throws clause.
            throw sneakyThrow(thrown);
        }
    }
    
    @Override
    public boolean equals(final Object obj) {
        // Equality rests only on the trust anchor set, which matches hashCode.
        return obj == this || (obj instanceof PinningChainCleaner && Objects2.areEqual(((PinningChainCleaner)obj).trustAnchors, this.trustAnchors));
    }
    
    @Override
    public int hashCode() {
        return this.trustAnchors.hashCode();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
