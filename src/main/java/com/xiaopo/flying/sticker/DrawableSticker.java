package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * A picture sticker: a photo, a downloaded sticker image or an icon.
 */
public class DrawableSticker extends Sticker {
    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable.mutate();
    }

    /**
     * Swaps in another picture; matrix, colour, opacity and type stay.
     */
    public DrawableSticker setDrawable(Drawable drawable) {
        this.drawable = drawable.mutate();
        return this;
    }

    public DrawableSticker setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public DrawableSticker setAssetPath(String path) {
        this.assetPath = path;
        return this;
    }

    public DrawableSticker setStickerType(StickerType type) {
        this.stickerType = type;
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        applyMatrix(canvas);
        // Any colour but white paints the picture's shape in that colour.
        drawable.setColorFilter(getColor() == Color.WHITE ? null
                : new PorterDuffColorFilter(getColor(), PorterDuff.Mode.SRC_IN));
        drawable.setAlpha(alpha);
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
        canvas.restore();
    }
}
