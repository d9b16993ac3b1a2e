/*
 * Renders StickerViewImage in a 120 x 100 view with its drawing square set to 100, and reads
 * pixels from getSnapshot. Covers four background types (blurred image, tiled pattern, flat
 * colour, vertical gradient). Also covers a shape mask that limits the photo sticker to the shape,
 * a border bitmap drawn over every sticker, and replaceSticker keeping the old sticker's matrix.
 * Native graphics mode makes Bitmap and Canvas produce real pixels, so the pixel asserts are
 * meaningful.
 */
package com.xiaopo.flying.sticker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class StickerViewImageTest {
    private StickerViewImage view;

    @Before
    public void setUp() {
        // There is no window, so measure and layout give the view its 120 x 100 size by hand.
        view = new StickerViewImage(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 120, 100);
        // Sets the square that the pattern and gradient are measured against. Columns 100 to 119
        // lie outside it.
        view.setSize(100);
    }

    private static Bitmap bitmap(int width, int... colors) {
        // The height is colors.length / width, so colors must fill whole rows. For example, width
        // 2 with {RED, BLUE} gives a 2 x 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, colors.length / width, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < colors.length; i++) {
            // Index i goes to column i % width and row i / width. With width 2, index 1 lands at
            // (1, 0).
            bitmap.setPixel(i % width, i / width, colors[i]);
        }
        return bitmap;
    }

    @Test
    public void drawsEachBackgroundType() {
        view.setBackgroundType(StickerViewImage.BackgroundType.BLUR);
        view.setbImage(bitmap(1, Color.GREEN));
        // A one-pixel green image, once blurred and spread over the view, is still green at the
        // corner.
        assertEquals(Color.GREEN, view.getSnapshot().getPixel(99, 99));

        // A pattern keeps its size and is tiled over the size x size square only.
        view.setBackgroundType(StickerViewImage.BackgroundType.PATTERN);
        view.setbImage(bitmap(2, Color.RED, Color.BLUE));
        Bitmap pattern = view.getSnapshot();
        // The 2 px tile keeps its size from origin 0, so even columns such as 50 are red and odd
        // ones such as 51 are blue.
        assertEquals(Color.RED, pattern.getPixel(50, 7));
        assertEquals(Color.BLUE, pattern.getPixel(51, 7));
        // Column 110 is past size 100, so the pattern leaves it transparent.
        assertEquals(Color.TRANSPARENT, pattern.getPixel(110, 7));

        view.setBackgroundType(StickerViewImage.BackgroundType.COLOR);
        view.setColor(new int[]{Color.YELLOW});
        // A flat colour fills the whole view, including column 110 outside the square.
        assertEquals(Color.YELLOW, view.getSnapshot().getPixel(110, 50));

        view.setBackgroundType(StickerViewImage.BackgroundType.GRADIENT);
        view.setColor(new int[]{Color.BLACK, Color.WHITE});
        Bitmap gradient = view.getSnapshot();
        // Black at the top to white at size, sampled at pixel centres.
        assertEquals(0, Color.red(gradient.getPixel(10, 0)), 3);
        // The gradient runs from y 0 to 100. Pixel centre 50.5 gives about 50.5 / 100 * 255 ≈ 129,
        // within 3 of 128. Row 0 gives about 1, and row 99 gives about 254.
        assertEquals(128, Color.red(gradient.getPixel(10, 50)), 3);
        // Column 110 still gets the gradient, so it spans the full width and not only the square.
        assertEquals(255, Color.blue(gradient.getPixel(110, 99)), 3);
    }

    @Test
    public void shapeMaskShowsThePhotoOnlyInsideTheShape() {
        view.setBackgroundType(StickerViewImage.BackgroundType.COLOR);
        view.setColor(new int[]{Color.BLUE});
        // The 10 px photo is scaled to (100 - 50) / 10 = 5 and centred: 35..85 across, 25..75 down.
        view.addSticker(new DrawableSticker(StickerViewTest.solid(10, Color.RED)));
        Bitmap shape = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        shape.eraseColor(Color.TRANSPARENT);
        // Only the centre pixel of the 10 px shape is opaque, so most of the photo is masked away.
        shape.setPixel(5, 5, Color.BLACK);
        view.setShape(shape);

        Bitmap snapshot = view.getSnapshot();
        // This point lies under the opaque part of the mask, so the photo shows.
        assertEquals(Color.RED, snapshot.getPixel(55, 55));
        // This point is inside the photo's bounds but outside the mask, so the blue background
        // shows.
        assertEquals(Color.BLUE, snapshot.getPixel(40, 30));
        // This point is outside the photo altogether.
        assertEquals(Color.BLUE, snapshot.getPixel(5, 5));
    }

    @Test
    public void borderIsDrawnOverEveryStickerNotOnlyTheSelectedOne() {
        // 50 px each: the first moved to 5..55 across, the second (selected) at 35..85.
        DrawableSticker first = new DrawableSticker(StickerViewTest.solid(10, Color.RED));
        view.addSticker(first);
        // The move comes after adding, and the second sticker becomes current when added, so the
        // first is the unselected one.
        first.getMatrix().postTranslate(-30f, 0f);
        view.addSticker(new DrawableSticker(StickerViewTest.solid(10, Color.BLUE)));
        view.setBorderBitmap(bitmap(1, Color.GREEN));

        Bitmap snapshot = view.getSnapshot();
        // Column 15 lies in the first sticker (5 to 55) and column 70 in the second (35 to 85).
        // Both must show the green border.
        assertEquals(Color.GREEN, snapshot.getPixel(15, 50));
        assertEquals(Color.GREEN, snapshot.getPixel(70, 50));
    }

    @Test
    public void replaceStickerKeepsTheMatrix() {
        DrawableSticker photo = new DrawableSticker(StickerViewTest.solid(10, Color.RED));
        view.addSticker(photo);
        // Rotating about the photo's centre (60, 50) and then shifting gives a matrix that is not
        // the identity, so the comparison is meaningful.
        photo.getMatrix().postRotate(30f, 60f, 50f);
        photo.getMatrix().postTranslate(5f, -4f);
        float[] before = new float[9];
        photo.getMatrix().getValues(before);

        DrawableSticker filtered = new DrawableSticker(StickerViewTest.solid(10, Color.BLUE));
        // Returns true because a current sticker exists to be replaced.
        assertTrue(view.replaceSticker(filtered));

        float[] after = new float[9];
        filtered.getMatrix().getValues(after);
        // All nine matrix values must carry over within 1e-3.
        assertArrayEquals(before, after, 1e-3f);
        assertSame(filtered, view.getCurrentSticker());
        assertEquals(1, view.getStickerCount());
        // The shift moves the centre from (60, 50) to (65, 46), so (65, 54) lies inside the new
        // blue sticker.
        assertEquals(Color.BLUE, view.getSnapshot().getPixel(65, 54));
    }
}
