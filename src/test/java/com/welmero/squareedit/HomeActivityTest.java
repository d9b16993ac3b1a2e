/*
 * Drives HomeActivity in Robolectric through its layout sizing and inset padding, the gallery and
 * camera paths into the uCrop activity, the hand-off of the cropped file to MainActivity, and the
 * rules for when ads show. The helpers chain as a user would: writePicture makes a PNG, pick
 * grants media access and answers the gallery chooser to get the crop request, and crop runs
 * UCropActivity on that request and feeds its result back to Home. Started activities are read
 * from the shadow's queue in order, so each getNextStartedActivityForResult call consumes one
 * entry.
 */
package com.welmero.squareedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.background.AppUtils;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * These qualifiers give 1080 x 1920 px (360 and 640 dp at 3 px per dp), and every size asserted
 * below is derived from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HomeActivityTest {

    /**
     * Shared by the helpers for cache files, permission grants and package manager setup.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, resume and visible, so views and listeners
     * exist before any lookup.
     */
    private HomeActivity openHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Ads start on a thread of their own; what it posts runs when the main looper idles. */
    private void idleAds(HomeActivity home, long millis) throws InterruptedException {
        View placeholder = home.findViewById(R.id.adPlaceholder);
        // Stops as soon as the placeholder is GONE, which the tests read as the ad being bound;
        // each round sleeps 10 ms for the ad thread and then runs what it posted, so millis 5000
        // allows at most 500 rounds.
        for (long t = 0; t < millis && placeholder.getVisibility() != View.GONE; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Writes a 40 x 30 PNG into the cache dir and returns a file uri; reusing a name overwrites
     * the earlier file.
     */
    private Uri writePicture(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks the picture in the gallery and returns the crop request it leads to. */
    private ShadowActivity.IntentForResult pick(HomeActivity home, Uri picture) {
        // Granting first makes the gallery click start the chooser at once, with no permission
        // request ahead of it in the queue.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        home.findViewById(R.id.buttonGallery).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        // RESULT_OK with the picture as data uri is what leads Home to start the crop returned
        // next.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** Runs the crop activity on the request and hands its result back to Home. */
    private void crop(HomeActivity home, Intent request) {
        // setup() runs uCrop on the request intent, so its result code and result intent can be
        // read straight after.
        UCropActivity cropActivity = Robolectric.buildActivity(UCropActivity.class, request).setup().get();
        shadowOf(home).receiveResult(request, shadowOf(cropActivity).getResultCode(),
                shadowOf(cropActivity).getResultIntent());
    }

    private static IntentFilter captureFilter() {
        // The DEFAULT category is what lets the fake camera activity match the implicit capture
        // intent when it is resolved.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private long interstitialsShown() {
        // Only lines under tag Ads with exactly this message count; the total grows through a
        // test, so asserts use running totals.
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.equals("interstitial shown")).count();
    }

    @Test
    public void opensWithLayoutSizedFromScreenAndInsetsPadding() {
        HomeActivity home = openHome();
        // 1080 x 1920 px: banner 15%, bottom panel 33%, grid the rest.
        assertEquals(288, home.findViewById(R.id.banner).getLayoutParams().height);
        // 33% of 1920 is 633.6, asserted as 633.
        assertEquals(633, home.findViewById(R.id.defaultBottomPanel).getLayoutParams().height);
        // 1287 is 1920 minus the 633 px bottom panel.
        assertEquals(1287, home.findViewById(R.id.grid).getLayoutParams().height);
        // (1080 - 260 dp) / 3 = 100 px: half a part outside, a full part between the buttons.
        LinearLayout.LayoutParams camera = (LinearLayout.LayoutParams) home.findViewById(R.id.buttonCamera).getLayoutParams();
        // 260 dp at 3 px per dp is 780 px, leaving 300 px to split into thirds.
        assertEquals(50, camera.leftMargin);
        assertEquals(100, camera.rightMargin);

        View root = home.findViewById(R.id.rootLayout);
        // The expected root padding equals these 72 px top and 48 px bottom system-bar insets one
        // to one.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48)).build());
        assertEquals(72, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
    }

    @Test
    public void galleryAsksPermissionThenPicksPictureIntoCrop() throws Exception {
        HomeActivity home = openHome();
        home.findViewById(R.id.buttonGallery).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(4099, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        // Drops the permission dialog's entry so the next read returns the chooser.
        shadowOf(home).getNextStartedActivityForResult(); // the permission dialog

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // 0 is PackageManager.PERMISSION_GRANTED; the grant on the application above also makes a
        // live permission check pass.
        home.onRequestPermissionsResult(4099, request.requestedPermissions, new int[]{0});
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        // RESULT_OK without a data intent carries no uri, so Home shows the error toast instead of
        // starting a crop.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(home.getString(R.string.msg_image_result_error), ShadowToast.getTextOfLatestToast());

        Uri picture = writePicture("pick.png");
        ShadowActivity.IntentForResult crop = pick(home, picture);
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
    }

    @Test
    public void cameraCapturesIntoFileProviderFileThenCrops() throws Exception {
        // A fake camera activity with the capture filter, registered and with CAMERA granted
        // before Home opens, so the camera click finds an app to start.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, captureFilter());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = openHome();

        home.findViewById(R.id.buttonCamera).performClick();
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A content uri whose authority is the package name is the FileProvider uri handed to the
        // camera app.
        assertEquals("content", output.getScheme());
        assertEquals(app.getPackageName(), output.getAuthority());

        // The camera app writes the photo into the file behind the FileProvider uri.
        try (OutputStream out = new FileOutputStream(new File(AppUtils.getCameraFolder(app), output.getLastPathSegment()))) {
            // The uri's last path segment is used as the file name inside the camera folder,
            // standing in for the photo the camera app would write.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Null data suffices here because the photo was written to the output uri.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        crop(home, crop.intent);
        assertNotNull(shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("image_path"));
    }

    @Test
    public void cropResultOpensEditorWithWrittenFileAndCropErrorToasts() throws Exception {
        HomeActivity home = openHome();
        crop(home, pick(home, writePicture("crop.png")).intent);
        Intent editor = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        File written = new File(editor.getStringExtra("image_path"));
        assertTrue(written.length() > 0);
        // The cropped image is written into AppUtils' save folder, not the cache dir the source
        // came from.
        assertEquals(AppUtils.getSaveFolder(app), written.getParentFile());

        // This uri names a file never written, so the crop fails and uCrop returns an error
        // result.
        crop(home, pick(home, Uri.fromFile(new File(app.getCacheDir(), "missing.png"))).intent);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.png"));
        // Null means the failed crop started no editor.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void adsShowForUnpaidUserUntilSettingsReturnsPurchased() throws Exception {
        HomeActivity home = openHome();
        // Gives the ad thread up to 5 s to bind the native ad and hide the placeholder.
        idleAds(home, 5000);
        assertEquals(View.GONE, home.findViewById(R.id.adPlaceholder).getVisibility());

        crop(home, pick(home, writePicture("ads.png")).intent);
        // One interstitial on the way from the crop into the editor.
        assertEquals(1, interstitialsShown());
        Intent editor = shadowOf(home).getNextStartedActivityForResult().intent;
        // The editor's return with RESULT_OK shows the second.
        shadowOf(home).receiveResult(editor, Activity.RESULT_OK, null);
        assertEquals(2, interstitialsShown());

        home.findViewById(R.id.buttonSettings).performClick();
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        // Stored before the result is delivered, so the stored flag and the is_purchased extra
        // agree when Home handles it.
        AppUtils.setPurchased(app, true);
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("is_purchased", true));
        // The ad view tmpl is gone from the hierarchy and the placeholder shows again.
        assertNull(home.findViewById(R.id.tmpl));
        assertEquals(View.VISIBLE, home.findViewById(R.id.adPlaceholder).getVisibility());
        // A further return from the editor adds no interstitial; the total stays 2.
        shadowOf(home).receiveResult(editor, Activity.RESULT_OK, null);
        assertEquals(2, interstitialsShown());
    }

    @Test
    public void purchasedUserGetsNoAds() throws Exception {
        AppUtils.setPurchased(app, true);
        HomeActivity home = openHome();
        // The placeholder staying VISIBLE through 300 ms shows no ad was bound for a paid user.
        idleAds(home, 300);
        assertEquals(View.VISIBLE, home.findViewById(R.id.adPlaceholder).getVisibility());
        crop(home, pick(home, writePicture("paid.png")).intent);
        // The paid user still reaches the editor after the crop.
        assertNotNull(shadowOf(home).getNextStartedActivityForResult());
        assertEquals(0, interstitialsShown());
    }
}
