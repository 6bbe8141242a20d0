// Stand-in for androidx.window.sidecar.SidecarDisplayFeature (the vendor sidecar API of the
// androidx window library): a display feature with its type and its bounds on screen.
package androidx.window.sidecar;

import android.graphics.Rect;

/**
 * A physical feature of the display, such as a fold or a hinge.
 */
public final class SidecarDisplayFeature {
    public static final int TYPE_FOLD = 1;
    public static final int TYPE_HINGE = 2;

    private int type;
    private Rect rect = new Rect();

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Rect getRect() {
        return this.rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
