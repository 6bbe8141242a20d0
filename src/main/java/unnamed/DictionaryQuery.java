/*
 * Works as a CancelCheck whose compute passes the request host and the list from the handshake's
 * peerCertificates to the store's utils.filterAddresses and returns what it gives back.
 */
package unnamed;

import java.util.List;

public final class DictionaryQuery extends FunctionBase implements CancelCheck {
    public DictionaryQuery(Store store, Handshake key, Request params) {
        super(0);
        this.store = store;
        this.contentRange = key;
        this.params = params;
    }

    public final Store store;
    public final Handshake contentRange;
    public final Request params;

    @Override
    public final Object compute() {
        final XrayConfigUtils utils = this.store.utils;
        final List<String> keys = this.contentRange.peerCertificates();
        return utils.filterAddresses(params.url.host, keys);
    }

}
