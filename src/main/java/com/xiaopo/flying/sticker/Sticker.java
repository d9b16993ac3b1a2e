package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * One item drawn by StickerView or StickerViewImage: a picture placed on the view by its matrix.
 */
public abstract class Sticker {

    public enum StickerType {
        TEXT,
        STICKER,
        SIGNATURE
    }

    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final float[] centre = new float[2];
    private final float[] mappedCentre = new float[2];
    private final PointF mid = new PointF();

    protected StickerType stickerType = StickerType.STICKER;
    protected String assetPath = "";
    // Color.WHITE (-1) is the default: a text sticker paints white and a drawable sticker keeps
    // its own colours.
    private int color = Color.WHITE;
    protected int alpha = 255;
    private boolean flipped;
    protected Drawable drawable;

    public abstract void draw(Canvas canvas);

    public Drawable getDrawable() {
        return drawable;
    }

    public int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    public int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Sticker setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
        return this;
    }

    public StickerType getStickerType() {
        return stickerType;
    }

    public String getAssetPath() {
        return assetPath;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * Drops the colour given with setColor, back to the default.
     */
    public void clear() {
        setColor(Color.WHITE);
    }

    /**
     * Mirrors the picture left to right inside its bounds; the corners keep their places.
     */
    public void flip() {
        flipped = !flipped;
    }

    /**
     * Corners in the sticker's own coordinates: left-top, right-top, left-bottom, right-bottom.
     */
    public void getBoundPoints(float[] points) {
        points[0] = 0f;
        points[1] = 0f;
        points[2] = getWidth();
        points[3] = 0f;
        points[4] = 0f;
        points[5] = getHeight();
        points[6] = getWidth();
        points[7] = getHeight();
    }

    public void mapPoints(float[] dst, float[] src) {
        matrix.mapPoints(dst, src);
    }

    public void getMappedCenter(PointF dst, float[] points, float[] mappedCenter) {
        points[0] = getWidth() / 2f;
        points[1] = getHeight() / 2f;
        matrix.mapPoints(mappedCenter, points);
        dst.set(mappedCenter[0], mappedCenter[1]);
    }

    /**
     * The sticker's bounds on the view, as the axis-aligned box around its mapped corners.
     */
    public RectF getDrawRect() {
        RectF rect = new RectF(0f, 0f, getWidth(), getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * Whether the view point (x, y) lies on the sticker, rotation included.
     */
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0f && point[0] <= getWidth() && point[1] >= 0f && point[1] <= getHeight();
    }

    /**
     * The angle in degrees that the matrix turns the sticker by.
     */
    public float getRotation() {
        matrix.getValues(matrixValues);
        return (float) Math.toDegrees(Math.atan2(matrixValues[Matrix.MSKEW_Y], matrixValues[Matrix.MSCALE_X]));
    }

    /**
     * Turns the sticker about its centre to the given absolute angle.
     */
    public void setRotation(float rotation) {
        getMappedCenter(mid, centre, mappedCentre);
        matrix.postRotate(rotation - getRotation(), mid.x, mid.y);
    }

    public float getScale() {
        matrix.getValues(matrixValues);
        return (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
    }

    /**
     * Scales the sticker about its centre to the given absolute scale.
     */
    public void setScale(float scale) {
        float current = getScale();
        if (current > 0f) {
            getMappedCenter(mid, centre, mappedCentre);
            matrix.postScale(scale / current, scale / current, mid.x, mid.y);
        }
    }

    /**
     * Puts the matrix and the mirroring on the canvas; the caller restores it.
     */
    protected void applyMatrix(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        if (flipped) {
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
    }
}
