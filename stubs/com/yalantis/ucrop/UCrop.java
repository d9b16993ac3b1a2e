// Stand-in for uCrop's UCrop (com.yalantis.ucrop is not served here in a usable form): builds the crop request for
// UCropActivity and reads its result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {

    /**
     * In this stub the crop request code is 7001 and the error result is RESULT_FIRST_USER, unlike
     * uCrop, where they are 69 and 96.
     */
    public static final int REQUEST_CROP = 7001;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;

    static final String EXTRA_INPUT_URI = "crop.input";
    static final String EXTRA_OUTPUT_URI = "crop.output";
    static final String EXTRA_ERROR = "crop.error";
    static final String EXTRA_MAX_SIZE_X = "crop.max_width";
    static final String EXTRA_MAX_SIZE_Y = "crop.max_height";
    static final String EXTRA_COMPRESSION_FORMAT = "crop.format";
    static final String EXTRA_COMPRESSION_QUALITY = "crop.quality";

    private final Bundle cropOptions = new Bundle();

    private UCrop(Uri source, Uri destination) {
        cropOptions.putParcelable(EXTRA_INPUT_URI, source);
        cropOptions.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withMaxResultSize(int width, int height) {
        cropOptions.putInt(EXTRA_MAX_SIZE_X, width);
        cropOptions.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        cropOptions.putAll(options.optionBundle);
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, UCropActivity.class).putExtras(cropOptions);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {

        private final Bundle optionBundle = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            optionBundle.putString(EXTRA_COMPRESSION_FORMAT, format.name());
        }

        public void setCompressionQuality(int quality) {
            optionBundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }

        // The look of the crop screen: this stand-in has no crop screen to show, so these keep nothing.
        public void setToolbarColor(int color) {
        }

        public void setStatusBarColor(int color) {
        }

        public void setToolbarWidgetColor(int color) {
        }

        public void setLogoColor(int color) {
        }

        public void setActiveControlsWidgetColor(int color) {
        }

        public void setHideBottomControls(boolean hide) {
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
        }
    }
}
