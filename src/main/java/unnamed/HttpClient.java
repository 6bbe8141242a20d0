package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTP client: HTTP/1.1 over a fresh protected socket per call, TLS checked against the
 * platform trust store and the URL's host name. No pooling, no HTTP/2, no compression.
 *
 * When the system property jservice.panel.address ("host" or "host:port") is set, requests for
 * the panel host names connect to that address instead of resolving the name; TLS still uses
 * the URL's host for SNI and host name verification. Without a port there, the URL's port is used.
 */
public final class HttpClient {
    /** Client without interceptors. */
    public static final HttpClient INSTANCE = new HttpClient();

    static final String PANEL_ADDRESS_PROPERTY = "jservice.panel.address";
    static final Set<String> PANEL_HOSTS = Set.of("panel.nimbus.example", "panel.example", "app.vendor.example");
    static final Pattern IPV4_LITERAL = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");

    public final List<Interceptor> interceptors;
    public final SocketFactory socketFactory;
    public final SocketPlatform platform;
    public final X509TrustManager trustManager;
    public final SSLSocketFactory sslSocketFactory;
    public final CertificatePinner pinner;

    public HttpClient(Interceptor... interceptors) {
        this.interceptors = List.of(interceptors);
        this.socketFactory = new ProtectedSocketFactory();
        this.platform = SocketPlatform.get();
        this.trustManager = platform.platformTrustManager();
        this.sslSocketFactory = platform.newSslSocketFactory(trustManager);
        this.pinner = new CertificatePinner(new PinningChainCleaner(new TrustAnchorSet(trustManager.getAcceptedIssuers())), Collections.emptySet());
    }

