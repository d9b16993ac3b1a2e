/*
 * Checks that AppUtils.renderText wraps text to the screen width. A short word comes back
 * unchanged, and a long sentence breaks only at spaces. A single very long word is cut into
 * pieces, and every resulting line measures no wider than the screen with the same paint.
 */
package app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.FontUtils;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void renderTextBreaksALongLineToTheCanvasWidthAndKeepsAShortOne() {
        Context context = RuntimeEnvironment.getApplication();
        Typeface typeface = FontUtils.getTypeface(context, "fonts/AvenirLTStd-Roman.otf");
        float size = 30 * context.getResources().getDisplayMetrics().density;
        assertEquals("Hello", AppUtils.renderText(context, "Hello", size, typeface, Paint.Align.CENTER));

        // trim drops the final space, so joining the lines with spaces must give back exactly this
        // text.
        String text = "the quick brown fox jumps over the lazy dog ".repeat(12).trim();
        String result = AppUtils.renderText(context, text, size, typeface, Paint.Align.LEFT);
        String[] lines = result.split("\n");
        assertTrue(lines.length > 1);
        // Equality after turning breaks back into spaces shows that every break replaced a space
        // and no word was split.
        assertEquals(text, result.replace('\n', ' '));
        Paint paint = new Paint();
        paint.setTextSize(size);
        paint.setTypeface(typeface);
        String word = "w".repeat(500);
        String[] pieces = AppUtils.renderText(context, word, size, typeface, Paint.Align.RIGHT).split("\n");
        assertTrue(pieces.length > 1);
        // Joining with nothing shows that the word was cut without losing or adding characters.
        assertEquals(word, String.join("", pieces));
        for (String[] all : new String[][]{lines, pieces}) {
            for (String line : all) {
                // The line itself is the failure message, which shows which line is too wide.
                assertTrue(line, paint.measureText(line) <= AppUtils.getScreenSize(context)[0]);
            }
        }
    }
}
