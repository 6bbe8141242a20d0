package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Certificate pinner. Every check first rebuilds the presented chain up to a trust anchor, which
 * fails for an untrusted chain; with pins set, one certificate of the rebuilt chain must match a
 * "sha256/" pin of its public key.
 */
public final class CertificatePinner {
    /** Rebuilds presented chains (a PinningChainCleaner). */
    public final XrayConfigUtils chainCleaner;
    public final Set<String> pins;

    public CertificatePinner(XrayConfigUtils chainCleaner, Set<String> pins) {
        this.chainCleaner = chainCleaner;
        this.pins = pins;
    }

    /** Throws SSLPeerUnverifiedException unless the chain computed by {@code cleanedChain} passes. */
    public void check(String hostname, CancelCheck cleanedChain) throws SSLPeerUnverifiedException {
        List chain = (List) cleanedChain.compute();
        if (pins.isEmpty()) {
            return;
        }
        StringBuilder message = new StringBuilder("Certificate pinning failure!\n  Peer certificate chain:");
        for (Object element : chain) {
            X509Certificate certificate = (X509Certificate) element;
            String pin = "sha256/" + base64(sha256(certificate.getPublicKey().getEncoded()));
            if (pins.contains(pin)) {
                return;
            }
            message.append("\n    ").append(pin).append(": ").append(certificate.getSubjectX500Principal().getName());
        }
        message.append("\n  Pinned certificates for ").append(hostname).append(':');
        for (String pin : pins) {
            message.append("\n    ").append(pin);
        }
        throw new SSLPeerUnverifiedException(message.toString());
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** Standard base64 with padding, through Base64Table's alphabet table. */
    static String base64(byte[] data) {
        byte[] table = Base64Table.encodeTable;
        StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4);
        int i = 0;
        for (; i + 2 < data.length; i += 3) {
            int bits = (data[i] & 0xff) << 16 | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff);
            out.append((char) table[bits >> 18 & 0x3f]).append((char) table[bits >> 12 & 0x3f])
                    .append((char) table[bits >> 6 & 0x3f]).append((char) table[bits & 0x3f]);
        }
        int left = data.length - i;
        if (left == 1) {
            int bits = (data[i] & 0xff) << 16;
            out.append((char) table[bits >> 18 & 0x3f]).append((char) table[bits >> 12 & 0x3f]).append("==");
        } else if (left == 2) {
            int bits = (data[i] & 0xff) << 16 | (data[i + 1] & 0xff) << 8;
            out.append((char) table[bits >> 18 & 0x3f]).append((char) table[bits >> 12 & 0x3f])
                    .append((char) table[bits >> 6 & 0x3f]).append('=');
        }
        return out.toString();
    }
}
