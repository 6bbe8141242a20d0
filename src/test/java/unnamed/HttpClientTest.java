package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.net.VpnService;
import com.lorvoro.jservice_client.Panel;
import com.lorvoro.jservice_client.TunnelService;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.security.cert.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.SSLPeerUnverifiedException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    // The panel client as the app builds it (approving panel.example), made once the trust store is set.
    private static HttpClient client() throws Exception {
        Panel.shared();
        return new HttpClient(new ApprovedEndpointInterceptor(() -> List.of(new Endpoint("panel.example"))));
    }

    // A cancel after 30 s turns a hang (e.g. a misframed body) into a failure.
    private static Response execute(ProxySession call) {
        var watchdog = Executors.newSingleThreadScheduledExecutor();
        watchdog.schedule(call::cancel, 30, TimeUnit.SECONDS);
        try {
            return call.execute();
        } finally {
            watchdog.shutdownNow();
        }
    }

    @Test
    public void panelPostGoesChunkedToTheApprovedEndpointAndIsLogged() throws Exception {
        var json = "{\"username\":\"alice\",\"password\":\"alice-pass-1\",\"device\":{}}".getBytes(UTF_8);
        var call = client().newCall(new Request(Url.parse("https://panel.nimbus.example/api/app/v1/auth/password"), "POST",
                new HeadersBuilder(1).add("Host", "panel.nimbus.example").build(), new Payload("application/json", json)));
        var response = execute(call);
        assertEquals("panel.example", response.request.url.host);
        assertNull(response.request.headers.get("Host"));
        assertEquals("application/json; charset=utf-8", response.headers.get("Content-Type"));
        assertTrue(response.body.getSession().readUtf8().contains("\"access_token\""));
        response.close();
        var logger = (HttpEventLogger) call.listener;
        var line = logger.logLine();
        assertTrue(line, line.matches("request=\\d+ operation=login-password phase=complete protocol=http/1.1 tls=TLS1.3 attempt=1"
                + " elapsed_ms=\\d+ http=200 connect_ms=\\d+ tls_ms=\\d+ headers_ms=\\d+ body_ms=\\d+"));
        assertTrue(Diagnostics.logLines.getLast().contains(" stage=http-complete request=" + logger.requestId + " "));
    }

    @Test
    public void aRequestForAnotherHostIsNotSent() throws Exception {
        var call = client().newCall(HttpRequests.buildGet("https://panel.example/api/app/v1/session"));
        var e = assertThrows(IOException.class, () -> execute(call));
        assertEquals("Request not sent", e.getMessage());
    }

    @Test
    public void theChainCleanerReachesThePanelCaAndRefusesAChainWithoutAnchor() throws Exception {
        Panel.shared();
        var store = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream("target/panel/server.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        var chain = store.getCertificateChain("server");
        X509Certificate leaf = (X509Certificate) chain[0], ca = (X509Certificate) chain[1];
        assertEquals(List.of(leaf, ca), new PinningChainCleaner(new TrustAnchorSet(ca)).clean("panel.example", List.of(leaf)));
        assertThrows(SSLPeerUnverifiedException.class,
                () -> new PinningChainCleaner(new TrustAnchorSet(leaf)).clean("panel.example", List.of(leaf, ca)));
    }

    @Implements(VpnService.class)
    public static class RefusingVpn extends ShadowVpnService {
        @Implementation @Override protected boolean protect(Socket socket) { return false; }
    }

    @Test
    @Config(shadows = RefusingVpn.class)
    public void aSocketTheTunnelWillNotProtectIsRefusedUnlessInProxyMode() throws Exception {
        TunnelService.instance = Robolectric.buildService(TunnelService.class).get();
        var factory = new ProtectedSocketFactory();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            var e = assertThrows(IOException.class, () -> factory.createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            assertEquals("Management socket protection failed", e.getMessage());
            TunnelService.instance.proxyMode = true;
            try (var socket = factory.createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                assertEquals(server.getLocalPort(), socket.getPort());
            }
        } finally {
            TunnelService.instance = null;
        }
    }

    @Test
    public void aStreamAcknowledgesHalfTheLocalWindowAndDeliversItsResetAfterTheBufferedBytes() throws Exception {
        var connection = new StreamConnection(new PeerSettings(), new PeerSettings(16384));
        var stream = new Stream(3, connection);
        var source = new StreamSource(stream, 1 << 20, false);
        source.buffer.write(new byte[20000], 0, 20000);
        var sink = new Buffer();
        assertEquals(1, source.read(1, sink));
        assertEquals(8192, source.read(100000, sink));
        assertEquals(Map.of(3, 8193L, 0, 8193L), connection.pendingWindowUpdates);
        stream.errorCode = 8;
        assertEquals(8192, source.read(100000, sink));
        assertEquals(3615, source.read(100000, sink));
        assertEquals(Map.of(3, 8193L, 0, 16385L), connection.pendingWindowUpdates);
        var reset = assertThrows(StreamResetException.class, () -> source.read(1, sink));
        assertEquals("stream was reset: CANCEL", reset.getMessage());

        var other = new StreamSource(new Stream(5, connection), 1 << 20, false);
        other.buffer.write(new byte[9000], 0, 9000);
        other.close();
        assertEquals(Map.of(3, 8193L, 0, 29000L), connection.pendingWindowUpdates);
    }
}
