package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view that hosts the rendering engine's output. Whether it draws at all depends on the
 * engine's software rendering switch.
 */
public class RenderHostView extends FrameLayout {
    public Engine engine;

    public RenderHostView(Context context) {
        super(context);
    }

    /**
     * The engine attached to the view.
     */
    public static final class Engine {
        public final Renderer renderer;

        public Engine(Renderer renderer) {
            this.renderer = renderer;
        }
    }

    /**
     * The engine's renderer.
     */
    public static final class Renderer {
        public final Jni jni;

        public Renderer(Jni jni) {
            this.jni = jni;
        }
    }

    /**
     * The native side of the engine, reduced to the switch the shell was started with.
     */
    public static final class Jni {
        private final boolean softwareRenderingEnabled;

        public Jni(boolean softwareRenderingEnabled) {
            this.softwareRenderingEnabled = softwareRenderingEnabled;
        }

        public final boolean getIsSoftwareRenderingEnabled() {
            return this.softwareRenderingEnabled;
        }
    }
}
