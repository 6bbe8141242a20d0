package unnamed;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;

import org.conscrypt.ConscryptHostnameVerifier;

/**
 * Accepts every host name, turning off Conscrypt's own check; the client checks the host name
 * through the socket's endpoint identification instead.
 */
public final class PassThroughHostnameVerifier implements ConscryptHostnameVerifier {
    public static final PassThroughHostnameVerifier INSTANCE = new PassThroughHostnameVerifier();

    private PassThroughHostnameVerifier() {
    }

    @Override
    public boolean verify(X509Certificate[] certificates, String hostname, SSLSession session) {
        return true;
    }
}
