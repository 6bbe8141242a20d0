package unnamed;

/**
 * Hands a rendering view's hover events to the accessibility bridge, once one is attached.
 */
public final class AccessibilityEventsRelay {
    public io.flutter.view.AccessibilityBridge bridge;
}
