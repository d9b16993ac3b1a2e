/*
 * Draws the text in white with a paint whose size is the dp size times the display density. Every
 * line is measured first, and the bitmap is as wide as the widest line and as tall as the line
 * height times the number of lines. Each line is then drawn at its own baseline, shifted by the
 * alignment, and the bitmap is returned wrapped in a BitmapDrawable.
 */
package render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws a (possibly multi-line) text into the image a text sticker shows.
 */
public class TextRenderer {

    /**
     * @param size  text size in dp
     * @param align "LEFT", "CENTER" or "RIGHT": where each line sits within the widest one
     */
    public static Drawable render(String text, float size, Typeface typeface, String align) {
        // Density comes from the system display metrics, not from an app context.
        Resources resources = Resources.getSystem();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(typeface);
        paint.setTextSize(size * resources.getDisplayMetrics().density);
        // The limit of -1 keeps trailing empty lines, so "a\n" gives two lines and a bitmap two
        // lines tall.
        String[] lines = text.split("\n", -1);
        // Starting at 1 keeps the bitmap at least one pixel wide for empty text, because
        // createBitmap rejects a width of zero.
        float maxWidth = 1;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, paint.measureText(line));
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so this is the full height from the top of a line to the bottom of
        // its descenders.
        float lineHeight = Math.max(1, metrics.descent - metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(maxWidth), (int) Math.ceil(lineHeight * lines.length), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            float x = 0;
            // Any other align value leaves x at 0, which is left alignment.
            if ("CENTER".equals(align)) {
                x = (maxWidth - paint.measureText(lines[i])) / 2;
            } else if ("RIGHT".equals(align)) {
                x = maxWidth - paint.measureText(lines[i]);
            }
            canvas.drawText(lines[i], x, i * lineHeight - metrics.ascent, paint);
        }
        return new BitmapDrawable(resources, bitmap);
    }
}
