package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.*;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import androidx.window.sidecar.SidecarDisplayFeature;
import io.flutter.view.AccessibilityBridge;
import java.util.List;
import java.util.logging.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UiFragmentsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aStringTravelsAsUtf8InADirectBuffer() {
        var message = Utf8Codec.INSTANCE.serialize("caf\u00e9 \u2713");
        assertTrue(message.isDirect());
        assertEquals(9, message.position());
        message.flip();
        assertEquals("caf\u00e9 \u2713", Utf8Codec.INSTANCE.deserialize(message));
        assertNull(Utf8Codec.INSTANCE.serialize(null));
    }

    @Test
    public void aWarningIsLoggedLineByLineInPiecesOf4000UnderTheCutLoggerName() {
        var record = new LogRecord(Level.WARNING, "first\n" + "x".repeat(4500));
        record.setLoggerName("com.lorvoro.jservice_client.http");
        ShadowLog.clear();
        LogHandler.INSTANCE.publish(record);
        var logs = ShadowLog.getLogsForTag("com.lorvoro.jservice_cl");
        assertEquals(3, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("first", logs.get(0).msg);
        assertEquals(4000, logs.get(1).msg.length());
        assertEquals(500, logs.get(2).msg.length());
    }

    @Test
    public void touchExplorationOffEndsTheHoverAndLetsTheHostSkipDrawing() {
        var bridge = new AccessibilityBridge();
        bridge.o = new SemanticsEntry(7);
        var host = new RenderHostView(context);
        host.engine = new RenderHostView.Engine(new RenderHostView.Renderer(new RenderHostView.Jni(false)));
        bridge.r = new AccessibilityChangeHandler(host);
        var listener = new AccessibilityListener(bridge,
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE));
        bridge.j(true);
        listener.onTouchExplorationStateChanged(false);
        assertFalse(bridge.accessibleNavigation);
        assertArrayEquals(new int[]{7, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT}, bridge.sentEvents.get(0));
        assertNull(bridge.o);
        assertTrue(host.willNotDraw());
        listener.onTouchExplorationStateChanged(true);
        assertFalse(host.willNotDraw());
    }

    @Test
    public void hoverGoesToTheBridgeFirst() {
        var view = new HoverAwareView(context, 100, 100, 0);
        var hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 5, 5, 0);
        assertFalse(view.onHoverEvent(hover));
        view.hoverHandler = new AccessibilityEventsRelay();
        view.hoverHandler.bridge = new AccessibilityBridge() {
            @Override
            public boolean onAccessibilityHoverEvent(MotionEvent event, boolean ignorePlatformViews) {
                return event == hover && ignorePlatformViews;
            }
        };
        assertTrue(view.onHoverEvent(hover));
    }

    private static SidecarDisplayFeature feature(int type, int bottom) {
        var feature = new SidecarDisplayFeature();
        feature.setType(type);
        feature.setRect(new Rect(0, 100, 200, bottom));
        return feature;
    }

    @Test
    public void onlyAFoldWithAreaIsAValidFeature() {
        assertEquals(false, FoldFeatureFilter.INSTANCE.invoke(feature(SidecarDisplayFeature.TYPE_FOLD, 110)));
        assertEquals(true, FoldFeatureFilter.INSTANCE.invoke(feature(SidecarDisplayFeature.TYPE_FOLD, 100)));
        assertEquals(true, FoldFeatureFilter.INSTANCE.invoke(feature(SidecarDisplayFeature.TYPE_HINGE, 110)));
        assertEquals("WindowLayoutInfo{ DisplayFeatures[fold, hinge] }", new WindowLayoutInfo(List.of("fold", "hinge")).toString());
    }
}
