package util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads typefaces from assets (the platform caches each asset font once).
 */
public class FontUtils {

    public static Typeface getTypeface(Context context, String assetPath) {
        // A missing asset path makes createFromAsset throw instead of returning null.
        return Typeface.createFromAsset(context.getAssets(), assetPath);
    }
}
