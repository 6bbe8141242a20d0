package unnamed;

import java.util.List;

public final class CleanedChainQuery extends FunctionBase implements CancelCheck {
    public CleanedChainQuery(CertificatePinner pinner, Handshake handshake, Request request) {
        super(0);
        this.pinner = pinner;
        this.handshake = handshake;
        this.request = request;
    }

    public final CertificatePinner pinner;
    public final Handshake handshake;
    public final Request request;

    @Override
    public final Object compute() {
        final XrayConfigUtils chainCleaner = this.pinner.chainCleaner;
        final List<String> peerCertificates = this.handshake.peerCertificates();
        // The peer's chain, rebuilt up to a trust anchor for the request's host, is the computed
        // value.
        return chainCleaner.clean(request.url.host, peerCertificates);
    }

}
