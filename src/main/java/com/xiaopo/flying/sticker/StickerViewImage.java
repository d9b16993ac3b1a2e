/*
 * Draws a customizable square background, a stack of movable stickers and an optional shape mask,
 * and lets the user select, drag and pinch-scale stickers. dispatchDraw first lets the FrameLayout
 * draw its children, then paints the background chosen by backgroundType over them, then draws the
 * stickers with their border bitmaps, outline and corner icons. If a shape bitmap is set, it
 * repaints the background in an offscreen layer and punches the shape out of it, so stickers stay
 * visible only inside the shape. Touch events flow through handleDown, handleMove and handleUp,
 * which share the action mode, the down position and a baseline matrix, and report to an optional
 * listener. For rotation and scaling from code, setOldRotation must be called first to capture the
 * baseline that setStickerRotation and setScale build on.
 */
package com.xiaopo.flying.sticker;

import androidx.core.view.ViewCompat;
import stickers.StickerIcon;
import stickers.StickerStyleable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerViewImage extends FrameLayout {
    /**
     * Gesture states kept in actionMode: DRAG is set on every accepted down, SCALE when a second
     * finger lands on a current sticker, ICON when the down hits an icon, and TAP is set in
     * handleUp. handleMove acts only in DRAG and SCALE.
     */
    private static final int ACTION_MODE_DRAG = 1;
    private static final int ACTION_MODE_ICON = 3;
    private static final int ACTION_MODE_NONE = 0;
    private static final int ACTION_MODE_SCALE = 2;
    private static final int ACTION_MODE_TAP = 4;

    private final Canvas canvas = null;

    /**
     * Background bitmap: drawn at the origin for BLUR and GALLERY and tiled for PATTERN; setbImage
     * scales it to size by size except in PATTERN mode.
     */
    private Bitmap bImage;
    /**
     * Chooses the branch dispatchDraw uses for the background; NONE paints nothing over the
     * children.
     */
    private BackgroundType backgroundType = BackgroundType.NONE;
    /**
     * Only stored and returned here; no drawing code reads it.
     */
    private String backgroundPath = "";

    /**
     * Mask bitmap, scaled to size by size in setShape; when non-null, its opaque pixels mark where
     * stickers show through the repainted background.
     */
    private Bitmap shape;
    private String shapeName = "";
    /**
     * Side in pixels of the square used for pattern bounds, gradient height, the shape layer and
     * bitmap scaling; it must be positive before setShape or setbImage is given a bitmap, because
     * Bitmap.createScaledBitmap rejects a zero size.
     */
    private int size;

    private String borderName = "";
    private Bitmap borderBitmap = null;
    /**
     * The string "-1" means the border bitmap is drawn untinted; any other value goes to
     * Color.parseColor in drawStickers.
     */
    private String borderColor = "-1";
    /**
     * Alpha from 0 to 255 applied to the border bitmap paint.
     */
    private int borderOpacity = 255;
    private Bitmap borderShader = null;

    /**
     * COLOR reads entry 0; GRADIENT reads entries 0 and 1, so a gradient needs an array of at
     * least two colors.
     */
    private int[] color = {Color.WHITE};


    /**
     * Null until a sticker is attached or a touch selects one.
     */
    public Sticker getCurrentSticker() {
        return this.currentSticker;
    }

    private int actionMode;
    private final boolean bringToFrontEnabled;
    private Sticker currentSticker;
    private StickerIcon currentIcon;

    /**
     * Position of the last down event, the origin for drag deltas, the tap test and the icon hit
     * test.
     */
    private float downX;
    private float downY;
    /**
     * Baseline distance and angle captured at down or second-finger down; scaling and rotation are
     * computed relative to them.
     */
    private float oldDistance;

    private float oldRotation;
    private final RectF viewRect;
    /**
     * Sticker matrix captured when a gesture or a setOldRotation call starts; each update copies
     * it into moveMatrix and applies the total change since then, so repeated updates never
     * compound.
     */
    private final Matrix downMatrix;
    private final Matrix moveMatrix;
    private final boolean iconsEnabled;
    private final boolean borderEnabled;
    /**
     * Four corners of the current sticker as x,y pairs, refilled on each draw by getStickerPoints.
     */
    private final float[] boundPoints;
    private final float[] mappedPoints;
    private final float[] points;
    private final PointF midPoint;
    private final float[] mappedCenter;
    private boolean constrained;
    /**
     * Movement below this many pixels on both axes between down and up counts as a tap.
     */
    private final int touchSlop;
    private final Paint borderPaint;
    private final Matrix tempMatrix;
    /**
     * Window in milliseconds, 200 by default, within which a second tap also reports a double tap.
     */
    private int minClickDelayTime;
    private final List<Sticker> stickers;
    private final List<StickerIcon> icons;
    private OnStickerOperationListener onStickerOperationListener;
    /**
     * Uptime in milliseconds of the previous up event, updated on every up.
     */
    private long lastClickTime;
    /**
     * When true, touch falls back to FrameLayout handling and no outline or icons are drawn.
     */
    private boolean locked;

    /**
     * Pivot for scaling and rotation; getStickerMidPoint fills and returns this same object.
     */
    private PointF prevMidPoint;

    /**
     * Background modes handled by dispatchDraw; BLUR and GALLERY are drawn identically.
     */
    public enum BackgroundType
    {
        NONE,
        BLUR,
        COLOR,
        GRADIENT,
        PATTERN,
        GALLERY
    }

    /**
     * Returns the live list; its order is the drawing order, with later stickers on top.
     */
    public List<Sticker> getStickers() {
        return this.stickers;
    }

    public List<StickerIcon> getIcons() {
        return this.icons;
    }

    /**
     * Copies the entries into this view's own list, so later changes to the argument list are not
     * seen, and redraws.
     */
    public void setIcons(final List<StickerIcon> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        this.invalidate();
    }

    /**
     * Rotates the current sticker by rotation minus oldRotation degrees about prevMidPoint,
     * starting from downMatrix; with oldRotation 30 and rotation 75 the sticker turns 45 degrees
     * from its baseline. Only DrawableSticker and TextSticker respond, and calling it repeatedly
     * with new angles replaces rather than accumulates the turn.
     */
    public void setStickerRotation(float rotation) {
        if (currentSticker != null) {
            if (currentSticker instanceof DrawableSticker) {
                moveMatrix.set(downMatrix);
                moveMatrix.postRotate(rotation - oldRotation, prevMidPoint.x, prevMidPoint.y);

                currentSticker.setMatrix(moveMatrix);

                invalidate();
            } else if (currentSticker instanceof TextSticker) {
                moveMatrix.set(downMatrix);
                moveMatrix.postRotate(rotation - oldRotation, prevMidPoint.x, prevMidPoint.y);

                currentSticker.setMatrix(moveMatrix);

                invalidate();
            }
        }
    }

    /**
     * Returns this view so calls can be chained.
     */
    public StickerViewImage setOnStickerOperationListener(
            final StickerViewImage.OnStickerOperationListener onStickerOperationListener) {
        this.onStickerOperationListener = onStickerOperationListener;
        return this;
    }

    public OnStickerOperationListener getOnStickerOperationListener() {
        return this.onStickerOperationListener;
    }

    public int getMinClickDelayTime() {
        return this.minClickDelayTime;
    }

    public StickerViewImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the three feature flags from the view attributes; they are final, so they cannot
     * change after construction.
     */
    public StickerViewImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.stickers = new ArrayList<>();
        this.icons = new ArrayList<>(4);

        this.borderPaint = new Paint();
        this.viewRect = new RectF();
        this.tempMatrix = new Matrix();

        this.downMatrix = new Matrix();
        this.moveMatrix = new Matrix();

        this.boundPoints = new float[8];
        this.mappedPoints = new float[8];
        this.points = new float[2];
        this.midPoint = new PointF();
        this.mappedCenter = new float[2];

        prevMidPoint = new PointF();
        this.oldDistance = 0.0f;
        this.oldRotation = 0.0f;
        this.actionMode = ACTION_MODE_NONE;
        this.lastClickTime = 0L;
        this.minClickDelayTime = 200;
        // Draws this view in a software layer, where the saveLayer and PorterDuff masking in
        // dispatchDraw are composited.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = null;
        // The TypedArray is recycled in finally so it is returned even if reading an attribute
        // throws.
        try {
            a = context.obtainStyledAttributes(attrs, StickerStyleable.STICKER_VIEW_ATTRS);
            this.iconsEnabled = a.getBoolean(StickerStyleable.ICONS_ENABLED, false);
            this.borderEnabled = a.getBoolean(StickerStyleable.BORDER_ENABLED, false);
            this.bringToFrontEnabled = a.getBoolean(StickerStyleable.BRING_TO_FRONT_ENABLED, false);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }


    /**
     * Position 1 sets none of the bits alignSticker tests, so the sticker is centered.
     */
    public StickerViewImage addSticker(final Sticker sticker) {
        return this.addSticker(sticker, 1);
    }

    /**
     * Before the first layout the width and height are zero, so attaching is posted until after
     * layout, where alignment and fit-to-view scaling use the real size.
     */
    public StickerViewImage addSticker(final Sticker sticker, final int position) {
        if (ViewCompat.isLaidOut(this)) {
            this.attachSticker(sticker, position);
        } else {
            this.post(() -> attachSticker(sticker, position));
        }
        return this;
    }


    public String getBorderName() {
        return this.borderName;
    }

    public void setBorderName(String s) {
        this.borderName = s;
    }

    public void setBorderBitmap(Bitmap bitmap) {
        this.borderBitmap = bitmap;
    }

    public String getBorderColor() {
        return this.borderColor;
    }

    public void setBorderColor(String s) {
        this.borderColor = s;
    }

    public int getBorderOpacity() {
        return this.borderOpacity;
    }

    public void setBorderOpacity(int i) {
        this.borderOpacity = i;
    }

    public void setBorderShader(Bitmap bitmap) {
        this.borderShader = bitmap;
    }

    public String getShapeName() {
        return this.shapeName;
    }

    public void setShapeName(String s) {
        this.shapeName = s;
    }

    public void setColor(int[] colors) {
        this.color = colors;
    }

    public String getBackgroundPath() {
        return this.backgroundPath;
    }

    public void setBackgroundPath(String s) {
        this.backgroundPath = s;
    }

    public BackgroundType getBackgroundType() {
        return this.backgroundType;
    }

    public void setBackgroundType(BackgroundType backgroundType) {
        this.backgroundType = backgroundType;
    }

    public int[] getColor() {
        return this.color;
    }

    /**
     * The background is painted after super.dispatchDraw, so it covers any child views, and the
     * stickers are drawn over the background.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        switch (getBackgroundType()) {
            case BLUR:
            case GALLERY:
                if (bImage != null) {
                    canvas.drawBitmap(bImage, 0.0f, 0.0f, null);
                }
                break;
            // The pattern bitmap is tiled at its own size across the size by size square.
            case PATTERN: {
                Rect rect = new Rect(0, 0, size, size);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bImage);
                drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                drawable.setBounds(rect);
                drawable.draw(canvas);
                break;
            }
            case COLOR:
                canvas.drawColor(getColor()[0]);
                break;
            // Vertical gradient from color 0 at the top to color 1 at y equal to size, clamped
            // beyond; drawPaint fills the whole canvas with it.
            case GRADIENT: {
                Paint gradientPaint = new Paint();
                gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, size, getColor()[0], getColor()[1],
                        Shader.TileMode.CLAMP));
                canvas.drawPaint(gradientPaint);
                break;
            }
            default:
                break;
        }

        canvas.save();
        drawStickers(canvas);

        // With a shape set, the background is drawn again into an offscreen layer above the
        // stickers, then the shape is removed from that layer, so outside the shape the background
        // hides the stickers and inside it they show through.
        if (shape != null) {
            canvas.save();
            canvas.saveLayer(new RectF(0.0f, 0.0f, size, size), null, Canvas.ALL_SAVE_FLAG);
            switch (getBackgroundType()) {
                case BLUR:
                case GALLERY:
                    if (bImage != null) {
                        canvas.drawBitmap(bImage, 0.0f, 0.0f, null);
                    }
                    break;
                case PATTERN: {
                    Rect rect = new Rect(0, 0, size, size);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bImage);
                    drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    drawable.setBounds(rect);
                    drawable.draw(canvas);
                    break;
                }
                case COLOR:
                    canvas.drawColor(getColor()[0]);
                    break;
                case GRADIENT: {
                    Paint gradientPaint = new Paint();
                    gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, size, getColor()[0], getColor()[1],
                            Shader.TileMode.CLAMP));
                    canvas.drawPaint(gradientPaint);
                    break;
                }
                default:
                    break;
            }

            Paint shapePaint = new Paint();
            shapePaint.setColor(Color.WHITE);
            shapePaint.setAntiAlias(true);
            shapePaint.setDither(true);
            shapePaint.setStyle(Paint.Style.STROKE);
            shapePaint.setStrokeJoin(Paint.Join.ROUND);
            shapePaint.setStrokeCap(Paint.Cap.ROUND);
            shapePaint.setStrokeWidth(50.0f);
            canvas.drawBitmap(shape, 0.0f, 0.0f, shapePaint);

            // cut the shape out of the layer
            Paint maskPaint = new Paint();
            // DST_OUT clears layer pixels wherever the shape bitmap is opaque, keeping the
            // background only where the shape is transparent.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(shape, 0.0f, 0.0f, maskPaint);
        }
        canvas.restore();
    }


    /**
     * Aligns the sticker, scales it to fit the view about the view center, makes it current,
     * appends it on top and notifies the listener. Square drawables keep a 50 pixel margin: a 500
     * by 500 drawable in a 1000 by 800 view gives dx 950/500 = 1.9 and dy 750/500 = 1.5, so it is
     * scaled by 1.5. A 400 by 200 drawable gives 2.5 and 4, so 2.5.
     */
    protected void attachSticker(Sticker sticker, int position) {
        this.alignSticker(sticker, position);
        float dx;
        float dy;
        if (sticker.getDrawable().getIntrinsicHeight() == sticker.getDrawable().getIntrinsicWidth()) {
            dx = (getWidth() - 50) / ((float) sticker.getDrawable().getIntrinsicWidth());
            dy = (getHeight() - 50) / ((float) sticker.getDrawable().getIntrinsicHeight());
        } else {
            dx = (float) getWidth() / (float) sticker.getDrawable().getIntrinsicWidth();
            dy = (float) getHeight() / (float) sticker.getDrawable().getIntrinsicHeight();
        }
        float minScale = Math.min(dx, dy);
        sticker.getMatrix().postScale(minScale, minScale, (float) getWidth() / 2.f, (float) getHeight() / 2.f);

        this.currentSticker = sticker;
        this.stickers.add(sticker);
        if (this.onStickerOperationListener != null) {
            this.onStickerOperationListener.onStickerAdded(sticker);
        }

        this.invalidate();
    }

    /**
     * Euclidean distance, computed in double and narrowed to float.
     */
    protected float calculateDistance(float x, float y, float x2, float y2) {
        double dx = x - x2;
        double dy = y - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance between pointers 0 and 1, or 0 when fewer than two pointers are down.
     */
    protected float getPointerDistance(MotionEvent motionEvent) {
        if (motionEvent == null || motionEvent.getPointerCount() < 2) {
            return 0.0f;
        }
        return calculateDistance(motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
    }

    /**
     * Fills and returns the shared prevMidPoint, so assigning the result to prevMidPoint keeps one
     * instance; with no current sticker the point is (0, 0).
     */
    public PointF getStickerMidPoint() {
        if (this.currentSticker == null) {
            prevMidPoint.set(0.0f, 0.0f);
        } else {
            this.currentSticker.getMappedCenter(prevMidPoint, this.points, this.mappedCenter);
        }
        return prevMidPoint;

    }

    /**
     * Angle in degrees, between -180 and 180, of the vector from the second point to the first;
     * from (0,0) to (1,1) it is 45. Screen y grows downward, so positive angles turn clockwise on
     * screen.
     */
    protected float calculateAngle(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
    }

    protected float getPointerAngle(MotionEvent motionEvent) {
        if (motionEvent == null || motionEvent.getPointerCount() < 2) {
            return 0.0f;
        }
        return calculateAngle(motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
    }

    /**
     * Stores the icon center, then rebuilds its matrix from identity: rotate about the icon's own
     * center, then translate so that center lands on (x, y). The reset keeps the previous frame's
     * transform from compounding.
     */
    protected void updateIcon(StickerIcon icon, float x, float y, float rotation) {
        icon.setX(x);
        icon.setY(y);
        icon.getMatrix().reset();
        icon.getMatrix().postRotate(rotation, (float) icon.getWidth() / 2, (float) icon.getHeight() / 2);
        icon.getMatrix().postTranslate(x - (float) icon.getWidth() / 2, y - (float) icon.getHeight() / 2);
    }

    /**
     * this function is responsible of deciding if
     * the sticker's center is in the StickerView visible area
     * if not, make some translations to put it back
     */
    protected void constrainSticker(Sticker sticker) {
        int width = getWidth();
        int height = getHeight();

        sticker.getMappedCenter(midPoint, points, mappedCenter);

        // Moves the center back onto the nearest edge: with width 500, a center x of 620 gives
        // moveX -120 and a center x of -30 gives 30. Only the center is kept inside; the sticker
        // may still extend past the edges.
        float moveX = midPoint.x > width ? width - midPoint.x : midPoint.x < 0 ? -midPoint.x : 0.0f;
        float moveY = midPoint.y > height ? height - midPoint.y : midPoint.y < 0 ? -midPoint.y : 0.0f;

        sticker.getMatrix().postTranslate(moveX, moveY);
    }


    /**
     * Renders the whole view, including background, stickers and any outline or icons that
     * dispatchDraw would draw, into a new ARGB bitmap of the view's size; Bitmap.createBitmap
     * throws if the view has zero width or height.
     */
    public Bitmap getSnapshot() {
        Bitmap bitmap =
                Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        draw(bitmapCanvas);
        return bitmap;
    }

    /**
     * Draws stickers in list order, then the selection outline and icons for the current sticker.
     * The same border bitmap is stretched into each sticker's draw rectangle with the shared
     * borderPaint, which is reset for each sticker.
     */
    protected void drawStickers(Canvas canvas) {
        for (int i = 0; i < stickers.size(); i++) {
            Sticker sticker = stickers.get(i);
            if (sticker != null) {
                sticker.draw(canvas);
                try {
                    if (borderBitmap != null) {
                        borderPaint.reset();

                        // SRC_IN keeps the border bitmap's alpha and replaces its color with the
                        // parsed tint; an unparseable color makes Color.parseColor throw, which
                        // the catch below logs so the remaining stickers still draw.
                        if (!borderColor.equals("-1")) {
                            PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.parseColor(borderColor), PorterDuff.Mode.SRC_IN);
                            borderPaint.setColorFilter(filter);
                        }

                        borderPaint.setFilterBitmap(true);
                        borderPaint.setAntiAlias(true);
                        borderPaint.setDither(true);

                        borderPaint.setAlpha(getBorderOpacity());

                        canvas.drawBitmap(borderBitmap, null, sticker.getDrawRect(), borderPaint);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // draw the main line around the sticker
        if (currentSticker != null && !locked && (borderEnabled || iconsEnabled)) {

            // Corners mapped through the sticker's matrix, so they follow drag, scale and
            // rotation.
            getStickerPoints(currentSticker, boundPoints);

            float x1 = boundPoints[0];
            float y1 = boundPoints[1];
            float x2 = boundPoints[2];
            float y2 = boundPoints[3];
            float x3 = boundPoints[4];
            float y3 = boundPoints[5];
            float x4 = boundPoints[6];
            float y4 = boundPoints[7];

            // Edges join points 1-2, 1-3, 2-4 and 4-3, so points 1 and 4 are diagonal corners.
            if (borderEnabled) {
                canvas.drawLine(x1, y1, x2, y2, borderPaint);
                canvas.drawLine(x1, y1, x3, y3, borderPaint);
                canvas.drawLine(x2, y2, x4, y4, borderPaint);
                canvas.drawLine(x4, y4, x3, y3, borderPaint);
            }

            if (iconsEnabled) {
                // draw the icons
                float rotation = calculateAngle(x4, y4, x3, y3);

                for (int i = 0; i < icons.size(); i++) {
                    StickerIcon icon = icons.get(i);
                    // the icon position selects the corner it is drawn at
                    switch (icon.getPosition()) {
                        case 0:
                            updateIcon(icon, x1, y1, rotation);
                            break;
                        case 1:
                            updateIcon(icon, x2, y2, rotation);
                            break;
                        case 2:
                            updateIcon(icon, x3, y3, rotation);
                            break;
                        case 3:
                            updateIcon(icon, x4, y4, rotation);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Compares squared distances from the down point, avoiding a square root; the first icon in
     * list order within range wins. Icon centers come from updateIcon during the last draw.
     */
    protected StickerIcon findTouchedIcon() {
        for (StickerIcon icon : icons) {
            float x = icon.getX() - downX;
            float y = icon.getY() - downY;
            float distance_pow_2 = x * x + y * y;
            if (distance_pow_2 <= Math.pow(icon.getIconRadius() + icon.getIconRadius(), 2)) {
                return icon;
            }
        }

        return null;
    }

    /**
     * Null when there are no stickers.
     */
    protected Sticker getFirstSticker() {
        if (stickers.size() > 0) {
            return stickers.get(0);
        }

        return null;
    }

    /**
     * Returning true on an unlocked down sends the rest of the gesture to this view's onTouchEvent
     * instead of the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked) {
            return super.onInterceptTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();

                return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Records the view's bounds, in parent coordinates, only when layout changed them.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            this.viewRect.left = (float) left;
            this.viewRect.top = (float) top;

            this.viewRect.right = (float) right;
            this.viewRect.bottom = (float) bottom;
        }
    }

    /**
     * After a resize every sticker is recentered and rescaled by transformSticker, which discards
     * earlier user moves and scales.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < this.stickers.size(); ++i) {
            Sticker sticker = this.stickers.get(i);
            if (sticker != null) {
                this.transformSticker(sticker);
            }
        }
    }

    /**
     * Consumes every unlocked event except a down that selects nothing; returning false there
     * means the rest of that gesture is not delivered here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (locked) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (!handleDown(ev)) {
                    actionMode = ACTION_MODE_NONE;
                    return false;
                }
                break;
            }

            // A second finger sets the pinch baselines: finger distance, finger angle, and the
            // current sticker's center as pivot.
            case MotionEvent.ACTION_POINTER_DOWN: {
                oldDistance = getPointerDistance(ev);
                oldRotation = getPointerAngle(ev);
                prevMidPoint = getStickerMidPoint();

                if (currentSticker != null) {
                    actionMode = ACTION_MODE_SCALE;
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                handleMove(ev);
                invalidate();

                break;
            }

            // Lifting any finger ends scaling and sets the mode to NONE, so the remaining finger
            // does not resume dragging.
            case MotionEvent.ACTION_POINTER_UP: {
                if (actionMode == ACTION_MODE_SCALE && currentSticker != null &&
                        onStickerOperationListener != null) {
                    onStickerOperationListener.onStickerScaleEnded(currentSticker);
                }

                actionMode = ACTION_MODE_NONE;

                break;
            }

            case MotionEvent.ACTION_UP: {
                handleUp(ev);

                break;
            }
        }

        return true;
    }

    /**
     * Replaces the sticker's transform: center it in the view, then scale about the view center by
     * half the ratio on one axis. A 400 by 300 sticker in a 1000 by 800 view moves by (300, 250);
     * width is not below height, so the factor is 800/300 halved, about 1.33, making it 400 pixels
     * tall, half the view height.
     */
    protected void transformSticker(Sticker sticker) {
        if (sticker == null) {
            Log.e("StickerView", "transformSticker: the sticker is null");
            return;
        }

        this.tempMatrix.reset();
        float width = (float) this.getWidth();
        float height = (float) this.getHeight();
        float stickerWidth = (float) sticker.getWidth();
        float stickerHeight = (float) sticker.getHeight();

        float moveX = (width - stickerWidth) / 2.0F;
        float moveY = (height - stickerHeight) / 2.0F;
        this.tempMatrix.postTranslate(moveX, moveY);
        float scaleFactor = width < height ? width / stickerWidth : height / stickerHeight;
        this.tempMatrix.postScale(scaleFactor / 2.0F, scaleFactor / 2.0F, width / 2.0F, height / 2.0F);

        sticker.getMatrix().reset();
        sticker.setMatrix(this.tempMatrix);
        this.invalidate();
    }

    /**
     * Writes the sticker's bound points, mapped through its matrix, into dst; the callers here
     * pass an 8-float array. A null sticker fills dst with zeros.
     */
    public void getStickerPoints(Sticker sticker, float[] dst) {
        if (sticker == null) {
            Arrays.fill(dst, 0);
            return;
        }

        sticker.getBoundPoints(mappedPoints);
        sticker.mapPoints(dst, mappedPoints);
    }

    /**
     * Called when the user moves a sticker or scales it by two fingers.
     */
    protected void handleMove(MotionEvent event) {
        switch (actionMode) {
            case ACTION_MODE_DRAG: {
                if (currentSticker != null) {
                    moveMatrix.set(downMatrix);
                    moveMatrix.postTranslate(event.getX() - downX, event.getY() - downY);
                    currentSticker.setMatrix(moveMatrix);
                    if (constrained) {
                        constrainSticker(currentSticker);
                    }
                }
                break;
            }

            // Scales by the current finger distance over the distance at second-finger down, about
            // prevMidPoint; going from 200 to 300 pixels gives 1.5. The listener hears about every
            // scaled move.
            case ACTION_MODE_SCALE: {
                if (currentSticker != null) {
                    float distance = getPointerDistance(event);
                    getPointerAngle(event);

                    moveMatrix.set(downMatrix);
                    moveMatrix.postScale(distance / oldDistance, distance / oldDistance, prevMidPoint.x, prevMidPoint.y);
                    currentSticker.setMatrix(moveMatrix);

                    if (onStickerOperationListener != null) {
                        onStickerOperationListener.onStickerScaled(currentSticker);
                    }
                }
                break;
            }
        }
    }

    /**
     * Called when the user first touches the screen. Checks if they touch
     * any icon, otherwise selects a sticker to move around.
     */
    protected boolean handleDown(MotionEvent event) {
        actionMode = ACTION_MODE_DRAG;

        downX = event.getX();
        downY = event.getY();

        prevMidPoint = getStickerMidPoint();
        // Baseline distance and angle run from the current sticker's center to the finger; without
        // a sticker the center is (0, 0).
        oldDistance = calculateDistance(prevMidPoint.x, prevMidPoint.y, downX, downY);

        oldRotation = calculateAngle(prevMidPoint.x, prevMidPoint.y, downX, downY);

        currentIcon = findTouchedIcon();
        if (currentIcon != null) {
            actionMode = ACTION_MODE_ICON;
        } else {
            // When no icon is hit, the first sticker in the list becomes current.
            currentSticker = getFirstSticker();
        }
        if (currentSticker == null) {
            currentSticker = getFirstSticker();
        }

        if (currentSticker != null) {
            // Saves the sticker's matrix so that drag deltas apply to the pose at touch down.
            downMatrix.set(currentSticker.getMatrix());

            // Removing and re-adding moves the sticker to the end of the list, which is drawn last
            // and so appears on top.
            if (bringToFrontEnabled) {
                stickers.remove(currentSticker);
                stickers.add(currentSticker);
            }
        }

        if (currentIcon != null || currentSticker != null) {
            invalidate();
            return true;
        }

        return false;
    }

    /**
     * A tap is an up in DRAG mode that moved less than touchSlop on both axes with a current
     * sticker. It is also reported as a double tap if the previous up was within
     * minClickDelayTime: ups at 1000 and 1150 ms give 150 < 200. A tap switches the mode to TAP,
     * so it never also reports a finished drag.
     */
    protected void handleUp(MotionEvent event) {
        long currentTime = SystemClock.uptimeMillis();
        if (actionMode == ACTION_MODE_DRAG && Math.abs(event.getX() - downX) < touchSlop &&
                Math.abs(event.getY() - downY) < touchSlop && currentSticker != null) {

            actionMode = ACTION_MODE_TAP;
            if (onStickerOperationListener != null) {
                onStickerOperationListener.onStickerTapped(currentSticker);
            }

            if (currentTime - lastClickTime < minClickDelayTime) {
                if (onStickerOperationListener != null) {
                    onStickerOperationListener.onStickerDoubleTapped(currentSticker);
                }
            }
        }

        if (actionMode == ACTION_MODE_DRAG) {
            if (currentSticker != null && onStickerOperationListener != null) {
                onStickerOperationListener.onStickerDragFinished(currentSticker);
            }
        }

        actionMode = ACTION_MODE_NONE;
        lastClickTime = currentTime;
    }

    /**
     * Keeps the current sticker's matrix, rotation and scale by default.
     */
    public boolean replaceSticker(Sticker new_sticker) {
        return replaceSticker(new_sticker, true);
    }

    /**
     * Puts new_sticker at the current sticker's index, so stacking order is kept, and makes it
     * current; returns false when either sticker is null. The listener is not notified. Without
     * keepMatrix, the new sticker is centered and scaled by half the view-to-drawable ratio, as
     * transformSticker does.
     */
    public boolean replaceSticker(Sticker new_sticker, boolean keepMatrix) {
        if (currentSticker != null && new_sticker != null) {
            float w = this.getWidth();
            float h = this.getHeight();
            if (keepMatrix) {
                new_sticker.setMatrix(currentSticker.getMatrix());
                new_sticker.setRotation(currentSticker.getRotation());
                new_sticker.setScale(currentSticker.getScale());
            } else {
                currentSticker.getMatrix().reset();
                float dx = (w - currentSticker.getWidth()) / 2F;
                float dy = (h - currentSticker.getHeight()) / 2F;
                new_sticker.getMatrix().postTranslate(dx, dy);
                float scale_x = w < h ? w / (float) currentSticker.getDrawable().getIntrinsicWidth()
                        : h / (float) currentSticker.getDrawable().getIntrinsicHeight();
                new_sticker.getMatrix().postScale(scale_x / 2F, scale_x / 2F, w / 2F, h / 2F);
            }
            int index = this.stickers.indexOf(currentSticker);
            this.stickers.set(index, new_sticker);
            this.currentSticker = new_sticker;
            invalidate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns this view for chaining and redraws so the outline and icons appear or disappear at
     * once.
     */
    public StickerViewImage setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
        return this;
    }

    public int getStickerCount() {
        return stickers.size();
    }

    /**
     * Places the sticker in the free space using bit flags: 2 puts it a quarter down and 16 three
     * quarters down, 4 a quarter across and 8 three quarters across; without these it is centered,
     * and 2 takes precedence over 16 and 4 over 8. With an 800 by 600 view, a 200 by 100 sticker
     * and align 10, moveX is 600 times 0.75 = 450 and moveY is 500 / 4 = 125.
     */
    protected void alignSticker(Sticker sticker, int align) {
        float width = (float) this.getWidth();
        float height = (float) this.getHeight();
        float freeWidth = width - (float) sticker.getWidth();
        float freeHeight = height - (float) sticker.getHeight();
        float moveY;
        if ((align & 2) > 0) {
            moveY = freeHeight / 4.0F;
        } else if ((align & 16) > 0) {
            moveY = freeHeight * 0.75F;
        } else {
            moveY = freeHeight / 2.0F;
        }

        float moveX;
        if ((align & 4) > 0) {
            moveX = freeWidth / 4.0F;
        } else if ((align & 8) > 0) {
            moveX = freeWidth * 0.75F;
        } else {
            moveX = freeWidth / 2.0F;
        }

        sticker.getMatrix().postTranslate(moveX, moveY);
    }

    /**
     * Captures the baseline angle, matrix and center pivot for later setStickerRotation or
     * setScale calls; with no current sticker nothing is captured.
     */
    public void setOldRotation(float old_rotation) {
        if (currentSticker != null) {
            oldRotation = old_rotation;
            downMatrix.set(currentSticker.getMatrix());
            prevMidPoint = getStickerMidPoint();
        }
    }

    /**
     * Applies an absolute factor to the baseline matrix, so 2 gives twice the size at
     * setOldRotation time; only TextSticker responds.
     */
    public void setScale(float scale_factor) {
        if (currentSticker != null && currentSticker instanceof TextSticker) {
            moveMatrix.set(downMatrix);
            moveMatrix.postScale(scale_factor, scale_factor, prevMidPoint.x, prevMidPoint.y);
            currentSticker.setMatrix(moveMatrix);

            invalidate();
        }
    }

    /**
     * "-1" resets the color: signatures and text turn white, while a STICKER is rebuilt from its
     * asset as a new white-tinted DrawableSticker that takes over the old one's matrix through
     * replaceSticker. Other values go to Color.parseColor, which throws for strings it cannot
     * parse; nothing here catches that.
     */
    public void setColor(String color) {
        if (currentSticker != null) {
            if (currentSticker instanceof DrawableSticker) {
                Sticker.StickerType stickerType = ((DrawableSticker) currentSticker).getStickerType();
                switch (stickerType) {
                    case SIGNATURE:
                        if ((color.equals("-1"))) {
                            currentSticker.setColor(Color.parseColor("#FFFFFF"));
                            currentSticker.setColor(Color.WHITE);
                        } else {
                            currentSticker.setColor(Color.parseColor(color));
                        }
                        break;
                    case STICKER:
                        if (color.equals("-1")) {

                            currentSticker.clear();

                            Sticker reloadedSticker = null;
                            // try-with-resources closes the asset stream whether or not decoding
                            // succeeds.
                            try (InputStream stream = getResources().getAssets().open(currentSticker.getAssetPath())) {
                                reloadedSticker = new DrawableSticker(Drawable.createFromResourceStream(getResources(), new TypedValue(), stream, null))
                                        .setAlpha(255).setAssetPath(currentSticker.getAssetPath())
                                        .setStickerType(Sticker.StickerType.STICKER);

                                reloadedSticker.setColor(Color.WHITE);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // If the asset can't be read, reloadedSticker stays null and
                            // replaceSticker leaves the list as it is, although clear() has
                            // already been called.
                            replaceSticker(reloadedSticker);
                        } else {
                            currentSticker.setColor(Color.parseColor(color));
                        }
                        break;
                    default:
                        break;
                }
            } else if (currentSticker instanceof TextSticker) {
                currentSticker.setColor(Color.parseColor(color.equals("-1") ? "#FFFFFF" : color));
            }
            invalidate();
        }
    }


    /**
     * Callbacks from attachSticker and the touch handlers; onStickerDragFinished fires only on an
     * up that ended a drag that was not a tap, scale or icon touch.
     */
    public interface OnStickerOperationListener {
        void onStickerAdded(Sticker sticker);

        void onStickerTapped(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);

        void onStickerDragFinished(Sticker sticker);

        void onStickerScaled(Sticker sticker);

        void onStickerScaleEnded(Sticker sticker);
    }

    public Bitmap getShape() {
        return shape;
    }

    /**
     * Scales a non-null shape to size by size; null removes the mask.
     */
    public void setShape(Bitmap shape) {

        if (shape != null) {
            shape = Bitmap.createScaledBitmap(shape, size, size, true);
        }

        this.shape = shape;
    }

    public int getSize() {
        return size;
    }

    /**
     * Existing shape and background bitmaps are not rescaled; only bitmaps passed later use the
     * new size.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public Bitmap getbImage() {
        return bImage;
    }

    /**
     * The background type must be set before this call, because a PATTERN bitmap is kept at its
     * native size for tiling while every other type is scaled to size by size.
     */
    public void setbImage(Bitmap bImage) {
        if (bImage != null && !getBackgroundType().equals(BackgroundType.PATTERN)) {
            bImage = Bitmap.createScaledBitmap(bImage, size, size, true);
        }
        this.bImage = bImage;
    }
}
