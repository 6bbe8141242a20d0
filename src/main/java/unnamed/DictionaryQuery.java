package unnamed;

import java.util.List;

public final class DictionaryQuery extends FunctionBase implements CancelCheck {
    public DictionaryQuery(Store store, Keys key, Params params) {
        super(0);
        this.store = store;
        this.contentRange = key;
        this.params = params;
    }

    public final Store store;
    public final Keys contentRange;
    public final Params params;

    @Override
    public final Object compute() {
        final XrayConfigUtils utils = this.store.utils;
        final List<String> keys = this.contentRange.values();
        // Filters the key values using params.options.key, and the result becomes the computed
        // value.
        return utils.filterAddresses(params.options.key, keys);
    }

}
