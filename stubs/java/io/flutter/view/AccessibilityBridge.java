// Stand-in for the Flutter embedding's accessibility bridge (io.flutter.view.AccessibilityBridge),
// with the obfuscated member names the app's listener uses (t, o, r, j, g). It keeps the state
// those members touch and records the calls made on it.
package io.flutter.view;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccessibilityChangeHandler;
import unnamed.SemanticsEntry;

/**
 * Bridges the rendered semantics tree to Android accessibility.
 */
public class AccessibilityBridge {
    // Set once the bridge is released; a released bridge ignores state changes.
    public boolean t;
    // The semantics node the pointer is hovering over, if any.
    public SemanticsEntry o;
    // Told when accessibility or touch exploration changes.
    public AccessibilityChangeHandler r;

    // Last value passed to j.
    public boolean accessibleNavigation;
    // Each call to g as {virtualViewId, eventType}, in order.
    public final List<int[]> sentEvents = new ArrayList<>();

    /**
     * Hover events are not consumed: the stand-in has no semantics tree to hit-test.
     */
    public boolean onAccessibilityHoverEvent(MotionEvent event, boolean ignorePlatformViews) {
        return false;
    }

    /**
     * Sets whether accessible navigation is on.
     */
    public void j(boolean enabled) {
        this.accessibleNavigation = enabled;
    }

    /**
     * Sends an accessibility event of eventType for the virtual view virtualViewId (256 =
     * AccessibilityEvent.TYPE_VIEW_HOVER_EXIT).
     */
    public void g(int virtualViewId, int eventType) {
        this.sentEvents.add(new int[]{virtualViewId, eventType});
    }
}
