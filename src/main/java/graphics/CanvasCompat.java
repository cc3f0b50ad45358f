/*
 * Saves a canvas layer with alpha, choosing the overload by Android API level.
 */
package graphics;

import android.graphics.Canvas;
import android.os.Build;

public abstract class CanvasCompat {

    public static int saveLayerAlpha(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        // Above Lollipop the overload without flags is used; Lollipop and older pass
        // ALL_SAVE_FLAG.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);

        return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
    }

}
