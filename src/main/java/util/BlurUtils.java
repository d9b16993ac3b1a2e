package util;

import android.graphics.Bitmap;

/**
 * Box blur (three passes, close to a Gaussian) of a bitmap. The level is a blur strength; the
 * radius grows with it and with the bitmap size, so a level looks alike at any resolution.
 */
public class BlurUtils {

    public static Bitmap blur(Bitmap source, int level) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Always a new mutable copy, even at level 0, so the caller owns the result apart from the
        // source.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        if (level <= 0) {
            return result;
        }
        // Radius example: level 5 on a 2000-pixel-wide bitmap gives 5*2000/1000 = 10, a window of
        // 21. Small bitmaps still get at least 1.
        int radius = Math.max(1, level * Math.max(width, height) / 1000);
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            // Horizontal runs go from pixels to buffer. The vertical pass then treats columns as
            // lines (step width, lineStep 1) and writes back to pixels, so each pass ends in
            // pixels.
            boxBlur(pixels, buffer, width, height, radius, 1, width);
            boxBlur(buffer, pixels, height, width, radius, width, 1);
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each line of src over a window of 2*radius+1 and writes it to dst. Lines are
     * lineCount long runs of length pixels, step apart inside a line and lineStep apart between
     * lines; edges repeat the border pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int length, int lineCount, int radius, int step, int lineStep) {
        // The largest sum is 255 times the window, which stays far inside int range for any real
        // radius.
        int window = radius * 2 + 1;
        for (int line = 0; line < lineCount; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                // Indices are clamped, so a radius longer than the line repeats the edge pixel
                // rather than reading out of bounds.
                int c = src[start + clamp(i, length) * step];
                // The unsigned shift keeps alpha from being sign-extended.
                a += c >>> 24;
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates, so each pass can darken a channel by less than one
                // step.
                dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int out = src[start + clamp(i - radius, length) * step];
                int in = src[start + clamp(i + radius + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }
}
