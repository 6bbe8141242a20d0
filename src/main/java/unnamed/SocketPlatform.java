package unnamed;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS facilities of the running platform: the default JSSE provider here; ConscryptSocketFactory
 * adds ALPN and session tickets when Conscrypt is the preferred provider.
 */
public class SocketPlatform {

    public SocketPlatform() {
    }

    /**
     * Conscrypt's platform only when Conscrypt is usable and is the first security provider, since
     * its trust manager set-up works only on Conscrypt's own trust managers.
     */
    public static SocketPlatform get() {
        if (ConscryptSocketFactory.CONSCRYPT_AVAILABLE && "Conscrypt".equals(Security.getProviders()[0].getName())) {
            return new ConscryptSocketFactory();
        }
        return new SocketPlatform();
    }

    /** Sets up TLS extensions (ALPN) on a client socket before its handshake; nothing here. */
    public void configureTlsExtensions(SSLSocket socket, String hostname, List protocols) {
    }

    /** The ALPN protocol the handshake selected; null when unknown. */
    public String getSelectedProtocol(SSLSocket socket) {
        return null;
    }

    public SSLContext newSslContext() throws NoSuchAlgorithmException {
        return SSLContext.getInstance("TLS");
    }

    /** A socket factory whose sockets trust what {@code trustManager} trusts. */
    public SSLSocketFactory newSslSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext context = newSslContext();
            context.init(null, new TrustManager[]{trustManager}, null);
            return context.getSocketFactory();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The single X509TrustManager of the default TrustManagerFactory over the default trust
     * store (javax.net.ssl.trustStore when set); anything else throws IllegalStateException.
     */
    public X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            if (trustManagers.length == 1 && trustManagers[0] instanceof X509TrustManager) {
                return (X509TrustManager) trustManagers[0];
            }
            throw new IllegalStateException("Unexpected default trust managers: " + Arrays.toString(trustManagers));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
