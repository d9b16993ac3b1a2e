/*
 * Runs the home screen of a photo editor: the user picks an image from the gallery or takes one
 * with the camera, crops it with UCrop, and the cropped file's path goes to MainActivity. The
 * camera and gallery buttons check permissions first. When one is missing, an EasyPermissions
 * request is made, and a grant calls openCamera or openGallery again. At start, consent is
 * gathered. Once ads may be requested, the Mobile Ads SDK is started once, then a native ad and an
 * interstitial are loaded. The isPremium flag, read again when the settings screen returns, gates
 * showing the native ad and the interstitial.
 */
package com.welmero.squareedit;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.background.AppUtils;
import utils.ConsentManager;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.welmero.squareedit.settings.SettingActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.util.FileUtils;

import com.google.android.ump.FormError;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.AppSettingsDialog;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements PermissionCallbacks so that EasyPermissions can report a grant or a denial through
 * onPermissionsGranted and onPermissionsDenied.
 */
public class HomeActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Set just before the camera is launched and read in onCameraResult to find the captured
     * image; while it is still null, a camera result shows the error toast.
     */
    private File cameraImageFile = null;
    private ConsentManager consentManager;

    /**
     * Visible while no native ad is bound, hidden by bindNativeAd, and shown again when a purchase
     * removes the ad template.
     */
    private androidx.appcompat.widget.AppCompatTextView adPlaceholder;
    /**
     * Null while no interstitial is ready; the load callback fills it and it is cleared after each
     * show or failed show.
     */
    private InterstitialAd interstitialAd;

    private Typeface typeface;

    /**
     * Zero until initScreenSizes runs; setupViews reads these values, so it must come after.
     */
    private int screenWidth = 0;
    private int gridHeight = 0;
    private int bottomPanelHeight = 0;
    private int bannerHeight = 0;

    private boolean isPremium = false;
    /**
     * Both initConsent and onConsentUpdated can call initMobileAds, so this flag lets only the
     * first call start the SDK.
     */
    private AtomicBoolean adsInitStarted = new AtomicBoolean(false);


    protected void onCreate(final Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the inflated views use it.
        setTheme(R.style.Theme_PhotoLab_NoActionBar);

        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_home);


        final View rootView = findViewById(R.id.rootLayout);
        // EdgeToEdge lets content draw behind the system bars, so the root view is padded by the
        // bar insets to keep the controls clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        // Sizes and the typeface must exist before setupViews applies them.
        initScreenSizes();
        setupViews();

        // Read before initConsent because the ad path that consent can start checks isPremium.
        isPremium = AppUtils.isPurchased(getApplicationContext());
        initConsent();
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 1. DIALOG התראה (Camera Permission + Storage Permission)
    // ─────────────────────────────────────────────────────────────────────────────

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A dialog pointing to the app settings appears only when a permission was denied
        // permanently; an ordinary denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Calling the opener again continues the action the user tapped once the permission is
     * granted.
     */
    @Override
    public void onPermissionsGranted(int requestCode,
                                     @NonNull List<String> perms) {
        // 4100: camera request
        if (requestCode == 4100) {
            openCamera();
        }
        // 4099: storage request
        if (requestCode == 4099) {
            openGallery();
        }
    }

    private void initScreenSizes() {

        // The typeface is kept in a field because setupViews applies it to three text views.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Roman.otf");

        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;

        int height = metrics.heightPixels;

        // Multiplying before dividing keeps the precision; for a height of 2000 px the banner is
        // 300, the bottom panel 660 and the grid 1340.
        bannerHeight = height * 15 / 100;
        bottomPanelHeight = height * 33 / 100;
        gridHeight = height - bottomPanelHeight;
    }

    /**
     *  The Home Menu Layout
     */
    private void setupViews() {


        // All views are looked up once here; only adPlaceholder is kept, for the ad callbacks.
        RelativeLayout grid = (RelativeLayout)findViewById(R.id.grid);

        LinearLayout defaultBottomPanel = (LinearLayout)findViewById(R.id.defaultBottomPanel);
        LinearLayout galleryButton = (LinearLayout)findViewById(R.id.buttonGallery);
        LinearLayout cameraButton = (LinearLayout)findViewById(R.id.buttonCamera);
        androidx.appcompat.widget.AppCompatTextView textCenter = (androidx.appcompat.widget.AppCompatTextView)findViewById(R.id.textCenter);
        androidx.appcompat.widget.AppCompatTextView textTitle = (androidx.appcompat.widget.AppCompatTextView)findViewById(R.id.textTitle);
        LinearLayout banner = (LinearLayout)findViewById(R.id.banner);
        androidx.appcompat.widget.AppCompatTextView buttonSettings = (androidx.appcompat.widget.AppCompatTextView)findViewById(R.id.buttonSettings);
        adPlaceholder = (androidx.appcompat.widget.AppCompatTextView)findViewById(R.id.adPlaceholder);

        textCenter.setTypeface(typeface);
        textTitle.setTypeface(typeface);
        buttonSettings.setTypeface(typeface);

        galleryButton.setOnClickListener(this::onGalleryClicked);
        cameraButton.setOnClickListener(this::onCameraClicked);
        buttonSettings.setOnClickListener(this::onSettingsClicked);


        // The layout params are changed in place before the first layout pass, so the new heights
        // take effect without another request.
        RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams)grid.getLayoutParams();
        gridParams.height = gridHeight;

        RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams)defaultBottomPanel.getLayoutParams();
        panelParams.height = bottomPanelHeight;

        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams)banner.getLayoutParams();
        bannerParams.height = bannerHeight;

        // The width left after a 260-unit conversion is split into three parts; if that conversion
        // gives 780 px on a 1080 px screen, paddingSpace is 300 and onePadding is 100.
        int paddingSpace =  screenWidth - AppUtils.dpToPx(getApplicationContext(), 260);
        int buttonPaddings = 3;
        int onePadding = paddingSpace / buttonPaddings;

        LinearLayout.LayoutParams layoutParamsLeft = (LinearLayout.LayoutParams) cameraButton.getLayoutParams();
        // With onePadding 100, the camera button gets 50 left and 100 right and the gallery button
        // 100 left and 50 right, so the outer gaps are half the middle gap and the margins add up
        // to paddingSpace.
        layoutParamsLeft.setMargins(onePadding / 2, 0, onePadding, 0);

        LinearLayout.LayoutParams layoutParamsRight = (LinearLayout.LayoutParams) galleryButton.getLayoutParams();
        layoutParamsRight.setMargins(onePadding, 0, onePadding / 2, 0);

    }

    /**
     * canRequestAds is checked both here and in the consent callback; the atomic flag in
     * initMobileAds stops a second SDK start.
     */
    private void initConsent() {
        consentManager = ConsentManager.Companion.getInstance(this);
        consentManager.gatherConsent(this, this::onConsentUpdated);

        if (consentManager.canRequestAds()) {
            initMobileAds();
        }
    }

    private void initMobileAds() {
        if (adsInitStarted.getAndSet(true)) return;
        // MobileAds.initialize runs on a new thread so it does not block the UI thread.
        new Thread(this::initializeMobileAds).start();
    }

    private void initializeMobileAds() {
        MobileAds.initialize(this, this::onMobileAdsInitialized);
    }

    private void onMobileAdsInitialized(InitializationStatus initializationStatus) {
        // Ad loading touches views, so it is moved onto the UI thread.
        runOnUiThread(this::loadNativeAdIfAllowed);
    }

    private void loadNativeAdIfAllowed() {
        if (!isPremium) {
            loadNativeAd();
        }
    }

    private void onConsentUpdated(FormError consentError) {

        // A consent error is only logged; ads can still start if canRequestAds allows it.
        if (consentError != null) {
            Log.w("HomeActivity", consentError.getErrorCode() + ": " + consentError.getMessage());
        }

        if (consentManager.canRequestAds()) {
            initMobileAds();
        }

        if (consentManager.isPrivacyOptionsRequired()) {
            // Asks for the options menu to be rebuilt when privacy options are required.
            invalidateOptionsMenu();
        }

    }

    /**
     * Called only from loadNativeAdIfAllowed, so both the native ad and the first interstitial
     * load only after the SDK has started and only for a user who has not purchased.
     */
    private void loadNativeAd() {

        AdLoader adLoader =
                new AdLoader.Builder(this, getString(R.string.ad_native))
                        .forNativeAd(this::bindNativeAd)
                        .withAdListener(
                                new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError adError) {
                                        // On failure only a log entry is written, and the
                                        // placeholder stays visible.
                                        super.onAdFailedToLoad(adError);
                                        Log.d("HomeActivity", "onAdFailedToLoad: " + adError.getMessage());
                                    }
                                })
                        .build();

        adLoader.loadAd(new AdRequest.Builder().build());

        loadInterstitialAd();
    }

    private void bindNativeAd(NativeAd nativeAd) {

        // An ad that arrives after the user became premium is dropped; its view is already gone.
        if (isPremium) return;

        // The template background uses the same light colour as the crop screen's widgets.
        ColorDrawable backgroundColor = new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.color_atlantis_light));
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(backgroundColor).build();
        TemplateView template = findViewById(R.id.tmpl);
        template.setStyles(styles);
        template.setNativeAd(nativeAd);

        // The placeholder is hidden only after the ad has been bound into the template.
        adPlaceholder.setVisibility(View.GONE);

    }

    /**
     * Loads in the background; until onAdLoaded runs, interstitialAd stays null and
     * showInterstitialAd does nothing.
     */
    private void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.ad_full_screen_splash), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull() InterstitialAd intAd) {
                        Log.d("HomeActivity", "onAdLoaded");
                        interstitialAd = intAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull() LoadAdError adError) {
                        Log.d("HomeActivity", "onAdFailedToLoad: " + adError.getMessage());
                        // A failed load leaves the field null, so no interstitial shows until a
                        // later load succeeds.
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Shows nothing for premium users or when no ad is loaded; each loaded ad is shown once at
     * most, since the callbacks clear it.
     */
    private void showInterstitialAd() {

        if (isPremium ) {
            return;
        }
        if (interstitialAd != null) {

            // The callback is attached before show so that a dismissal or a show failure clears
            // the used ad and starts loading the next one.
            interstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            interstitialAd = null;
                            loadInterstitialAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            interstitialAd = null;
                            loadInterstitialAd();
                        }
                    });
            interstitialAd.show(this);
        }
    }

    /**
     * The launchers are registered in field initializers, which run while the activity is being
     * built, before it is started, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> galleryLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onGalleryResult);

    private final ActivityResultLauncher<Intent> cameraLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onCameraResult);

    private final ActivityResultLauncher<Intent> mainLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onMainResult);

    private final ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onSettingsResult);

    private void onGalleryClicked(View view) {
        openGallery();
    }
    private void onCameraClicked(View view) {
        openCamera();
    }
    private void onSettingsClicked(View view) {
        Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
        settingsLauncher.launch(intent);
    }

    /**
     * A cancelled picker returns quietly; a result without an intent or without a Uri shows the
     * error toast.
     */
    private void onGalleryResult(ActivityResult result) {

        if (result.getResultCode() != RESULT_OK) {
            return;
        }

        Intent data = result.getData();
        if (data == null) {
            Toast.makeText(this, R.string.msg_image_result_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Uri  uri = data.getData();
        if (uri != null) {
            startCrop(uri);
        } else {
            Toast.makeText(this, R.string.msg_image_result_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The camera writes into the file given as EXTRA_OUTPUT, so the returned intent is ignored and
     * the file remembered in cameraImageFile is cropped instead.
     */
    private void onCameraResult(ActivityResult result) {

        if (result.getResultCode() != RESULT_OK) {
            return;
        }

        try {
            // A plain file Uri is enough here because the app reads its own file; the FileProvider
            // Uri was only for the camera app.
            Uri uri =  cameraImageFile != null ? Uri.fromFile(cameraImageFile) : null;
           if (uri != null) {
                startCrop(uri);
            } else {
                Toast.makeText(this, R.string.msg_image_result_error, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, R.string.msg_image_result_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Called when MainActivity returns, whatever its result code, and shows an interstitial if one
     * is ready.
     */
    private void onMainResult(ActivityResult result) {

        showInterstitialAd();
    }

    /**
     * The purchase state is read again because the settings screen may have completed a purchase.
     */
    private void onSettingsResult(ActivityResult result) {

        isPremium = AppUtils.isPurchased(getApplicationContext());
        if (isPremium) {
            TemplateView template = findViewById(R.id.tmpl);
            RelativeLayout grid = (RelativeLayout)findViewById(R.id.grid);

            // The template is removed from the grid and the placeholder shown again in its place;
            // bindNativeAd drops any ad that arrives later.
            grid.removeView(template);

            adPlaceholder.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds an output file in the save folder and starts UCrop, whose result arrives in
     * onActivityResult with UCrop.REQUEST_CROP.
     */
    private void startCrop(@NonNull Uri uri) {

        // Locale.US keeps the timestamp digits in Western form whatever the device language, so
        // the file names stay uniform.
        String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String fileName = getString(R.string.app_name) + "_" + dateTime + ".png";
        String destinationFileName = fileName;
        File saveFolder = AppUtils.getSaveFolder(getApplicationContext());
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(saveFolder, destinationFileName)));
        DisplayMetrics mMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int width = mMetrics.widthPixels;
        int height = mMetrics.heightPixels;
        // The output is limited to the screen size; when the metrics report zero, no limit is set.
        if (width > 0 && height > 0) {
            uCrop = uCrop.withMaxResultSize(width, height);
        }

        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        options.setToolbarWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.color_atlantis_light));
        options.setLogoColor(ContextCompat.getColor(getApplicationContext(), R.color.color_atlantis_light));
        options.setActiveControlsWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.color_atlantis_light));
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(100);
        options.setHideBottomControls(false);
        // Free-style cropping is off, so the user keeps the crop frame's aspect ratio.
        options.setFreeStyleCropEnabled(false);
        // Use the options
        uCrop = uCrop.withOptions(options);
        // Uses UCrop's activity start, so the result comes through the older onActivityResult and
        // not through one of the launchers.
        uCrop.start(HomeActivity.this);
    }

    private boolean lacksCameraPermission() {
        return !EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
    }

    /**
     * The permission checked depends on the API level: READ_MEDIA_IMAGES from 33 on,
     * READ_EXTERNAL_STORAGE from 29 to 32, and WRITE_EXTERNAL_STORAGE below 29.
     */
    private boolean lacksStoragePermission() {
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? EasyPermissions.hasPermissions(this, Manifest.permission.READ_MEDIA_IMAGES)
                : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                : EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        );
    }

    private void openCamera() {

        // Without camera permission, a request with code 4100 is made and the method returns; a
        // grant leads back here.
        if( lacksCameraPermission() ) {
            String description = getString(R.string.permission_rationale);
            EasyPermissions.requestPermissions(this,
                    description,
                    4100,
                    Manifest.permission.CAMERA);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If no app can handle image capture, nothing happens and no message is shown.
        if (intent.resolveActivity(getPackageManager()) != null) {

            // The prefix uses the current time in milliseconds, so file names do not repeat, and
            // it is long enough for createTempFile, which needs at least three characters.
            String prefix = getString(R.string.app_name).toLowerCase() + "_" +
                    System.currentTimeMillis() + "_";

            File storageDir = AppUtils.getCameraFolder(getApplicationContext());

            if (storageDir != null) {
                if (!storageDir.exists()) {
                    // The folder is created on first use; the mkdirs result is not checked, and if
                    // creation fails createTempFile throws and the catch shows a toast.
                    storageDir.mkdirs();
                }

                File imageFile = null;
                try {
                    imageFile = File.createTempFile(prefix, ".png", storageDir);
                    cameraImageFile = imageFile;
                    // The FileProvider authority here is the package name, so the provider
                    // declared in the manifest must use that same authority, or getUriForFile
                    // throws.
                    Uri fileUri = FileProvider.getUriForFile(getApplicationContext(),
                            getPackageName(),
                            cameraImageFile);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                    cameraLauncher.launch(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.msg_unexpected_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void openGallery() {

        // The same API-level split as lacksStoragePermission picks which permission to request
        // under code 4099.
        if( lacksStoragePermission() ) {
            String description = getString(R.string.permission_rationale);

            int storagePermission = 4099;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                EasyPermissions.requestPermissions(this,
                        description,
                        storagePermission,
                        Manifest.permission.READ_MEDIA_IMAGES);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                EasyPermissions.requestPermissions(this,
                        description,
                        storagePermission,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                // Below API 29, write and read storage are both requested in one call.
                EasyPermissions.requestPermissions(this,
                        description,
                        storagePermission,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            return;
        }

        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choice to images that can be opened
        // as a stream, and the chooser lets the user pick the source app.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        galleryLauncher.launch(Intent.createChooser(
                intent, getString(R.string.select_picture)
        ));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful UCrop request leads to the crop hand-off; other results pass on to
        // super.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            handleCropResult(data);
        }

        // UCrop.RESULT_ERROR is checked whatever the request code, so a crop failure shows a
        // message.
        if (resultCode == UCrop.RESULT_ERROR) {
            showCropError(data);
        }
    }

    private void showCropError(final Intent data) {
        // UCrop's own error message is shown when there is one; otherwise a generic message is
        // shown.
        Throwable cropError = UCrop.getError(data);
        if (cropError != null) {
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.msg_unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleCropResult(final Intent data) {

        if (data == null) {
            return;
        }

        // UCrop.getOutput gives the Uri of the file written in the save folder.
        final Uri resultUri = UCrop.getOutput(data);
        if (resultUri != null) {

            // The Uri is turned into a file path because MainActivity receives the image as a path
            // string under "image_path".
            final String sourcePath = FileUtils.getPath(getApplicationContext(), resultUri);

            Intent intent = new Intent(HomeActivity.this, MainActivity.class)
                    .putExtra("image_path", sourcePath);
            mainLauncher.launch(intent);

            // The interstitial is shown right after MainActivity is launched, and again from
            // onMainResult when it returns.
            showInterstitialAd();
        } else {
            Toast.makeText(this, R.string.msg_crop_result_error, Toast.LENGTH_SHORT) .show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission and its result are checked; for the pre-29 request of write
        // and then read, a write grant alone reopens the gallery.
        if (grantResults.length > 0 && grantResults[0] ==
        PackageManager.PERMISSION_GRANTED) {

            if(permissions[0].equals(Manifest.permission.CAMERA)) {
                openCamera();
            }
            if(permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || permissions[0].equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                openGallery();
            }

        }
    }

}
