package app.background;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;

/**
 * Shared editor helpers: option enums, sizes, palette, bundled fonts, folders and the purchase flag.
 */
public class AppUtils {

    /** Preferences file and key that PurchasePrefs.markAdRemoved writes. */
    private static final String PREFS_NAME = "app_preferences";
    private static final String KEY_AD_REMOVED = "is_ad_removed";

    /** Palette of the colour strips, upper-case "#RRGGBB" so ColorAdapter.indexOfColor finds them. */
    private static final String[] COLORS = {
            "#FFFFFF", "#000000", "#9E9E9E", "#607D8B", "#795548", "#F44336", "#E91E63", "#9C27B0",
            "#673AB7", "#3F51B5", "#2196F3", "#03A9F4", "#00BCD4", "#009688", "#4CAF50", "#8BC34A",
            "#CDDC39", "#FFEB3B", "#FFC107", "#FF9800", "#FF5722"
    };

    /** Font files bundled under assets/fonts. */
    private static final String[] FONT_FILES = {
            "AvenirLTStd-Roman.otf", "DejaVuSerif.ttf", "DejaVuSansMono.ttf"
    };

    public enum EditOption {
        NONE,
        TAB_BACKGROUND, TAB_OVERLAYS, TAB_FILTER, TAB_BORDER, TAB_SHAPE, TAB_TEXT, TAB_STROKE, TAB_STICKER,
        BG_BLUR, BG_PATTERN, BG_COLOR, BG_GRADIENT,
        B_ADD, B_COLOR, B_OPACITY, B_PATTERN,
        T_ADD, T_FONT, T_ALIGNMENT, T_COLOR, T_OPACITY,
        TS_WIDTH, TS_COLOR, TS_OPACITY,
        ST_ADD, ST_COLOR, ST_OPACITY
    }

    /** The tool whose sub-options an OptionAdapter lists. */
    public enum ToolType {
        BACKGROUND, BORDER, TEXT, STROKE, STICKER
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Padding that centres a 24 dp icon in a square of the given size in pixels; never negative.
     */
    public static int computePadding(Context context, int size) {
        return Math.max(0, (size - dpToPx(context, 24)) / 2);
    }

    /** Screen width and height in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static String[] getColors() {
        return COLORS;
    }

    public static String[] getFontFiles() {
        return FONT_FILES;
    }

    /** Folder the sticker archives are downloaded and extracted to; ends with a separator. */
    public static String getDownloadDir(Context context) {
        return folder(context.getFilesDir(), "stickers").getAbsolutePath() + File.separator;
    }

    /** Folder of the small previews the filter list is rendered from. */
    public static File getThumbDir(Context context) {
        return folder(context.getCacheDir(), "thumb");
    }

    /** Folder cropped photos are written to. */
    public static File getSaveFolder(Context context) {
        return folder(context.getFilesDir(), "crop");
    }

    /** Folder camera captures are written to, shared through the FileProvider. */
    public static File getCameraFolder(Context context) {
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return pictures != null ? pictures : folder(context.getFilesDir(), "camera");
    }

    private static File folder(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Breaks each line of the text at spaces (or inside a word wider than the canvas) so that every
     * line fits the screen-wide canvas at that size and font.
     */
    public static String renderText(Context context, String text, float textSize, Typeface typeface, Paint.Align align) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        paint.setTextAlign(align);
        float maxWidth = getScreenSize(context)[0];
        StringBuilder result = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (result.length() > 0) {
                result.append('\n');
            }
            String current = "";
            for (String word : line.split(" ", -1)) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                if (current.isEmpty() || paint.measureText(candidate) <= maxWidth) {
                    current = candidate;
                } else {
                    result.append(current).append('\n');
                    current = word;
                }
                while (current.length() > 1 && paint.measureText(current) > maxWidth) {
                    int count = 1;
                    while (paint.measureText(current.substring(0, count + 1)) <= maxWidth) {
                        count++;
                    }
                    result.append(current, 0, count).append('\n');
                    current = current.substring(count);
                }
            }
            result.append(current);
        }
        return result.toString();
    }

    public static boolean isPurchased(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_AD_REMOVED, false);
    }

    public static void setPurchased(Context context, boolean purchased) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AD_REMOVED, purchased).apply();
    }
}
