/*
 * Hooks a call reports its phases to: the start, end or failure of the call, a DNS lookup,
 * connecting with an optional TLS handshake, acquiring a connection, and the request and response
 * headers and bodies. A listener that tracks only timing can override start and end pairs and
 * leave the rest alone.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Receives the phases of one call as they happen. Every method does nothing here; subclasses
 * override the ones they track.
 */
public abstract class EventListener {

    public void callStart(ProxySession call) {
    }

    public void callEnd(ProxySession call) {
    }

    public void callFailed(ProxySession call, IOException ioe) {
    }

    public void dnsStart(ProxySession call, String domainName) {
    }

    public void connectStart(ProxySession call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    }

    public void secureConnectStart(ProxySession call) {
    }

    /**
     * Receives the Handshake of the TLS session just set up, which is the same kind of value that
     * Connection keeps.
     */
    public void secureConnectEnd(ProxySession call, Handshake handshake) {
    }

    public void connectEnd(ProxySession call, InetSocketAddress inetSocketAddress, Proxy proxy, HttpProtocol protocol) {
    }

    /**
     * Gets the address and proxy of the attempt that failed together with its exception, so a
     * listener can tell which route broke.
     */
    public void connectFailed(ProxySession call, InetSocketAddress inetSocketAddress, Proxy proxy, IOException ioe) {
    }

    public void connectionAcquired(ProxySession call, Connection connection) {
    }

    public void requestHeadersStart(ProxySession call) {
    }

    public void requestHeadersEnd(ProxySession call, Request request) {
    }

    public void requestBodyStart(ProxySession call) {
    }

    public void requestBodyEnd(ProxySession call) {
    }

    public void responseHeadersStart(ProxySession call) {
    }

    public void responseHeadersEnd(ProxySession call, Response response) {
    }

    public void responseBodyStart(ProxySession call) {
    }

    public void responseBodyEnd(ProxySession call) {
    }
}
