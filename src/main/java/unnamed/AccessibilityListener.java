/*
 * Keeps an accessibility bridge and its host render view in step when touch exploration is
 * switched on or off. Each event first checks the bridge's t flag. It then handles the turn-off
 * case on the bridge. Last, if a change handler is attached, it resets the view's will-not-draw
 * flag.
 */
package unnamed;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Turning touch exploration off sends g(hovered id, TYPE_VIEW_HOVER_EXIT), then clears the entry.
 * The host view skips drawing only when software rendering is off and both accessibility and touch
 * exploration are off.
 */
public final class AccessibilityListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final io.flutter.view.AccessibilityBridge owner;
    public final AccessibilityManager accessibilityManager;

    public AccessibilityListener(io.flutter.view.AccessibilityBridge owner, AccessibilityManager accessibilityManager) {
        this.owner = owner;
        this.accessibilityManager = accessibilityManager;
    }

    @Override // android.view.accessibility.AccessibilityManager.TouchExplorationStateChangeListener
    public final void onTouchExplorationStateChanged(boolean touchExplorationEnabled) {
        io.flutter.view.AccessibilityBridge bridge = this.owner;
        // While the bridge's t flag is set, the event is ignored entirely, including the draw-flag
        // update below.
        if (bridge.t) {
            return;
        }
        if (!touchExplorationEnabled) {
            bridge.j(false);
            SemanticsEntry hovered = bridge.o;
            if (hovered != null) {
                bridge.g(hovered.id, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
                // Clearing the entry after the exit event means a later turn-off sends no second
                // exit for the same node.
                bridge.o = null;
            }
        }
        AccessibilityChangeHandler handler = bridge.r;
        if (handler != null) {
            // Accessibility state is read from the manager at each event, because the callback
            // argument covers only touch exploration.
            boolean isEnabled = this.accessibilityManager.isEnabled();
            RenderHostView view = (RenderHostView) handler.host;
            if (!view.engine.renderer.jni.getIsSoftwareRenderingEnabled()) {
                view.setWillNotDraw(!isEnabled && !touchExplorationEnabled);
            } else {
                view.setWillNotDraw(false);
            }
        }
    }
}
