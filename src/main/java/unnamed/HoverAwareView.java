/*
 * An image render view that offers each hover event to an accessibility relay's bridge first and
 * falls back to normal view handling.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public final class HoverAwareView extends ImageRenderView {
    public AccessibilityEventsRelay hoverHandler;

    public HoverAwareView(Context context, int width, int height, int kind) {
        super(context, width, height, kind);
    }

    @Override
    public final boolean onHoverEvent(MotionEvent motionEvent) {
        AccessibilityEventsRelay relay = this.hoverHandler;
        if (relay != null) {
            io.flutter.view.AccessibilityBridge bridge = relay.bridge;
            // The event is consumed only when both the relay and its bridge exist and the bridge
            // reports it handled.
            if (bridge == null ? false : bridge.onAccessibilityHoverEvent(motionEvent, true)) {
                return true;
            }
        }
        return super.onHoverEvent(motionEvent);
    }
}
