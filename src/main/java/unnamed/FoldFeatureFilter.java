package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class FoldFeatureFilter extends FunctionBase implements Function1 {
    public static final FoldFeatureFilter INSTANCE = new FoldFeatureFilter(1);

    public FoldFeatureFilter(int i) {
        super(i);
    }

    // True when the feature is not a fold (type 1) or its bounds are empty.
    public final Boolean isInvalid(SidecarDisplayFeature feature) {
        return feature.getType() != SidecarDisplayFeature.TYPE_FOLD || feature.getRect().width() == 0 || feature.getRect().height() == 0;
    }

    /**
     * Untyped entry point that delegates to isInvalid; any other argument type throws
     * ClassCastException.
     */
    @Override
    public final Object invoke(Object obj) {
        return isInvalid((SidecarDisplayFeature) obj);
    }
}
