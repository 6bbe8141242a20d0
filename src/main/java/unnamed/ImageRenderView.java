package unnamed;

import android.content.Context;
import android.view.View;

/**
 * A view that shows rendered frames as images of a fixed size; kind tells what it renders (the
 * background or an overlay).
 */
public class ImageRenderView extends View {
    public final int imageWidth;
    public final int imageHeight;
    public final int kind;

    public ImageRenderView(Context context, int width, int height, int kind) {
        super(context);
        this.imageWidth = width;
        this.imageHeight = height;
        this.kind = kind;
    }
}
