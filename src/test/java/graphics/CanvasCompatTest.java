/*
 * Checks that CanvasCompat.saveLayerAlpha pushes exactly one save level on a bitmap canvas and
 * returns a count that restoreToCount takes back to the earlier level.
 */
package graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasCompatTest {
    @Test
    public void saveCountRestoresTheCanvas() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        int before = canvas.getSaveCount();
        int count = CanvasCompat.saveLayerAlpha(canvas, 0, 0, 10, 10, 128);
        assertEquals(before + 1, canvas.getSaveCount());
        canvas.restoreToCount(count);
        assertEquals(before, canvas.getSaveCount());
    }
}
