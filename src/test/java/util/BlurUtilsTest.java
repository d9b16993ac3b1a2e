/*
 * Blurs a bitmap that is black on its left half and white on its right, and checks the pixels on
 * both sides of the edge.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlurUtilsTest {

    @Test
    public void blurSoftensASharpEdgeAndLevelZeroKeepsIt() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        for (int y = 0; y < 100; y++) {
            for (int x = 50; x < 100; x++) {
                bitmap.setPixel(x, y, Color.WHITE);
            }
        }
        Bitmap sharp = BlurUtils.blur(bitmap, 0);
        assertEquals(Color.BLACK, sharp.getPixel(49, 50));
        assertEquals(Color.WHITE, sharp.getPixel(50, 50));

        Bitmap blurred = BlurUtils.blur(bitmap, 30);
        int left = Color.red(blurred.getPixel(49, 50));
        int right = Color.red(blurred.getPixel(50, 50));
        // At level 30 each side of the edge takes some colour from the other.
        assertNotEquals(0, left);
        assertNotEquals(255, right);
        // A pixel 49 columns from the edge stays pure black, so the blur reaches less far than
        // that.
        assertEquals(Color.BLACK, blurred.getPixel(0, 50));
        // The source keeps its white pixel, so blur does not change the bitmap it is given.
        assertEquals(Color.WHITE, bitmap.getPixel(50, 50));
    }
}