    /** A call on INSTANCE for {@code url}; {@code headers} maps names to values, {@code body} may be null. */
    public static ProxySession newRequest(String url, String method, Payload body, Map headers) {
        HeadersBuilder builder = new HeadersBuilder(headers.size());
        Iterator iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            builder.add((String) entry.getKey(), (String) entry.getValue());
        }
        return INSTANCE.newCall(new Request(Url.parse(url), method, builder.build(), body));
    }

    public ProxySession newCall(Request request) {
        return new ProxySession(this, request);
    }

    /**
     * Last step of the chain: connects, secures the socket for https, then writes the request and
     * reads the response headers. On any failure the socket is closed and the error rethrown.
     */
    Response send(ProxySession call, Request request) throws IOException {
        if (call.canceled) {
            throw new IOException("Canceled");
        }
        EventListener listener = call.listener;
        Url url = request.url;
        listener.dnsStart(call, url.host);
        List<InetSocketAddress> addresses = resolve(url);

        Socket socket = null;
        IOException connectError = null;
        for (InetSocketAddress address : addresses) {
            listener.connectStart(call, address, Proxy.NO_PROXY);
            try {
                socket = socketFactory.createSocket(address.getAddress(), address.getPort());
                break;
            } catch (IOException e) {
                listener.connectFailed(call, address, Proxy.NO_PROXY, e);
                connectError = e;
            }
        }
        if (socket == null) {
            throw connectError;
        }
        call.socket = socket;
        Socket current = socket;
        try {
            // A cancel that came before the socket was stored did not see it.
            if (call.canceled) {
                throw new IOException("Canceled");
            }
            Handshake handshake = null;
            HttpProtocol protocol = HttpProtocol.HTTP_1_1;
            if (url.https) {
                listener.secureConnectStart(call);
                SSLSocket ssl = (SSLSocket) sslSocketFactory.createSocket(socket, url.host, url.port, true);
                current = ssl;
                call.socket = ssl;
                // The trust manager checks the certificate against the URL host during the handshake.
                SSLParameters parameters = ssl.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(parameters);
                platform.configureTlsExtensions(ssl, url.host, List.of(HttpProtocol.HTTP_1_1));
                ssl.startHandshake();
                handshake = Handshake.get(ssl.getSession());
                // Conscrypt's trust manager skips the host name check (PassThroughHostnameVerifier),
                // so the certificate is checked against the URL host here as well.
                X509Certificate leaf = (X509Certificate) handshake.peerCertificates().get(0);
                if (!verifyHostname(url.host, leaf)) {
                    throw new SSLPeerUnverifiedException("Hostname " + url.host + " not verified (certificate subject: "
                            + leaf.getSubjectX500Principal().getName() + ")");
                }
                pinner.check(url.host, new CleanedChainQuery(pinner, handshake, request));
                listener.secureConnectEnd(call, handshake);
                HttpProtocol selected = HttpProtocol.get(platform.getSelectedProtocol(ssl));
                if (selected != null) {
                    protocol = selected;
                }
            }
            listener.connectEnd(call, (InetSocketAddress) socket.getRemoteSocketAddress(), Proxy.NO_PROXY, protocol);
            Connection connection = new Connection(current, protocol, handshake);
            listener.connectionAcquired(call, connection);
            return new Exchange(call, connection).execute(request);
        } catch (Throwable thrown) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
            if (current != socket) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            // A cancelled call reports the cancel, not the error the closed socket caused.
            if (call.canceled && thrown instanceof IOException) {
                throw new IOException("Canceled", thrown);
            }
            throw thrown;
        }
    }

    /**
     * Whether {@code certificate} names {@code host}: an IP literal must equal one of its IP
     * address entries, a host name one of its DNS name entries, where a leading "*." stands for
     * exactly one label.
     */
    static boolean verifyHostname(String host, X509Certificate certificate) {
        try {
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            if (names == null) {
                return false;
            }
            boolean ipLiteral = host.indexOf(':') != -1 || IPV4_LITERAL.matcher(host).matches();
            String hostName = host.toLowerCase(Locale.ROOT);
            if (hostName.endsWith(".")) {
                hostName = hostName.substring(0, hostName.length() - 1);
            }
            for (List<?> entry : names) {
                int type = (Integer) entry.get(0);
                if (ipLiteral && type == 7) {
                    if (InetAddress.getByName(host).equals(InetAddress.getByName((String) entry.get(1)))) {
                        return true;
                    }
                } else if (!ipLiteral && type == 2) {
                    String pattern = ((String) entry.get(1)).toLowerCase(Locale.ROOT);
                    if (pattern.endsWith(".")) {
                        pattern = pattern.substring(0, pattern.length() - 1);
                    }
                    if (pattern.startsWith("*.")) {
                        String suffix = pattern.substring(1);
                        int labelLength = hostName.length() - suffix.length();
                        if (labelLength > 0 && hostName.endsWith(suffix) && hostName.lastIndexOf('.', labelLength - 1) == -1) {
                            return true;
                        }
                    } else if (pattern.equals(hostName)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (CertificateParsingException | UnknownHostException e) {
            return false;
        }
    }

    /**
     * The addresses to try for {@code url}: the jservice.panel.address override for a panel host
     * name when the property is set, else every address the name resolves to.
     */
    static List<InetSocketAddress> resolve(Url url) throws IOException {
        String override = System.getProperty(PANEL_ADDRESS_PROPERTY);
        String host = url.host;
        int port = url.port;
        if (override != null && !override.isEmpty() && PANEL_HOSTS.contains(url.host.toLowerCase(Locale.ROOT))) {
            host = override;
            int colon = override.lastIndexOf(':');
            if (override.startsWith("[")) {
                // [IPv6] or [IPv6]:port
                int close = override.indexOf(']');
                host = override.substring(1, close);
                if (colon > close) {
                    port = Integer.parseInt(override.substring(colon + 1));
                }
            } else if (colon != -1 && override.indexOf(':') == colon) {
                host = override.substring(0, colon);
                port = Integer.parseInt(override.substring(colon + 1));
            }
        }
        InetAddress[] resolved = InetAddress.getAllByName(host);
        List<InetSocketAddress> result = new ArrayList<>(resolved.length);
        for (InetAddress address : resolved) {
            result.add(new InetSocketAddress(address, port));
        }
        return result;
    }
}
