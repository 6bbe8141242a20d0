/*
 * Tracks one HTTP call as an event listener: each callback overwrites volatile fields for the
 * current phase, protocol, TLS version, status and System.nanoTime stamps. callStart registers the
 * logger in Diagnostics.pendingRequests and writes a start line; completion, call failure and
 * connect failure are passed to Diagnostics.recordHttpEvent along with this logger. logLine reads
 * the fields into one key=value line and adds a timing part only for stages that were reached.
 * Each connect attempt clears the per-attempt fields, but startNanos is never reset, so
 * elapsed_ms, connect_ms and headers_ms always count from construction.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Instant;

/** Event listener that tracks one HTTP call's phases and timings for the diagnostics log. */
public final class HttpEventLogger extends EventListener {
    /**
     * Drawn from the shared Diagnostics counter when the logger is built, so ids rise in creation
     * order; the id is the key under which callStart stores this logger.
     */
    public final long requestId = Diagnostics.idCounter.incrementAndGet();
    public final Operation operation;
    public final boolean appUpdate;
    public final long startNanos;

    /**
     * Each field is volatile and logLine reads each one once into a local. The fields are not
     * written together, though, so one line can mix values from neighbouring callbacks.
     */
    public volatile String phase;
    public volatile String protocol;
    public volatile String tlsVersion;
    public volatile int attempt;
    public volatile Integer httpStatus;
    public volatile Long connectNanos;
    public volatile Long tlsStartNanos;
    public volatile Long tlsEndNanos;
    public volatile Long headersEndNanos;
    public volatile Long bodyEndNanos;

    public HttpEventLogger(Request req) {
        // The label is built from the method and the path with the API prefix removed. For
        // example, a path of "/api/app/v1/devices" yields "/devices".
        operation = Operation.FACTORY.create(req.method, Strings.removePrefix(req.url.encodedPath(), "/api/app/v1"));
        // Calls whose base URL matches the releases path log operation=app-update in place of the
        // operation label.
        appUpdate = Strings.startsWith(req.url.encodedPath(), "/api/app/v1/releases/android/", /* ignoreCase= */ false);
        // This is the baseline for elapsed_ms, connect_ms and headers_ms.
        startNanos = System.nanoTime();
        phase = "starting";
        protocol = "unknown";
        tlsVersion = "unknown";
    }

    @Override
    public void callStart(ProxySession call) {
        Diagnostics instance = Diagnostics.instance;
        // The logger is put into pendingRequests and the start line is appended while the
        // Diagnostics instance lock is held.
        synchronized (instance) {
            Diagnostics.pendingRequests.put(requestId, this);
            Instant now = Instant.now();
            String line = logLine();
            Diagnostics.appendLine(now + " level=info stage=http-start " + line);
        }
    }

    @Override
    public void callEnd(ProxySession call) {
        // The phase is set before recording so the final line reads phase=complete. callFailed
        // leaves the phase at the last stage reached, which shows where the call stopped.
        phase = "complete";
        Diagnostics.recordHttpEvent("http-complete", this, null, true);
    }

    @Override
    public void callFailed(ProxySession call, IOException ioe) {
        Diagnostics.recordHttpEvent("http-failed", this, ioe, true);
    }

    @Override
    public void connectStart(ProxySession call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        // getClass() here only forces a NullPointerException when the address is null.
        inetSocketAddress.getClass();
        phase = "tcp-connect";
        // The first connect makes attempt=1. The resets below stop a failed route's status or
        // timings from appearing on the next attempt's line.
        attempt += 1;
        protocol = "unknown";
        tlsVersion = "unknown";
        httpStatus = null;
        connectNanos = null;
        tlsStartNanos = null;
        tlsEndNanos = null;
        headersEndNanos = null;
        bodyEndNanos = null;
    }

    @Override
    public void connectEnd(ProxySession call, InetSocketAddress inetSocketAddress, Proxy proxy, HttpProtocol httpProtocol) {
        inetSocketAddress.getClass();
        connectNanos = System.nanoTime();
        phase = "connected";
        // With no protocol it stays "unknown".
        protocol = httpProtocol != null ? httpProtocol.protocolName : "unknown";
    }

    @Override
    public void connectFailed(ProxySession call, InetSocketAddress inetSocketAddress, Proxy proxy, IOException ioe) {
        inetSocketAddress.getClass();
        Diagnostics.recordHttpEvent("http-connect-failed", this, ioe, false);
    }

    @Override
    public void secureConnectStart(ProxySession call) {
        phase = "tls-handshake";
        tlsStartNanos = System.nanoTime();
    }

    @Override
    public void secureConnectEnd(ProxySession call, Handshake handshake) {
        tlsEndNanos = System.nanoTime();
        // The pattern switch accepts null, so a missing handshake, or any version other than TLS
        // 1.3 or 1.2, yields "other".
        tlsVersion = switch (handshake != null ? handshake.version : null) {
            case TLS_1_3 -> "TLS1.3";
            case TLS_1_2 -> "TLS1.2";
            case null, default -> "other";
        };
    }

