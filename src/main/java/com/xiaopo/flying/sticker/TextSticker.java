package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;

/**
 * A text sticker. Its picture is the rendered text set with setDrawable; the text, font path,
 * alignment and size are kept so the text can be rendered again. It is painted in its colour with
 * an outline of the stroke colour and width, at its opacity.
 */
public class TextSticker extends Sticker {
    /**
     * With 16 stamps the offsets sit 22.5 degrees apart around the circle; fewer stamps leave gaps
     * in the outline at wide strokes.
     */
    private static final int OUTLINE_STEPS = 16;

    /**
     * Reused on every draw; the colour is set again before each stamp, so the order of those calls
     * matters.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    // The coverage of the picture, painted once per colour.
    private Bitmap mask;
    private String text = "";
    private String fontPath = "";
    private Layout.Alignment textAlign = Layout.Alignment.ALIGN_CENTER;
    private float textSize;
    /**
     * A sentinel string, not a parsed colour: while it is "-1" no outline is drawn. Any other
     * value must parse with Color.parseColor.
     */
    private String strokeColor = "-1";
    private float strokeWidth;

    public TextSticker(Context context) {
        this.stickerType = StickerType.TEXT;
    }

    public TextSticker setDrawable(Drawable drawable) {
        this.drawable = drawable;
        // Drop the cached coverage so the next draw rebuilds it from the new picture.
        this.mask = null;
        return this;
    }

    public String getText() {
        return text;
    }

    public TextSticker setText(String text) {
        this.text = text;
        return this;
    }

    public String getFontPath() {
        return fontPath;
    }

    public TextSticker setFontPath(String assetPath) {
        this.fontPath = assetPath;
        return this;
    }

    public Layout.Alignment getTextAlign() {
        return textAlign;
    }

    public TextSticker setTextAlign(Layout.Alignment alignment) {
        this.textAlign = alignment;
        return this;
    }

    public float getTextSize() {
        return textSize;
    }

    public TextSticker setTextSize(float sizePx) {
        this.textSize = sizePx;
        return this;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    /**
     * "#RRGGBB" (or "#AARRGGBB"); "-1" means no outline.
     */
    public TextSticker setStrokeColor(String color) {
        this.strokeColor = color;
        return this;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Outline width in the picture's pixels, so it grows with the sticker's scale.
     */
    public TextSticker setStrokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public TextSticker setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public TextSticker setStickerType(StickerType type) {
        this.stickerType = type;
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable == null) {
            return;
        }
        applyMatrix(canvas);
        // Outline and text go into one layer that is laid down at the sticker's opacity, so the
        // outline does not show through the text.
        canvas.saveLayerAlpha(-strokeWidth, -strokeWidth, getWidth() + strokeWidth, getHeight() + strokeWidth, alpha);
        Bitmap coverage = getMask();
        // Skip the outline when the width is zero or negative, or the colour is the "-1" sentinel.
        if (strokeWidth > 0f && !"-1".equals(strokeColor)) {
            // The coverage stamped around a circle of the stroke width makes the outline.
            paint.setColor(Color.parseColor(strokeColor));
            for (int i = 0; i < OUTLINE_STEPS; i++) {
                double angle = 2 * Math.PI * i / OUTLINE_STEPS;
                canvas.drawBitmap(coverage, (float) (strokeWidth * Math.cos(angle)),
                        (float) (strokeWidth * Math.sin(angle)), paint);
            }
        }
        // An alpha-only bitmap is painted in the paint's colour, so the text takes getColor()
        // whatever colour the drawable was.
        paint.setColor(getColor());
        canvas.drawBitmap(coverage, 0f, 0f, paint);
        canvas.restore();
        canvas.restore();
    }

    private Bitmap getMask() {
        if (mask == null) {
            // createBitmap rejects a zero size, hence the minimum of 1 for an empty sticker.
            Bitmap picture = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(new Canvas(picture));
            // Only the alpha is kept. The full-colour picture is recycled at once, since the mask
            // does not need it.
            mask = picture.extractAlpha();
            picture.recycle();
        }
        return mask;
    }
}
