package stickers;

import com.welmero.squareedit.R;

/**
 * The sticker views' attributes (res/values/sticker_attrs.xml) under the names the views read.
 */
public final class StickerStyleable {
    /**
     * The indices below index into the array that obtainStyledAttributes returns for these
     * attributes.
     */
    public static final int[] STICKER_VIEW_ATTRS = R.styleable.StickerView;
    public static final int ICONS_ENABLED = R.styleable.StickerView_showIcons;
    public static final int BORDER_ENABLED = R.styleable.StickerView_showBorder;
    public static final int BRING_TO_FRONT_ENABLED = R.styleable.StickerView_bringToFrontCurrentSticker;

    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private StickerStyleable() {
    }
}
