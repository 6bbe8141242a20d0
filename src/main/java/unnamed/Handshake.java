package unnamed;

import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/** Outcome of a TLS handshake: the negotiated version and the certificates the server presented. */
public final class Handshake {
    /** Null for a version other than TLS 1.3 and 1.2. */
    public final TlsVersion version;
    private final List<Certificate> peerCertificates;

    public Handshake(TlsVersion version, List<Certificate> peerCertificates) {
        this.version = version;
        this.peerCertificates = peerCertificates;
    }

    /** The presented chain, leaf first. */
    public List peerCertificates() {
        return peerCertificates;
    }

    /** Reads the handshake of an established session; throws when the peer presented no chain. */
    public static Handshake get(SSLSession session) throws SSLPeerUnverifiedException {
        Certificate[] certificates = session.getPeerCertificates();
        return new Handshake(TlsVersion.forJavaName(session.getProtocol()),
                Collections.unmodifiableList(Arrays.asList(certificates.clone())));
    }
}
