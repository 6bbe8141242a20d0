package unnamed;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;

/**
 * Usable only when CONSCRYPT_AVAILABLE is true; the constructor calls Conscrypt directly.
 */
public final class ConscryptSocketFactory extends SocketPlatform {
   public final Provider provider;
   public static final boolean CONSCRYPT_AVAILABLE;

   static {
      // Any missing Conscrypt class leaves the flag false instead of failing this class's
      // initialization.
      boolean available = false;
      try {
         // Conscrypt may be missing at runtime; probe for it without initializing it.
         Class.forName("org.conscrypt.Conscrypt$Version", false, ConscryptVersionCheck.class.getClassLoader());
         if (Conscrypt.isAvailable() && ConscryptVersionCheck.isSupported()) {
            available = true;
         }
      } catch (NoClassDefFoundError | ClassNotFoundException e) {
      }
      CONSCRYPT_AVAILABLE = available;
   }

   public ConscryptSocketFactory() {
      this.provider = Conscrypt.newProvider();
   }

   @Override
   public final void configureTlsExtensions(SSLSocket socket, String hostname, List protocols) {
      // Sockets from other providers get neither session tickets nor ALPN.
      if (Conscrypt.isConscrypt(socket)) {
         Conscrypt.setUseSessionTickets(socket, true);
         // HTTP/1.0 is not negotiated through ALPN.
         ArrayList<Object> supported = new ArrayList<>();
         Iterator iterator = protocols.iterator();
         while (iterator.hasNext()) {
            Object protocol = iterator.next();
            if ((HttpProtocol) protocol != HttpProtocol.HTTP_1_0) {
               supported.add(protocol);
            }
         }
         // Names keep the order of the input list, which ALPN treats as preference order.
         ArrayList<String> names = new ArrayList<>(CollectionUtils.sizeOrDefault(supported));
         int size = supported.size();
         int i = 0;
         while (i < size) {
            Object protocol = supported.get(i);
            i++;
            names.add(((HttpProtocol) protocol).protocolName);
         }
         Conscrypt.setApplicationProtocols(socket, names.toArray(new String[0]));
      }
   }

   @Override
   public final String getSelectedProtocol(SSLSocket socket) {
      if (Conscrypt.isConscrypt(socket)) {
         return Conscrypt.getApplicationProtocol(socket);
      }
      // Null means no protocol is known for non-Conscrypt sockets.
      return null;
   }

   @Override
   public final SSLContext newSslContext() throws NoSuchAlgorithmException {
      return SSLContext.getInstance("TLS", this.provider);
   }

   @Override
   public final SSLSocketFactory newSslSocketFactory(X509TrustManager trustManager) {
      try {
         SSLContext context = newSslContext();
         // Only the trust manager is supplied; null key managers and random source take provider
         // defaults.
         context.init(null, new TrustManager[]{trustManager}, null);
         return context.getSocketFactory();
      } catch (Throwable thrown) {
         // The original exception propagates unchanged, even checked ones.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final X509TrustManager platformTrustManager() {
      try {
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // A null KeyStore selects the system default trust store.
         factory.init((KeyStore) null);
         TrustManager[] trustManagers = factory.getTrustManagers();
         // Exactly one X509TrustManager is expected; anything else raises IllegalStateException
         // naming what was found.
         if (trustManagers.length == 1) {
            TrustManager manager = trustManagers[0];
            if (manager instanceof X509TrustManager) {
               X509TrustManager trustManager = (X509TrustManager) manager;
               Conscrypt.setHostnameVerifier(trustManager, PassThroughHostnameVerifier.INSTANCE);
               return trustManager;
            }
         }
         String managers = Arrays.toString(trustManagers);
         String message = "Unexpected default trust managers: ".concat(managers);
         throw new IllegalStateException(message);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at call sites, so this unchecked cast lets any throwable
      // escape undeclared.
      throw (T) thrown;
   }
}
