/*
 * Tests StickerView's touch handling and drawing in a 200 x 200 view laid out without a window. A
 * dynamic proxy stands in for the operation listener and records each callback's name, so tests
 * can assert the exact order of events. Covers adding and centring, click versus double tap within
 * the delay, dragging, a touch outside that deselects and returns false, and the delete icon. Also
 * covers colour tinting with its "-1" reset, and a text sticker's stroke and alpha. Native
 * graphics mode gives snapshots real pixels.
 */
package com.xiaopo.flying.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class StickerViewTest {
    /**
     * Listener method names in call order. Tests clear it to drop events from setup.
     */
    private final List<String> calls = new ArrayList<>();
    private StickerView view;

    @Before
    public void setUp() {
        view = new StickerView(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        // Every listener method, whatever its name, just appends that name to calls.
        view.setOnStickerOperationListener((StickerView.OnStickerOperationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{StickerView.OnStickerOperationListener.class},
                (proxy, method, args) -> calls.add(method.getName())));
    }

    /**
     * Package-visible so StickerViewImageTest can share it. It returns a square bitmap filled with
     * one colour.
     */
    static BitmapDrawable solid(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }

    private boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The return value says whether
        // the view consumed the event.
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(float x, float y) {
        // A down and an up at the same point with no move in between form a tap.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A 50 px sticker in a 200 px view is centred and scaled to 100 px: 50..150. */
    private DrawableSticker addRedSticker() {
        DrawableSticker sticker = new DrawableSticker(solid(50, Color.RED)).setStickerType(Sticker.StickerType.STICKER);
        view.addSticker(sticker);
        return sticker;
    }

    @Test
    public void addedStickerIsCentredAndCurrent() {
        DrawableSticker sticker = addRedSticker();

        assertSame(sticker, view.getCurrentSticker());
        assertEquals(1, view.getStickerCount());
        assertEquals(List.of("onStickerAdded"), calls);
        PointF centre = new PointF();
        sticker.getMappedCenter(centre, new float[2], new float[2]);
        // A 50 px sticker drawn 100 px wide is centred at 100 with scale 2.
        assertEquals(100f, centre.x, 0.01f);
        assertEquals(2f, sticker.getScale(), 0.01f);
    }

    @Test
    public void tapsClickAndDoubleTapWithinTheDelay() {
        addRedSticker();
        calls.clear();

        tap(100, 100);
        // A single tap reports only a click.
        assertEquals(List.of("onStickerClicked"), calls);
        tap(100, 100);
        // The second tap inside the delay reports a click first and then the double tap.
        assertEquals(List.of("onStickerClicked", "onStickerClicked", "onStickerDoubleTapped"), calls);

        calls.clear();
        // Robolectric's SystemClock follows the main looper, so idling 300 ms pushes the next tap
        // far enough on that it counts as a plain click again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tap(100, 100);
        assertEquals(List.of("onStickerClicked"), calls);
    }

    @Test
    public void dragMovesTheSticker() {
        DrawableSticker sticker = addRedSticker();
        calls.clear();

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A move of (30, 20) shifts the centre from (100, 100) to (130, 120).
        touch(MotionEvent.ACTION_MOVE, 130, 120);
        touch(MotionEvent.ACTION_UP, 130, 120);

        PointF centre = new PointF();
        sticker.getMappedCenter(centre, new float[2], new float[2]);
        assertEquals(130f, centre.x, 0.01f);
        assertEquals(120f, centre.y, 0.01f);
        // A drag reports only its finish, with no click.
        assertEquals(List.of("onStickerDragFinished"), calls);
    }

    @Test
    public void touchOutsideDeselectsAndPassesTheTouchOn() {
        addRedSticker();

        // (10, 10) is outside the sticker's 50 to 150 span. The view returns false so views below
        // get the touch, and it clears the current sticker.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 10, 10));
        assertNull(view.getCurrentSticker());
        // (60, 60) lies inside the sticker, so the touch is consumed and the sticker count stays
        // the same.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 60, 60));
        assertEquals(1, view.getStickerCount());
    }

    @Test
    public void deleteIconRemovesTheCurrentSticker() {
        DrawableSticker sticker = addRedSticker();
        view.getSnapshot(); // places the icons at the corners

        // (50, 50) is the sticker's top-left corner, where the delete icon sits.
        tap(50, 50);

        assertEquals(0, view.getStickerCount());
        assertNull(view.getCurrentSticker());
        assertTrue(calls.contains("onStickerDeleted"));
        assertFalse(sticker.contains(0, 0));
    }

    @Test
    public void setColorTintsAndMinusOneRestoresInTheSnapshot() {
        DrawableSticker sticker = addRedSticker();
        // Tints the current sticker blue, then deselects so the snapshot has no border or icons.
        view.setColor("#0000FF");
        view.setCurrentSticker(null);
        Bitmap tinted = view.getSnapshot();
        assertEquals(Color.BLUE, tinted.getPixel(100, 100));
        // (20, 20) is outside the sticker and stays transparent.
        assertEquals(Color.TRANSPARENT, tinted.getPixel(20, 20));

        view.setCurrentSticker(sticker);
        // "-1" clears the tint, so the original red comes back.
        view.setColor("-1");
        view.setCurrentSticker(null);
        assertEquals(Color.RED, view.getSnapshot().getPixel(100, 100));
    }

    @Test
    public void textStrokeWidthAndAlphaChangeWhatIsDrawn() {
        // A 40 px picture with a white 20 px square in its middle: on the view the square spans
        // 75..125 and one picture pixel is 2.5 view pixels.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.TRANSPARENT);
        for (int x = 10; x < 30; x++) {
            for (int y = 10; y < 30; y++) {
                picture.setPixel(x, y, Color.WHITE);
            }
        }
        // The 40 px picture drawn 100 px wide puts its white square at 75 to 125 on both axes. The
        // stroke starts at width 0 and full alpha.
        TextSticker text = new TextSticker(RuntimeEnvironment.getApplication())
                .setDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), picture))
                .setText("A").setStrokeColor("#FF0000").setStrokeWidth(0f).setAlpha(255);
        text.setColor(Color.GREEN);
        view.addSticker(text);
        view.setCurrentSticker(null);

        Bitmap plain = view.getSnapshot();
        // With no stroke, the square's centre shows the green text colour.
        assertEquals(Color.GREEN, plain.getPixel(100, 100));
        // (70, 100) is 5 px left of the square, so it stays clear while the stroke width is 0.
        assertEquals(Color.TRANSPARENT, plain.getPixel(70, 100));

        text.setStrokeWidth(3f);
        // A stroke width of 3 reaches at least 5 view pixels beyond the square, so (70, 100) turns
        // red.
        assertEquals(Color.RED, view.getSnapshot().getPixel(70, 100));

        text.setAlpha(128);
        int faded = view.getSnapshot().getPixel(100, 100);
        // Alpha 128 fades the fill to about half opacity.
        assertEquals(128, Color.alpha(faded), 2);
        // OR-ing in full alpha compares only the stroke's RGB, which must stay red whatever its
        // alpha.
        assertEquals(Color.RED, view.getSnapshot().getPixel(70, 100) | 0xFF000000);
    }
}
