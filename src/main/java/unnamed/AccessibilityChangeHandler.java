package unnamed;

/**
 * Told when accessibility or touch exploration is switched; host is the view it updates (a
 * RenderHostView).
 */
public final class AccessibilityChangeHandler {
    public final Object host;

    public AccessibilityChangeHandler(Object host) {
        this.host = host;
    }
}
