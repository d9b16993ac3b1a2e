package stickers;

import android.graphics.drawable.Drawable;

import com.xiaopo.flying.sticker.DrawableSticker;

/**
 * A round control drawn at one corner (position 0 to 3: left-top, right-top, left-bottom,
 * right-bottom) of the current sticker. The view sets its matrix and its centre x, y on each draw
 * and hit-tests touches by the radius.
 */
public class StickerIcon extends DrawableSticker {
    public static final int LEFT_TOP = 0;
    public static final int RIGHT_TOP = 1;
    /**
     * Position 2 is left-bottom and has no named constant here.
     */
    public static final int RIGHT_BOTTOM = 3;

    private final float iconRadius;
    private final int position;
    /**
     * The centre in view coordinates, set by the view on each draw and used for hit-testing.
     */
    private float x;
    private float y;

    public StickerIcon(Drawable drawable, int position, float iconRadius) {
        super(drawable);
        this.position = position;
        this.iconRadius = iconRadius;
    }

    public int getPosition() {
        return position;
    }

    public float getIconRadius() {
        return iconRadius;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public int getWidth() {
        // Width and height are the diameter, rounded; for example, a radius of 12.5 gives 25.
        return Math.round(2 * iconRadius);
    }

    @Override
    public int getHeight() {
        return Math.round(2 * iconRadius);
    }
}