    @Override
    public void connectionAcquired(ProxySession call, Connection connection) {
        connection.getClass();
        // This overwrites any protocol set by connectEnd.
        protocol = connection.protocol.protocolName;
    }

    @Override
    public void dnsStart(ProxySession call, String domainName) {
        phase = "dns";
    }

    @Override
    public void requestHeadersStart(ProxySession call) {
        phase = "request-headers";
    }

    @Override
    public void requestHeadersEnd(ProxySession call, Request req) {
        // Without a request body the phase moves straight to awaiting response headers. With a
        // body it stays request-headers until requestBodyStart runs.
        if (req.body == null) {
            phase = "response-headers";
        }
    }

    @Override
    public void requestBodyStart(ProxySession call) {
        phase = "request-body";
    }

    @Override
    public void requestBodyEnd(ProxySession call) {
        phase = "response-headers";
    }

    @Override
    public void responseHeadersStart(ProxySession call) {
        phase = "response-headers";
    }

    @Override
    public void responseHeadersEnd(ProxySession call, Response response) {
        headersEndNanos = System.nanoTime();
        httpStatus = response.code;
        // The protocol the response reports replaces the one recorded at connect time.
        protocol = response.protocolInfo.protocolName;
    }

    @Override
    public void responseBodyStart(ProxySession call) {
        phase = "response-body";
    }

    @Override
    public void responseBodyEnd(ProxySession call) {
        // body_ms is measured from headersEndNanos, not from the start of the call.
        bodyEndNanos = System.nanoTime();
    }

    public String logLine() {
        long requestId = this.requestId;
        String operation = appUpdate ? "app-update" : this.operation.label;
        String phase = this.phase;
        String protocol = this.protocol;
        String tlsVersion = this.tlsVersion;
        int attempt = this.attempt;
        // The end value is non-null here, so elapsed_ms is always a number and never "null".
        Long elapsed = elapsedMillis(System.nanoTime(), startNanos);

        Integer httpStatus = this.httpStatus;
        String headersPart = "";
        // http= appears only once responseHeadersEnd has stored a status.
        String httpPart = httpStatus != null ? Strings.prefixed(" http=", httpStatus.intValue()) : "";

        Long connectMillis = elapsedMillis(connectNanos, startNanos);
        String connectPart = connectMillis != null ? " connect_ms=" + connectMillis.longValue() : "";

        Long tlsStartNanos = this.tlsStartNanos;
        String tlsPart = "";
        // tls_ms needs both stamps. For example, a start of 1_000_000 ns and an end of 6_500_000
        // ns give 5 ms.
        if (tlsStartNanos != null) {
            Long tlsMillis = elapsedMillis(tlsEndNanos, tlsStartNanos.longValue());
            if (tlsMillis != null) {
                tlsPart = " tls_ms=" + tlsMillis.longValue();
            }
        }

        // headers_ms counts from construction, so it includes DNS, connect and TLS time.
        Long headersMillis = elapsedMillis(this.headersEndNanos, startNanos);
        if (headersMillis != null) {
            headersPart = " headers_ms=" + headersMillis.longValue();
        }

        Long headersEndNanos = this.headersEndNanos;
        String bodyPart = "";
        if (headersEndNanos != null) {
            // For example, headers ending at 40_000_000 ns and the body ending at 52_300_000 ns
            // give body_ms=12.
            Long bodyMillis = elapsedMillis(bodyEndNanos, headersEndNanos.longValue());
            if (bodyMillis != null) {
                bodyPart = " body_ms=" + bodyMillis.longValue();
            }
        }
        // A typical result looks like "request=7 operation=app-update phase=complete protocol=h2
        // tls=TLS1.3 attempt=1 elapsed_ms=130 http=200 connect_ms=20 tls_ms=15 headers_ms=90
        // body_ms=40".
        return "request=" + requestId + " operation=" + operation + " phase=" + phase + " protocol=" + protocol
                + " tls=" + tlsVersion + " attempt=" + attempt + " elapsed_ms=" + elapsed + httpPart + connectPart
                + tlsPart + headersPart + bodyPart;
    }

    /** Milliseconds from {@code atNanos} to {@code endNanos}, clamped at zero; null when not yet reached. */
    public static Long elapsedMillis(Long endNanos, long atNanos) {
        // For example, an end of 5_900_000 and a start of 2_000_000 leave 3_900_000 ns, which
        // truncates to 3 ms. An end earlier than the start is clamped to 0.
        if (endNanos != null) {
            long aheadByNanos = endNanos.longValue() - atNanos;
            return (aheadByNanos < 0 ? 0L : aheadByNanos) / 1000000L;
        }
        return null;
    }
}
