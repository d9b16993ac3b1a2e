/*
 * Runs a single-screen square photo editor. onCreate crops the input photo to a screen-wide
 * square, shows a blurred copy as the background and the photo as a sticker on it, then builds the
 * tab and option adapters, whose callbacks all come back to this activity. Two enum fields hold
 * the UI state: editMode is the open tool tab and currentMode is the open option panel. Back
 * handling, the seek bars and the pickers all switch on them. Sticker packs are downloaded as
 * zips, extracted on an io thread and listed from disk. Saving draws both sticker layers into a
 * PNG in the gallery, which turns on the share buttons.
 */
package com.welmero.squareedit;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import editor.adapter.BorderAdapter;
import editor.adapter.CategoryAdapter;
import editor.adapter.ColorAdapter;
import editor.adapter.FontAdapter;
import editor.adapter.GradientAdapter;
import editor.adapter.ImageListAdapter;
import editor.adapter.ItemListAdapter;
import editor.adapter.OptionAdapter;
import editor.adapter.PatternAdapter;
import editor.adapter.StickerAdapter;
import editor.adapter.ThumbnailAdapter;
import editor.adapter.ToolTabAdapter;

import app.background.AppUtils;
import app.background.BackgroundTask;
import util.BlurUtils;
import util.ConnectivityChecker;
import util.FontUtils;
import util.GridSpacingDecoration;

import model.CategoryItem;
import model.ColorItem;
import model.ImageItem;
import model.PatternItem;

import render.TextRenderer;

import scroll.SnapType;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.welmero.squareedit.snappysmoothscroller.SnappyLinearLayoutManager;
import com.welmero.squareedit.utility.ApplicationClass;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.StickerViewImage;
import com.yalantis.ucrop.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import net.lingala.zip4j.ZipFile;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Registers itself as the selection listener of every picker adapter in initAdapters, so each list
 * pick arrives at one of the overrides below. Most overrides decide what to change by switching on
 * currentMode rather than on which adapter called.
 */
public class MainActivity extends AppCompatActivity implements ToolTabAdapter.OnTabSelectListener, OptionAdapter.OnOptionSelectListener, FontAdapter.OnFontSelectListener, ColorAdapter.OnColorSelectListener, CategoryAdapter.OnItemSelectedListener, StickerAdapter.OnItemSelectedListener, PatternAdapter.OnItemSelectedListener, GradientAdapter.OnItemSelectedListener, ImageListAdapter.OnItemSelectedListener, ThumbnailAdapter.OnThumbnailClickListener, ItemListAdapter.OnItemSelectedListener, BorderAdapter.OnBorderSelectListener {

    /**
     * Holds the top-level tool row. initAdapters gives it toolTabAdapter, a horizontal layout and
     * a height of thumbSize, and onTabSelected receives its picks.
     */
    RecyclerView shapeRecycler;
    RelativeLayout tabPanel;
    AppCompatImageView backgroundCloseButton;
    /**
     * Second row of the tool bar, placed to the end of backgroundCloseButton. onTabSelected and
     * onStickerClicked swap its adapter for the chosen tab.
     */
    RecyclerView tabRecycler;
    FrameLayout fontPanel;
    /**
     * Bound to the view with id colorRecycler but given fontAdapter in initAdapters.
     * SpacingDecoration pushes its first row down by topSpacing.
     */
    RecyclerView fontRecycler;
    AppCompatImageView stickerCloseButton;
    RelativeLayout stickerListPanel;
    FrameLayout stickerPanel;
    RecyclerView stickerRecycler;
    AppCompatTextView headerText;
    AppCompatTextView stickerNameText;
    AppCompatImageView closeTextButton;
    /**
     * Panel that shows the thumbnails of one sticker category together with the download controls.
     * showEditPanel and setOverlayVisible toggle it.
     */
    FrameLayout editPanel;
    RecyclerView thumbnailRecycler;
    AppCompatImageView cancelButton;
    /**
     * Shown while the picked category is not yet on disk. It holds the start button and, once a
     * download runs, downloadProgressLayout.
     */
    RelativeLayout progressLayout;
    LinearLayout downloadProgressLayout;
    ProgressBar downloadProgress;
    AppCompatButton startDownloadButton;
    LinearLayout alignPanel;
    AppCompatImageView alignLeftButton;
    AppCompatImageView alignCenterButton;
    AppCompatImageView alignRightButton;
    /**
     * Third row, shared by the color, pattern, gradient and border pickers. onOptionSelected sets
     * its adapter, and syncSeekBarsWithSticker scrolls it to the value in use.
     */
    RecyclerView optionRecycler;
    LinearLayout optionPanel;
    LinearLayout strokePanel;
    /**
     * Range 0 to 255, set in bindViews, and read inverted: progress is 255 minus the alpha, so
     * moving it right makes the target more transparent. It serves text, text stroke, sticker and
     * border opacity.
     */
    SeekBar opacitySeekBar;
    LinearLayout widthPanel;
    /**
     * Range 0 to 10, set in bindViews. Its progress is used directly as the text stroke width.
     */
    SeekBar widthSeekBar;
    LinearLayout panelContainer;
    AppCompatTextView panelTitle;
    AppCompatImageView resetButton;
    FrameLayout loadingFrame;
    AppCompatTextView titleText;
    FrameLayout overlayFrame;
    /**
     * Top layer that receives text stickers and downloaded sticker images. When saving, its
     * snapshot is drawn over backgroundView's.
     */
    private StickerView stickerView;
    /**
     * Bottom layer that draws the blurred, colored, pattern or gradient background, the shape
     * mask, the border and the photo. The photo is added to it as a DrawableSticker.
     */
    private StickerViewImage backgroundView;
    AppCompatImageView showAdButton;
    AppCompatImageView hideButton;
    AppCompatImageView facebookButton;
    AppCompatImageView instagramButton;
    AppCompatImageView moreShareButton;
    FrameLayout overlayPanel;
    RelativeLayout previewPanel;
    LinearLayout hashtagPanel;
    AppCompatTextView hashtagText;
    AppCompatImageView closeButton;
    AppCompatImageView previewImage;
    ToolTabAdapter toolTabAdapter;
    ItemListAdapter shapeTabAdapter;
    OptionAdapter backgroundTabAdapter;
    ImageListAdapter overlayAdapter;
    OptionAdapter textTabAdapter;
    OptionAdapter strokeTabAdapter;
    OptionAdapter stickerTabAdapter;
    /**
     * List of filter thumbnails. saveThumbnail hands it the path of a 150 px copy of squareBitmap,
     * or imagePath if writing that copy fails.
     */
    ThumbnailAdapter filterTabAdapter;
    OptionAdapter borderTabAdapter;
    FontAdapter fontAdapter;
    ColorAdapter colorPickerAdapter;
    StickerAdapter stickerAdapter;
    /**
     * Category grid of sticker packs. stickerIndex is a position in it, and both the download path
     * and the on-disk path read the folder name, count, title and extra from the item at that
     * index.
     */
    CategoryAdapter stickerGridAdapter;
    BorderAdapter borderAdapter;
    PatternAdapter patternAdapter;
    GradientAdapter gradientAdapter;
    ConnectivityChecker connectivityChecker;
    /**
     * Entry 0 is the none item and entries 1 to 36 are the asset shapes. initData builds the list.
     */
    private ArrayList<PatternItem> shapeItems;
    /**
     * Entry 0 is the transparent color, which onColorSelected under BG_COLOR treats as a request
     * to go back to the blur background.
     */
    private ArrayList<ColorItem> colorItems;
    private ArrayList<ImageItem> overlayItems;
    private ArrayList<ImageItem> filterItems;
    /**
     * Set in onCreate from AppUtils.isPurchased. When true, no interstitial is loaded,
     * showInterstitialAd does nothing and the ad button is hidden.
     */
    boolean isPremium = false;
    /**
     * Screen-wide square crop of the input photo, built by computeSquareBitmap. The blur
     * background and the 150 px filter thumbnail both come from it, and onDestroy recycles it.
     */
    private Bitmap squareBitmap;
    /**
     * Name of the last sticker category picked. It forms the zip URL, the zip file name and the
     * name of the extraction folder.
     */
    private String imageName = null;
    /**
     * Position of the picked category in stickerGridAdapter. It stays -1 until a category is
     * chosen.
     */
    private int stickerIndex = -1;
    private Snackbar snackbar;
    /**
     * True right after a downloaded sticker has been placed from the category panel. While it is
     * set, the ST_ADD option reopens editPanel instead of the category list.
     */
    private boolean overlayOpen = false;
    /**
     * Id returned when the FileDownloader task starts. Cancel and back use it to pause that
     * download.
     */
    private int downloadId;
    /**
     * initData fills these from the screen size: screenWidth is the side of the square canvas,
     * topSpacing is one twelfth of the screen height and thumbSize is one tenth.
     */
    private int thumbSize = 0, topSpacing = 0, screenWidth = 0;
    private InterstitialAd interstitialAd;
    private ApplicationClass appInstance;
    private Typeface fontTypeface;
    /**
     * currentMode is the open option panel (color, opacity, width and so on) and editMode is the
     * open tool tab; NONE means closed. handleBackAction closes the option panel before the tab.
     */
    private AppUtils.EditOption currentMode = AppUtils.EditOption.NONE, editMode = AppUtils.EditOption.NONE;
    private String imagePath = null;
    /**
     * Current blur level passed to BlurUtils.blur. rotateBackground cycles it through 0, 30, 60
     * and 90.
     */
    private short rotation = 0;
    /**
     * Asset paths of the chosen filter and overlay. Whenever either changes, applyEffects rebuilds
     * the image from the original file with both applied.
     */
    private String filterPath = "", overlayPath = "";
    /**
     * Empty when no download runs. It becomes non-empty when a download starts and on each
     * progress callback, and is cleared on completion or cancel. While it is non-empty, cancel and
     * back ask for confirmation.
     */
    private String downloadStatus = "";
    /**
     * Holds the zip extraction subscription so that onDestroy can clear it.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Path of the last saved image. It stays null until a save succeeds.
     */
    private String savedImagePath = null;
    /**
     * Registered in a field initializer, during construction, because a result launcher has to be
     * registered before the activity starts. Its only handling of a result is showing an
     * interstitial after the share chooser returns.
     */
    private final ActivityResultLauncher<Intent> shareLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onShareResult(result));


    /**
     * Closes the tool tab row. Setting editMode to NONE lets back handling skip the tab step.
     */
    private void onBackgroundCloseClick(View view) {
        editMode = AppUtils.EditOption.NONE;
        tabPanel.setVisibility(View.INVISIBLE);
    }

    private void onTextCloseClick(View view) {
        hideFontPanel();
    }

    private void onOverlayCloseClick(View view) {
        overlayOpen = false;
        hideStickerPanel();
    }

    /**
     * Runs when the user confirms the cancel. It pauses the task, brings back the start button and
     * resets the bar so the category can be downloaded again, then hides editPanel through
     * setOverlayVisible(false), which reopens the category list.
     */
    private void onCancelDownloadConfirmed(DialogInterface dialog, int which) {
        FileDownloader.getImpl().pause(downloadId);
        downloadProgressLayout.setVisibility(View.INVISIBLE);
        startDownloadButton.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        downloadProgress.setProgress(0);
        downloadStatus = "";
        setOverlayVisible(false);
    }

    /**
     * Asks for confirmation first while a download runs. Otherwise it pauses downloadId and closes
     * the panel at once.
     */
    private void onDownloadCancelRequested(View view) {
        if (!downloadStatus.equals("")) {
            new AlertDialog.Builder(this).setMessage("Cancel Download!").setPositiveButton("OK", (dialog, which) -> onCancelDownloadConfirmed(dialog, which)).setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss()).show();
        } else {
            FileDownloader.getImpl().pause(downloadId);
            setOverlayVisible(false);
        }
    }

    /**
     * Builds the zip URL and the local destination from imageName. For a category named abc, the
     * URL is asset_url followed by abc.zip, and the file is saved as abc.zip in the download
     * directory. The completed callback then extracts it.
     */
    private void startStickerDownload(View view) {
        String downloadUrl = getResources().getString(R.string.asset_url) + imageName + ".zip";
        Log.d("MainActivity", "startStickerDownload: " + downloadUrl);
        String absolutePath = new File(AppUtils.getDownloadDir(getApplicationContext()), imageName + ".zip").getAbsolutePath();
        downloadProgress.setProgress(0);
        startDownloadButton.setVisibility(View.INVISIBLE);
        downloadProgressLayout.setVisibility(View.VISIBLE);
        // Marks the download as running before it starts, so a back press before the first
        // progress callback still asks for confirmation.
        downloadStatus = "Running";
        downloadId = createDownloadTask(downloadUrl, absolutePath).start();
    }

    /**
     * Handles the reset button of the option row. It clears currentMode, empties the option list's
     * recycled view pool and hides every option panel.
     */
    private void resetEditorTabs(View view) {
        currentMode = AppUtils.EditOption.NONE;
        optionRecycler.getRecycledViewPool().clear();
        panelContainer.setVisibility(View.INVISIBLE);
        alignPanel.setVisibility(View.INVISIBLE);
        optionPanel.setVisibility(View.INVISIBLE);
        strokePanel.setVisibility(View.INVISIBLE);
        widthPanel.setVisibility(View.INVISIBLE);
        System.gc();
    }

    /**
     * The chooser's result is ignored; coming back from it only triggers an interstitial.
     */
    private void onShareResult(ActivityResult result) {
        showInterstitialAd();
    }

    /**
     * Decodes a shape mask from assets and installs it on backgroundView. If the read fails, the
     * old shape stays and only the stack trace is printed.
     */
    private void loadShapeAsset(String assetPath) {
        try {
            InputStream stream = getResources().getAssets().open(assetPath);
            backgroundView.setShape(BitmapFactory.decodeStream(stream));
            stream.close();
            backgroundView.invalidate();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Feeds each animated value into the opacity bar. setProgress fires SeekBarListener, which
     * applies the same alpha to the sticker again.
     */
    private void onOpacityAnimated(ValueAnimator animation) {
        int animatedValue = (Integer) animation.getAnimatedValue();
        opacitySeekBar.setProgress(animatedValue);
    }

    /**
     * Opens the Wi-Fi settings screen by its action string. A device without that screen throws,
     * and the exception is caught and logged.
     */
    private void openWifiSettings(DialogInterface dialog, int which) {
        try {
            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Trims the input before using it, so text made only of spaces becomes empty and
     * applyTextInput ignores it. The dialog closes in every case.
     */
    private void onTextDialogConfirmed(AppCompatEditText editText, SwitchMaterial switchMaterial, boolean newSticker, Dialog dialog, View view) {
        if (editText.getText() != null) {
            applyTextInput(editText.getText().toString().trim(), switchMaterial.isChecked(), newSticker);
        }
        dialog.dismiss();
    }

    /**
     * Runs on the main thread after extraction. It deletes the zip, lists the extracted folder,
     * refills the shared downloaded-item list with its th_ files, and then switches the panel from
     * download view to thumbnail view.
     */
    private void onStickerDownloaded(String zipPath) {
        File archive = new File(zipPath);
        if (archive.exists()) {
            archive.delete();
        }
        File stickerDir = new File(AppUtils.getDownloadDir(getApplicationContext()) + "/" + imageName);
        File[] files_list = stickerDir.listFiles();
        if (files_list != null && stickerDir.exists()) {
            // The downloaded list is shared through the application object, so it is cleared and
            // the adapter notified before new items are added.
            appInstance.getDownloadedItems().clear();
            stickerAdapter.notifyDataSetChanged();
            for (File file : files_list) {
                if (file.getAbsolutePath().contains("th_")) {
                    appInstance.addItem(new CategoryItem(stickerGridAdapter.getItem(stickerIndex).getFolderName(), stickerGridAdapter.getItem(stickerIndex).getCount(), "file://" + file.getAbsolutePath(), stickerGridAdapter.getItem(stickerIndex).getTitle(), "0", stickerGridAdapter.getItem(stickerIndex).getExtra()));
                }
            }
            stickerAdapter.notifyDataSetChanged();
        }
        Toast.makeText(this, "Sticker " + stickerNameText.getText() + " Downloaded Successfully.", Toast.LENGTH_SHORT).show();
        downloadStatus = "";
        downloadProgressLayout.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        // Rebinds that category's cell in the grid.
        stickerGridAdapter.notifyItemChanged(stickerIndex);
    }

    /**
     * Loads one interstitial. If loading fails, the field is set to null and showInterstitialAd
     * skips quietly.
     */
    private void loadInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.interstitial_id), request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                interstitialAd = null;
            }
        });
    }

    /**
     * Renders the current text sticker's image again from new text, keeping its font file and
     * alignment. The drawable is always rendered at size 30. A selection that is not text is
     * ignored.
     */
    private void applyTextToSticker(String text) {
        com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
        if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
            com.xiaopo.flying.sticker.TextSticker textSticker = (com.xiaopo.flying.sticker.TextSticker) sticker;

            // Converts the layout alignment to the string TextRenderer takes: ALIGN_NORMAL becomes
            // LEFT, ALIGN_OPPOSITE becomes RIGHT, and anything else stays CENTER.
            String align = "CENTER";
            switch (((com.xiaopo.flying.sticker.TextSticker) stickerView.getCurrentSticker()).getTextAlign()) {
                case ALIGN_NORMAL:
                    align = "LEFT";
                    break;
                case ALIGN_OPPOSITE:
                    align = "RIGHT";
                    break;
                case ALIGN_CENTER:
                    align = "CENTER";
                    break;
            }
            textSticker.setDrawable(TextRenderer.render(text, 30.0f, FontUtils.getTypeface(getApplicationContext(), textSticker.getFontPath()), align));
            textSticker.setText(text);

            stickerView.invalidate();
        }
    }

    /**
     * Writes a PNG and returns a file URI for it, or null if compression reports failure. On API
     * 29 and up the image goes through MediaStore into Pictures/folderName; below that, it is
     * written directly to the public Pictures folder, which is created if missing.
     */
    private Uri saveBitmapToGallery(Bitmap bitmap, String folderName, String fileName) throws IOException {
        OutputStream stream;
        Uri uri = null;
        File file = null;
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folderName);
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            stream = resolver.openOutputStream(uri);
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir, fileName);
            stream = new FileOutputStream(file);
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.flush();
        stream.close();
        if (saved) {
            if (file != null) {
                uri = Uri.fromFile(file);
            }
            if (uri != null) {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{uri.getPath()}, new String[]{"image/png"}, null);
                String path = FileUtils.getPath(getApplicationContext(), uri);
                return Uri.fromFile(new File(path));
            }
        }
        return null;
    }

    /**
     * Decodes the full photo at imagePath, crops the centered square on its shorter side and
     * scales it to screenWidth, all in one createBitmap call.
     */
    private void computeSquareBitmap() {
        Bitmap original = BitmapFactory.decodeFile(imagePath);
        int width = original.getWidth();
        int height = original.getHeight();
        int size = screenWidth;
        // The scale is computed from the cropped square's side, the shorter side, so both axes
        // are scaled alike. For example, 1080/3000 on a 1080 px screen.
        float scaleX = (float) size / (float) Math.min(width, height);
        float scaleY = (float) size / (float) Math.min(width, height);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        // A landscape or square photo keeps its full height and starts x at the centre minus half
        // the side; a 4000x3000 photo starts at x 500 with side 3000. A portrait photo does the
        // same along y.
        if (original.getWidth() >= original.getHeight()) {
            squareBitmap = Bitmap.createBitmap(original, original.getWidth() / 2 - original.getHeight() / 2, 0, original.getHeight(), original.getHeight(), matrix, false);
        } else {
            squareBitmap = Bitmap.createBitmap(original, 0, original.getHeight() / 2 - original.getWidth() / 2, original.getWidth(), original.getWidth(), matrix, false);
        }
    }

    /**
     * Sync any SeekBars or option lists that are relevant to the currently selected EditOption,
     * reading the current values from the selected sticker or the background.
     */
    private void syncSeekBarsWithSticker() {
        // -1 means nothing matched. It stays -1 for modes that have no list, and the scroll below
        // skips it.
        int selected = -1;
        switch (currentMode) {
            case T_COLOR:
                if (stickerView != null && stickerView.getStickerCount() > 0) {
                    com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                    if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
                        // Masks off the alpha and formats six hex digits, so 0xFF12AB34 becomes
                        // #12AB34, the form the color list is searched by.
                        String colorHex = String.format("#%06X", 0xFFFFFF & ((com.xiaopo.flying.sticker.TextSticker) sticker).getColor());
                        selected = colorPickerAdapter.indexOfColor(colorHex);
                    }
                }
                break;
            case ST_COLOR:
                if (stickerView != null && stickerView.getStickerCount() > 0) {
                    com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                    if (sticker instanceof com.xiaopo.flying.sticker.DrawableSticker) {
                        String color = String.format("#%06X", 0xFFFFFF & ((com.xiaopo.flying.sticker.DrawableSticker) sticker).getColor());
                        selected = colorPickerAdapter.indexOfColor(color);
                    }
                }
                break;
            case BG_COLOR:
                String color = String.format("#%06X", 0xFFFFFF & backgroundView.getColor()[0]);
                selected = colorPickerAdapter.indexOfColor(color);
                break;
            case TS_COLOR:
                if (stickerView != null && stickerView.getStickerCount() > 0) {
                    com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                    if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
                        com.xiaopo.flying.sticker.TextSticker txt = (com.xiaopo.flying.sticker.TextSticker) sticker;
                        selected = colorPickerAdapter.indexOfColor(txt.getStrokeColor());
                    }
                }
                break;
            case B_COLOR:
                selected = colorPickerAdapter.indexOfColor(backgroundView.getBorderColor());
                break;
            case T_OPACITY:
            case TS_OPACITY:
                if (stickerView != null && stickerView.getStickerCount() > 0) {
                    com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                    if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
                        // Animates the bar from 255 down to 255 minus the alpha; a sticker with
                        // alpha 200 ends at 55. Each frame goes through onOpacityAnimated.
                        ValueAnimator animator = ValueAnimator.ofInt(255, 255 - ((com.xiaopo.flying.sticker.TextSticker) sticker).getAlpha());
                        animator.setDuration(250);
                        animator.addUpdateListener(animation -> onOpacityAnimated(animation));
                        animator.start();
                    }
                }
                break;
            case ST_OPACITY:
                if (stickerView != null && stickerView.getStickerCount() > 0) {
                    com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                    if (sticker instanceof com.xiaopo.flying.sticker.DrawableSticker) {
                        com.xiaopo.flying.sticker.DrawableSticker img = (com.xiaopo.flying.sticker.DrawableSticker) sticker;
                        opacitySeekBar.setProgress(255 - img.getAlpha());
                    }
                }
                break;
            case B_OPACITY:
                // Uses the same inversion for the border: opacity 255 puts the bar at 0.
                opacitySeekBar.setProgress(255 - backgroundView.getBorderOpacity());
                break;
            case TS_WIDTH:
                if (stickerView != null && stickerView.getStickerCount() > 0) {
                    com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                    if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
                        com.xiaopo.flying.sticker.TextSticker txt = (com.xiaopo.flying.sticker.TextSticker) sticker;
                        // Casts the stroke width to int so it fits the 0 to 10 bar.
                        widthSeekBar.setProgress((int) txt.getStrokeWidth());
                    }
                }
                break;
            case BG_PATTERN:
                // Patterns and gradients are matched by the stored background path. Gradients
                // store their color pair string there.
                selected = patternAdapter.findPosition(backgroundView.getBackgroundPath());
                break;
            case BG_GRADIENT:
                selected = gradientAdapter.findPosition(backgroundView.getBackgroundPath());
                break;
            case B_ADD:
                selected = borderAdapter.indexOfBorder(backgroundView.getBorderName());
                break;
            default:
                break;
        }
        // Position 0 is never scrolled to because the list starts there, and -1 means there was no
        // match.
        if (selected > 0) {
            optionRecycler.smoothScrollToPosition(selected);
        }
    }

    private void showFontPanel() {
        fontPanel.bringToFront();
        fontPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loaded ad once. When it is dismissed or fails to show, the ad is dropped and the
     * next one loads, so at most one ad is held at a time. Nothing happens for premium users or
     * before an ad has loaded.
     */
    private void showInterstitialAd() {
        if (!isPremium && interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    interstitialAd = null;
                    loadInterstitialAd();
                }
            });
            interstitialAd.show(this);
        }
    }

    /**
     * Offers the Wi-Fi settings screen or dismissal. StickerLoadTask shows it when the remote
     * sticker list could not be built.
     */
    private void showNoInternetDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogCustom).setMessage("Internet Connection Down. \n\n\nThere is problem to getAssetFont data from server, please check internet connection").setPositiveButton("SETTING", (dialog, which) -> openWifiSettings(dialog, which)).setNegativeButton("DISMISS", (dialog, which) -> dialog.dismiss()).create().show();
    }

    /**
     * New text starts with the bundled font, centered, white and fully opaque, with a black stroke
     * of width 0 and a text size of 30 scaled pixels.
     */
    private void addNewTextSticker(String text) {
        Layout.Alignment align = Layout.Alignment.ALIGN_CENTER;
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Roman.otf");
        com.xiaopo.flying.sticker.TextSticker textSticker = new com.xiaopo.flying.sticker.TextSticker(this);
        textSticker.setDrawable(TextRenderer.render(text, 30.0f, typeface, "CENTER"));
        textSticker.setText(text);
        textSticker.setFontPath("fonts/AvenirLTStd-Roman.otf");
        textSticker.setColor(Color.WHITE);
        textSticker.setTextAlign(align);
        textSticker.setAlpha(255);
        textSticker.setStickerType(com.xiaopo.flying.sticker.Sticker.StickerType.TEXT);
        textSticker.setTextSize((float) (getResources().getDisplayMetrics().scaledDensity * 30));
        textSticker.setStrokeColor("#000000");
        textSticker.setStrokeWidth(0.0f);
        stickerView.addSticker(textSticker);
    }

    private void showOverlayPanel() {
        overlayPanel.bringToFront();
        overlayPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the dialog text into sticker text. With auto line breaks on, AppUtils.renderText
     * reflows the text using the selected text sticker's size, font and alignment, or 30 dp, the
     * bundled font and center when the selection is not text. It then either adds a sticker or
     * renders the selected one again.
     */
    private void applyTextInput(String inputText, boolean autoBreak, boolean newSticker) {
        if (inputText == null || inputText.length() < 1) return;
        String finalText = inputText;
        if (autoBreak) {
            float textSize = (float) (30.0 * getResources().getDisplayMetrics().density);
            Paint.Align align = Paint.Align.CENTER;
            Typeface typeface = FontUtils.getTypeface(getApplicationContext(), "fonts/AvenirLTStd-Roman.otf");
            if (stickerView.getCurrentSticker() instanceof com.xiaopo.flying.sticker.TextSticker) {
                textSize = ((com.xiaopo.flying.sticker.TextSticker) stickerView.getCurrentSticker()).getTextSize();
                typeface = FontUtils.getTypeface(getApplicationContext(), ((com.xiaopo.flying.sticker.TextSticker) stickerView.getCurrentSticker()).getFontPath());

                // Only left and right are mapped; ALIGN_CENTER keeps the CENTER default.
                switch (((com.xiaopo.flying.sticker.TextSticker) stickerView.getCurrentSticker()).getTextAlign()) {
                    case ALIGN_NORMAL:
                        align = Paint.Align.LEFT;
                        break;
                    case ALIGN_OPPOSITE:
                        align = Paint.Align.RIGHT;
                        break;
                }
            }
            finalText = AppUtils.renderText(getApplicationContext(), inputText, textSize, typeface, align);
        }

        if (newSticker) {
            addNewTextSticker(finalText);
        } else {
            applyTextToSticker(finalText);
        }
    }

    /**
     * Opening the category list clears overlayOpen, so ST_ADD goes back to the list until another
     * sticker is placed.
     */
    private void showStickerPanel() {
        overlayOpen = false;
        stickerPanel.bringToFront();
        stickerPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Checks levels in this order: a running download or open editPanel, then the saved-image
     * panel, then an open option panel, then an open tool tab. Only when all are closed does it
     * show the exit confirmation. Each press closes one level.
     */
    private void handleBackAction() {
        try {
            if (editPanel.getVisibility() == View.VISIBLE) {
                if (!downloadStatus.equals("")) {
                    new AlertDialog.Builder(this).setMessage("Cancel Download!").setPositiveButton("OK", (dialog, which) -> onDownloadCancelled(dialog, which)).setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss()).show();
                } else {
                    FileDownloader.getImpl().pause(downloadId);
                    setOverlayVisible(false);
                }
            } else if (overlayPanel.getVisibility() == View.VISIBLE) {
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
                hideOverlayPanel();
                return;
            } else if (currentMode != AppUtils.EditOption.NONE) { //If Option Panel is visible
                hidePanels();
                return;
            } else if (editMode != AppUtils.EditOption.NONE) {
                resetPanels();
                return;
            } else {
                new AlertDialog.Builder(this).setMessage("Unsaved work will be lost!").setPositiveButton("OK", (dialog, which) -> onExitConfirmed(dialog, which)).setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss()).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private void showEditPanel() {
        editPanel.bringToFront();
        editPanel.setVisibility(View.VISIBLE);
    }

    // Steps the background blur level through 30, 60, 90 and back to 0
    private void rotateBackground() {
        loadingFrame.setVisibility(View.VISIBLE);

        // Any value other than 30, 60 or 90 goes to 30, including the initial 0.
        switch (rotation) {
            case 30:
                rotation = 60;
                break;
            case 60:
                rotation = 90;
                break;
            case 90:
                rotation = 0;
                break;
            default:
                rotation = 30;
                break;
        }

        // Tells the background tab adapter the new level.
        backgroundTabAdapter.updateBlurOption(rotation);

        // Posts the blur to run after the current message, once loadingFrame has been made
        // visible. applyBlurFromState hides the frame again.
        new Handler().post(() -> applyBlurFromState());

    }

    /**
     * Shows a full-screen text entry dialog without a title. newSticker decides whether OK adds a
     * sticker or rewrites the selected one.
     */
    private void showTextEditDialog(String initialText, boolean newSticker) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_text);
        Window window = dialog.getWindow();
        if (window != null) {
            // Hides the status bar through the insets controller on API 30 and up, and through the
            // fullscreen flag below that.
            if (Build.VERSION.SDK_INT >= 30) {
                window.getInsetsController().hide(WindowInsets.Type.statusBars());
            } else {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP;
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // The auto line break switch, whose label follows its checked state.
        SwitchMaterial lineBreakSwitch = dialog.findViewById(R.id.v3d);
        lineBreakSwitch.setTypeface(fontTypeface);
        lineBreakSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> lineBreakSwitch.setText(isChecked ? "Auto Line breaks: ON" : "Auto Line breaks: OFF"));
        AppCompatEditText editText = dialog.findViewById(R.id.editText);
        editText.setText(initialText);
        editText.setTypeface(FontUtils.getTypeface(getApplicationContext(), "fonts/AvenirLTStd-Roman.otf"));
        dialog.findViewById(R.id.closeImageView).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.okImageView).setOnClickListener(v -> onTextDialogConfirmed(editText, lineBreakSwitch, newSticker, dialog, v));
        dialog.show();
    }

    /**
     * Asks for the image permission that fits the API level. The save button checks the matching
     * permission in lacksStoragePermission.
     */
    private void requestMediaPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            EasyPermissions.requestPermissions(this, getString(R.string.ask_permission), 4099, Manifest.permission.READ_MEDIA_IMAGES);
        } else if (Build.VERSION.SDK_INT >= 29) {
            EasyPermissions.requestPermissions(this, getString(R.string.ask_permission), 4099, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.ask_permission), 4099, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Wires both sticker layers. Every callback of the background layer is empty. On the top
     * layer, adding a sticker locks the background, and dragging or deleting one unlocks it.
     */
    private void setupStickerListeners() {
        backgroundView.setOnStickerOperationListener(new StickerViewImage.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(com.xiaopo.flying.sticker.Sticker sticker) {

            }

            @Override
            public void onStickerTapped(com.xiaopo.flying.sticker.Sticker sticker) {

            }

            @Override
            public void onStickerDoubleTapped(com.xiaopo.flying.sticker.Sticker sticker) {

            }

            @Override
            public void onStickerDragFinished(com.xiaopo.flying.sticker.Sticker sticker) {

            }

            @Override
            public void onStickerScaled(com.xiaopo.flying.sticker.Sticker sticker) {

            }

            @Override
            public void onStickerScaleEnded(com.xiaopo.flying.sticker.Sticker sticker) {

            }
        });

        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerDeleted(com.xiaopo.flying.sticker.Sticker sticker) {
                backgroundView.setLocked(false);
            }

            @Override
            public void onStickerDoubleTapped(com.xiaopo.flying.sticker.Sticker sticker) {
                // Double-tapping a text sticker reopens the dialog with its text filled in, in
                // edit mode.
                if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
                    String textInput = ((com.xiaopo.flying.sticker.TextSticker) sticker).getText();
                    showTextEditDialog(textInput, false);
                }
            }

            @Override
            public void onStickerAdded(com.xiaopo.flying.sticker.Sticker sticker) {
                if (stickerView.getCurrentSticker() != null) {
                    backgroundView.setLocked(true);
                }

            }

            @Override
            public void onStickerZoomFinished(com.xiaopo.flying.sticker.Sticker sticker) {

            }

            @Override
            public void onStickerDragFinished(com.xiaopo.flying.sticker.Sticker sticker) {
                backgroundView.setLocked(false);
            }

            // Tapping a sticker switches the tab row to the text or sticker tools unless that tab
            // is already open, closing any open option panel first. It then syncs the controls to
            // the tapped sticker.
            @Override
            public void onStickerClicked(com.xiaopo.flying.sticker.Sticker sticker) {
                View selectedTab = null;
                if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
                    if (editMode != AppUtils.EditOption.TAB_TEXT) {
                        hidePanels();
                        editMode = AppUtils.EditOption.TAB_TEXT;
                        tabRecycler.setAdapter(textTabAdapter);
                        selectedTab = tabRecycler;
                    }
                } else if (sticker instanceof com.xiaopo.flying.sticker.DrawableSticker) {
                    if (editMode != AppUtils.EditOption.TAB_STICKER) {
                        hidePanels();
                        editMode = AppUtils.EditOption.TAB_STICKER;
                        tabRecycler.setAdapter(stickerTabAdapter);
                        selectedTab = tabRecycler;
                    }
                }
                if (selectedTab != null) {
                    tabPanel.setVisibility(View.VISIBLE);
                    selectedTab.bringToFront();
                    selectedTab.setVisibility(View.VISIBLE);
                }

                syncSeekBarsWithSticker();
            }

            @Override
            public void onStickerFlipped(com.xiaopo.flying.sticker.Sticker sticker) {

            }
        });
    }



    /**
     * Creates a download of url to destPath without starting it. The progress bar travels as the
     * task tag so the callbacks can reach it.
     */
    private BaseDownloadTask createDownloadTask(String url, String destPath) {
        return FileDownloader.getImpl().create(url).setPath(destPath, false).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400).setTag(downloadProgress).setListener(new FileDownloadSampleListener() {
            @Override
            protected void completed(BaseDownloadTask task) {
                super.completed(task);
                String downloadDir = AppUtils.getDownloadDir(getApplicationContext());
                // On completion the zip is extracted into the download directory, and
                // onStickerDownloaded runs when extraction finishes.
                extractZipAsync(destPath, downloadDir);
                ((ProgressBar) task.getTag()).setProgress(((ProgressBar) task.getTag()).getMax());
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                super.error(task, e);
                // After an error, a toast appears and the start button comes back.
                Toast.makeText(getApplicationContext(), "There is problem to download sticker, please retry after some time.", Toast.LENGTH_SHORT).show();
                startDownloadButton.setVisibility(View.VISIBLE);
            }

            @Override
            protected void progress(BaseDownloadTask task, int currentOffset, int totalLength) {
                super.progress(task, currentOffset, totalLength);
                ((ProgressBar) task.getTag()).setMax(totalLength);
                ((ProgressBar) task.getTag()).setProgress(currentOffset);
                downloadStatus = "running";
            }
        });
    }

    /**
     * Adds the bitmap in the next main-loop message. Both the first photo decode and the
     * applyEffects result go through here.
     */
    private void postBitmapToUi(Bitmap bitmap) {
        new Handler().post(() -> addBitmapSticker(bitmap));
    }

    /**
     * Writes a 150x150 PNG copy of squareBitmap into the thumbnail directory, named with the
     * current time in milliseconds, and gives its path to the filter adapter. If any step fails,
     * the full image path is used instead. The scaled copy is recycled after writing.
     */
    private void saveThumbnail(String imagePath) {
        File thumbFile = null;
        Bitmap bitmap = null;
        FileOutputStream outputStream = null;
        try {
            bitmap = Bitmap.createScaledBitmap(squareBitmap, 150, 150, false);

            thumbFile = new File(AppUtils.getThumbDir(getApplicationContext()), "thumb" + Calendar.getInstance().getTime().getTime() + ".png");
            outputStream = new FileOutputStream(thumbFile);
            // Quality 80 has no effect on PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
        } catch (Exception e) {
            thumbFile = null;
            e.printStackTrace();
        } finally {
            try {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (thumbFile != null && thumbFile.exists()) {
            filterTabAdapter.setSourceImagePath(thumbFile.getAbsolutePath());
        } else {
            filterTabAdapter.setSourceImagePath(imagePath);
        }
    }

    /**
     * Runs extraction on an io thread and delivers the result on the main thread; defer keeps the
     * zip work from starting until subscription. An extraction error only logs and shows a toast,
     * leaving the panel in its download state.
     */
    private void extractZipAsync(String zipPath, String destDir) {
        compositeDisposable.add(Observable.defer(() -> extractZip(zipPath, destDir))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Object>() {
                    @Override
                    public void onNext(Object extractedDir) {
                        onStickerDownloaded(zipPath);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "There is problem to extract font file, select valid font zip.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void hideFontPanel() {
        fontPanel.bringToFront();
        fontPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the saved-image panel and clears savedImagePath, which turns off the share buttons
     * until the next save.
     */
    private void hideOverlayPanel() {
        overlayPanel.setVisibility(View.VISIBLE);
        overlayPanel.setVisibility(View.GONE);
        savedImagePath = null;

    }

    private void hideStickerPanel() {
        stickerPanel.bringToFront();
        stickerPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * true closes the category list because a sticker was chosen; false reopens the list if it is
     * hidden. editPanel is hidden in both cases.
     */
    private void setOverlayVisible(boolean visible) {
        overlayOpen = visible;
        if (visible) {
            hideStickerPanel();
        } else if (stickerPanel.getVisibility() != View.VISIBLE) {
            showStickerPanel();
        }
        editPanel.bringToFront();
        editPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes the tool tab row and the category list and clears editMode. The option panels are
     * left as they are.
     */
    private void resetPanels() {
        tabPanel.setVisibility(View.INVISIBLE);
        stickerPanel.setVisibility(View.INVISIBLE);
        editMode = AppUtils.EditOption.NONE;
    }

    /**
     * Hides every option-level panel, including the font list and editPanel, and clears
     * currentMode. editMode is kept, so the tab row stays open.
     */
    private void hidePanels() {
        panelContainer.setVisibility(View.INVISIBLE);
        alignPanel.setVisibility(View.INVISIBLE);
        optionPanel.setVisibility(View.INVISIBLE);
        strokePanel.setVisibility(View.INVISIBLE);
        widthPanel.setVisibility(View.INVISIBLE);
        fontPanel.setVisibility(View.INVISIBLE);
        editPanel.setVisibility(View.INVISIBLE);
        currentMode = AppUtils.EditOption.NONE;
    }

    /**
     * Must run after bindViews and after isPremium is set. It builds every adapter once and keeps
     * it in a field; later, tabs and options only swap which adapter a list shows.
     */
    private void initAdapters() {
        if (!isPremium) {
            showAdButton.setVisibility(View.VISIBLE);
        } else {
            showAdButton.setVisibility(View.GONE);
        }

        toolTabAdapter = new ToolTabAdapter(getApplicationContext());
        toolTabAdapter.setOnTabSelectListener(this);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) shapeRecycler.getLayoutParams();
        param.height = thumbSize;
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        shapeRecycler.setLayoutParams(param);
        shapeRecycler.setLayoutManager(new LinearLayoutManager(this.getApplicationContext(), RecyclerView.HORIZONTAL, false));
        shapeRecycler.setAdapter(toolTabAdapter);
        shapeRecycler.setAnimation(null);
        tabPanel.setVisibility(View.INVISIBLE);

        // The close and reset buttons share one params object, half a thumb wide and one thumb
        // high; a thumbSize of 240 gives 120x240.
        RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(thumbSize / 2, this.thumbSize);
        this.backgroundCloseButton.setAdjustViewBounds(true);
        this.backgroundCloseButton.setScaleType(ImageView.ScaleType.CENTER);
        this.backgroundCloseButton.setLayoutParams(buttonParam);

        resetButton.setAdjustViewBounds(true);
        resetButton.setScaleType(ImageView.ScaleType.CENTER);
        resetButton.setLayoutParams(buttonParam);

        RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.thumbSize);
        // The tab list is placed after the close button.
        tabParams.addRule(RelativeLayout.END_OF, R.id.backgroundCloseButton);
        shapeTabAdapter = new ItemListAdapter(getApplicationContext(), shapeItems, appInstance.getOptions(), thumbSize);
        shapeTabAdapter.setListener(this);
        SnappyLinearLayoutManager layoutManager = new SnappyLinearLayoutManager(getApplicationContext());
        layoutManager.setSnapType(SnapType.CENTER);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setSnapInterpolator(new DecelerateInterpolator());
        tabRecycler.setLayoutParams(tabParams);
        tabRecycler.setLayoutManager(layoutManager);
        tabRecycler.setAnimation(null);

        backgroundTabAdapter = new OptionAdapter(getApplicationContext(), AppUtils.ToolType.BACKGROUND);
        backgroundTabAdapter.setOnOptionSelectListener(this);

        overlayAdapter = new ImageListAdapter(getApplicationContext(), appInstance.getOptions(), thumbSize);
        overlayAdapter.setListener(this);
        overlayAdapter.setItems(overlayItems);

        textTabAdapter = new OptionAdapter(getApplicationContext(), AppUtils.ToolType.TEXT);
        textTabAdapter.setOnOptionSelectListener(this);

        strokeTabAdapter = new OptionAdapter(getApplicationContext(), AppUtils.ToolType.STROKE);
        strokeTabAdapter.setOnOptionSelectListener(this);

        stickerTabAdapter = new OptionAdapter(getApplicationContext(), AppUtils.ToolType.STICKER);
        stickerTabAdapter.setOnOptionSelectListener(this);

        fontAdapter = new FontAdapter(getApplicationContext());

        FrameLayout.LayoutParams param1 = (FrameLayout.LayoutParams) stickerListPanel.getLayoutParams();
        param1.height = topSpacing;

        stickerListPanel.setLayoutParams(param1);
        fontRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        fontRecycler.addItemDecoration(new SpacingDecoration());
        fontRecycler.setAdapter(fontAdapter);
        fontAdapter.setOnFontSelectListener(this);

        colorPickerAdapter = new ColorAdapter(getApplicationContext(), colorItems, appInstance.getOptions(), thumbSize);
        colorPickerAdapter.setOnColorSelectListener(this);

        stickerAdapter = new StickerAdapter(this);

        thumbnailRecycler.setAdapter(stickerAdapter);
        thumbnailRecycler.swapAdapter(stickerAdapter, false);
        // Three columns with 20 dp spacing, matching the three-column manager set in bindViews.
        thumbnailRecycler.addItemDecoration(new GridSpacingDecoration(3, AppUtils.dpToPx(getApplicationContext(), 20), true));

        stickerAdapter.setListener(this);

        stickerGridAdapter = new CategoryAdapter(this, appInstance.getOptions());
        GridLayoutManager gridManager = new GridLayoutManager(getApplicationContext(), 2);
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 1 span both columns; other items take one.
                return MainActivity.this.stickerGridAdapter.getItemViewType(position) == 1 ? 2 : 1;
            }
        });
        stickerRecycler.setLayoutManager(gridManager);
        stickerRecycler.addItemDecoration(new GridSpacingDecoration(2, AppUtils.dpToPx(getApplicationContext(), 10), true));
        stickerRecycler.setAdapter(stickerGridAdapter);
        stickerGridAdapter.setListener(this);

        patternAdapter = new PatternAdapter(getApplicationContext(), appInstance.getOptions(), thumbSize);
        patternAdapter.setListener(this);

        gradientAdapter = new GradientAdapter(getApplicationContext(), appInstance.getOptions(), thumbSize);
        gradientAdapter.setListener(this);

        filterTabAdapter = new ThumbnailAdapter(getApplicationContext(), appInstance.getOptions(), imagePath, thumbSize);
        filterTabAdapter.setOnThumbnailClickListener(this);
        filterTabAdapter.setItems(filterItems);

        borderTabAdapter = new OptionAdapter(getApplicationContext(), AppUtils.ToolType.BORDER);
        borderTabAdapter.setOnOptionSelectListener(this);

        borderAdapter = new BorderAdapter(getApplicationContext(), appInstance.getOptions(), thumbSize);
        borderAdapter.setOnBorderSelectListener(this);

        // One params object, placed after the reset button, is shared by all four option panels.
        RelativeLayout.LayoutParams paramOption = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.thumbSize);
        paramOption.addRule(RelativeLayout.END_OF, R.id.resetButton);

        alignPanel.setLayoutParams(paramOption);
        strokePanel.setLayoutParams(paramOption);
        widthPanel.setLayoutParams(paramOption);
        optionPanel.setLayoutParams(paramOption);
        // Runs last because it reads squareBitmap and needs filterTabAdapter to exist.
        saveThumbnail(imagePath);
    }

    private void loadAdIfNeeded() {
        loadInterstitialAd();
    }

    /**
     * Sizes the square frame to screenWidth and queues the photo decode. It then starts the
     * background at blur level 30, since rotation is 0 at this point.
     */
    private void displayImage(String path) {
        FrameLayout.LayoutParams sizeParam = new FrameLayout.LayoutParams(this.screenWidth, this.screenWidth);
        sizeParam.gravity = Gravity.CENTER;
        overlayFrame.setLayoutParams(sizeParam);

        new Handler().post(() -> decodeBitmapAsync(path));
        rotateBackground();

    }

    /**
     * Must run before bindViews, which uses fontTypeface. It reads image_path from the intent,
     * derives the sizes, builds the shape, color, overlay and filter lists, and then crops
     * squareBitmap.
     */
    private void initData() {
        appInstance = (ApplicationClass) getApplication();
        connectivityChecker = new ConnectivityChecker(getApplicationContext());
        Intent intent = getIntent();
        if (intent.hasExtra("image_path")) {
            imagePath = intent.getStringExtra("image_path");
        }
        int[] screenSize = AppUtils.getScreenSize(getApplicationContext());
        screenWidth = screenSize[0];
        // On a 1080x2400 screen this gives screenWidth 1080, topSpacing 200 and thumbSize 240.
        topSpacing = screenSize[1] / 12;
        thumbSize = screenSize[1] / 10;
        shapeItems = new ArrayList<>();
        // The none entry is position 0; onItemSelected recognizes it by the substring none.
        shapeItems.add(new PatternItem("none.png", "none"));
        for (int i = 1; i <= 36; i++) {
            shapeItems.add(new PatternItem("shape/thumb/th_shape_" + i + ".png", "shape/shape/shape_" + i + ".png"));
        }
        colorItems = new ArrayList<>();
        colorItems.add(new ColorItem("#00000000"));

        for (String color : AppUtils.getColors()) {
            colorItems.add(new ColorItem(color));
        }
        overlayItems = new ArrayList<>();
        overlayItems.add(new ImageItem("none.png", "none.png"));
        try {
            String[] names = getAssets().list("overlay");
            if (names != null) {
                for (String name : names) {
                    // Names containing thumb are skipped. Each overlay pairs its path with
                    // overlay/thumb/th_ followed by its name.
                    if (!name.contains("thumb")) {
                        overlayItems.add(new ImageItem("overlay/" + name, "overlay/thumb/th_" + name));
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        filterItems = new ArrayList<>();
        filterItems.add(new ImageItem("none.png", "None"));
        try {
            String[] names = getAssets().list("filter");
            if (names != null) {
                for (String name : names) {
                    // Only names containing .acv or .png become filters. For a curve file the
                    // second value has .acv replaced by .png, so warm.acv gives warm.png.
                    if (name.contains(".acv") || name.contains(".png")) {
                        filterItems.add(new ImageItem("filter/" + name, name.replace(".acv", ".png")));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Roman.otf");
        rotation = 0;
        // Needs imagePath and screenWidth, which are set above.
        computeSquareBitmap();
    }

    /**
     * Finds the views and sets up their listeners.
     */
    private void bindViews() {
        // Finds the views, hides the panels that start closed, and attaches the click, seek-bar
        // and touch listeners. It ends by wiring the sticker operation listeners, which need both
        // sticker layers found first.
        shapeRecycler = findViewById(R.id.shapeRecycler);
        tabPanel = findViewById(R.id.tabPanel);

        backgroundCloseButton = findViewById(R.id.backgroundCloseButton);
        backgroundCloseButton.setOnClickListener(this::onBackgroundCloseClick);

        tabRecycler = findViewById(R.id.tabRecycler);
        fontPanel = findViewById(R.id.fontPanel);
        fontPanel.setVisibility(View.INVISIBLE);

        fontRecycler = findViewById(R.id.colorRecycler);

        stickerCloseButton = findViewById(R.id.stickerCloseButton);
        stickerCloseButton.setOnClickListener(this::onTextCloseClick);
        stickerListPanel = findViewById(R.id.stickerListPanel);
        stickerPanel = findViewById(R.id.stickerPanel);
        stickerPanel.setVisibility(View.GONE);
        stickerRecycler = findViewById(R.id.stickerRecycler);

        headerText = findViewById(R.id.headerText);
        headerText.setTypeface(fontTypeface);
        stickerNameText = findViewById(R.id.stickerNameText);
        stickerNameText.setTypeface(fontTypeface);

        closeTextButton = findViewById(R.id.closeTextButton);
        closeTextButton.setOnClickListener(this::onOverlayCloseClick);

        editPanel = findViewById(R.id.editPanel);
        editPanel.setVisibility(View.INVISIBLE);
        thumbnailRecycler = findViewById(R.id.thumbnailRecycler);
        thumbnailRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this::onDownloadCancelRequested);
        progressLayout = findViewById(R.id.progressLayout);
        downloadProgressLayout = findViewById(R.id.downloadProgressLayout);
        downloadProgressLayout.setVisibility(View.INVISIBLE);
        downloadProgress = findViewById(R.id.downloadProgress);
        startDownloadButton = findViewById(R.id.startDownloadButton);
        startDownloadButton.setOnClickListener(this::startStickerDownload);

        alignPanel = findViewById(R.id.alignPanel);
        alignPanel.setVisibility(View.INVISIBLE);
        alignLeftButton = findViewById(R.id.alignLeftButton);
        alignCenterButton = findViewById(R.id.alignCenterButton);
        alignRightButton = findViewById(R.id.alignRightButton);

        // One listener class serves all three buttons and tells them apart by view id.
        alignLeftButton.setOnClickListener(new AlignmentClickListener());
        alignCenterButton.setOnClickListener(new AlignmentClickListener());
        alignRightButton.setOnClickListener(new AlignmentClickListener());

        optionRecycler = findViewById(R.id.optionRecycler);
        SnappyLinearLayoutManager layoutManager = new SnappyLinearLayoutManager(getApplicationContext());
        layoutManager.setSnapType(SnapType.CENTER);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setSnapInterpolator(new DecelerateInterpolator());
        optionRecycler.setLayoutManager(layoutManager);
        optionPanel = findViewById(R.id.optionPanel);
        optionPanel.setVisibility(View.INVISIBLE);
        strokePanel = findViewById(R.id.strokePanel);
        strokePanel.setVisibility(View.INVISIBLE);
        opacitySeekBar = findViewById(R.id.opacitySeekBar);
        opacitySeekBar.setMax(255);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        widthPanel = findViewById(R.id.widthPanel);
        widthPanel.setVisibility(View.INVISIBLE);
        widthSeekBar = findViewById(R.id.widthSeekBar);
        widthSeekBar.setMax(10);
        widthSeekBar.setOnSeekBarChangeListener(new SeekBarListener());

        panelContainer = findViewById(R.id.panelContainer);
        panelContainer.setVisibility(View.INVISIBLE);
        panelTitle = findViewById(R.id.panelTitle);
        panelTitle.setTypeface(fontTypeface);

        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(this::resetEditorTabs);
        loadingFrame = findViewById(R.id.loadingFrame);
        titleText = findViewById(R.id.titleText);
        titleText.setTypeface(fontTypeface);

        overlayFrame = findViewById(R.id.overlayFrame);
        stickerView = findViewById(R.id.stickerView);
        backgroundView = findViewById(R.id.backgroundView);
        findViewById(R.id.backButton).setOnClickListener(this::onBackAction);
        // Save goes through the permission check before SaveImageTask runs.
        findViewById(R.id.saveButton).setOnClickListener(new PermissionClickListener());
        showAdButton = findViewById(R.id.adgButton);
        showAdButton.setOnClickListener(this::onAdRequestClicked);

        // Touching the background clears the top layer's selection.
        backgroundView.setOnTouchListener(new StickerTouchListener());
        hideButton = findViewById(R.id.hideButton);
        facebookButton = findViewById(R.id.facebookButton);
        instagramButton = findViewById(R.id.instagramButton);
        moreShareButton = findViewById(R.id.moreShareButton);
        hideButton.setOnClickListener(new ShareClickListener());
        facebookButton.setOnClickListener(new ShareClickListener());
        instagramButton.setOnClickListener(new ShareClickListener());
        moreShareButton.setOnClickListener(new ShareClickListener());

        overlayPanel = findViewById(R.id.overlayPanel);
        previewPanel = findViewById(R.id.previewPanel);
        hashtagPanel = findViewById(R.id.hashtagPanel);

        hashtagText = findViewById(R.id.hashtagText);
        Spannable wordtoSpan = new SpannableString("Tap #SquatreCrop to use this hash tag in your message.");
        // Colors characters 4 to 15, the hashtag, with the gradient color.
        wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.gradient_color_1)), 4, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hashtagText.setText(wordtoSpan);
        hashtagText.setOnClickListener(new CopyHashtagListener());
        overlayPanel.setVisibility(View.INVISIBLE);
        closeButton = findViewById(R.id.closeButton);
        previewImage = findViewById(R.id.previewImage);
        closeButton.setOnClickListener(this::onSnackbarHideClick);
        setupStickerListeners();
    }

    /**
     * Does the same steps as onCancelDownloadConfirmed; it is reached from the back-press path.
     */
    private void onDownloadCancelled(DialogInterface dialog, int which) {
        FileDownloader.getImpl().pause(downloadId);
        downloadProgressLayout.setVisibility(View.INVISIBLE);
        startDownloadButton.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        downloadProgress.setProgress(0);
        downloadStatus = "";
        setOverlayVisible(false);
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Builds the blurred background again from squareBitmap at the current level, sized to the
     * screen, and then hides the loading frame.
     */
    private void applyBlurFromState() {
        backgroundView.setSize(screenWidth);
        backgroundView.setBackgroundType(StickerViewImage.BackgroundType.BLUR);
        backgroundView.setbImage(BlurUtils.blur(squareBitmap, rotation));
        backgroundView.invalidate();
        loadingFrame.setVisibility(View.GONE);
    }

    /**
     * If there is no photo sticker yet, a new DrawableSticker is added. Otherwise the current
     * sticker gets the new drawable and replaces itself, so filtered results take the place of the
     * previous image.
     */
    private void addBitmapSticker(Bitmap bitmap) {
        if (backgroundView.getCurrentSticker() == null) {
            backgroundView.addSticker(new com.xiaopo.flying.sticker.DrawableSticker(new BitmapDrawable(getResources(), bitmap)));
        } else {
            com.xiaopo.flying.sticker.DrawableSticker currentSticker = (com.xiaopo.flying.sticker.DrawableSticker) backgroundView.getCurrentSticker();
            backgroundView.replaceSticker(currentSticker.setDrawable(new BitmapDrawable(getResources(), bitmap)));
        }
    }

    /**
     * Opens the zip, sets the password from resources if the archive is encrypted, extracts every
     * entry into destDir and emits destDir once. A ZipException reaches the observer's onError.
     */
    private ObservableSource<String> extractZip(String zipPath, String destDir) throws ZipException {
        String password = getString(R.string.font_zip_password);
        ZipFile zip = new ZipFile(zipPath);
        if (zip.isEncrypted()) {
            zip.setPassword(password.toCharArray());
        }

        zip.extractAll(destDir);
        return Observable.just(destDir);
    }

    private void decodeBitmapAsync(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        postBitmapToUi(bitmap);
    }

    /**
     * Clears both modes and hides every panel except the saved-image panel before handleBackAction
     * runs. As a result, the toolbar back button either closes the saved-image panel or asks to
     * leave.
     */
    private void onBackAction(View view) {
        hidePanels();
        resetPanels();
        handleBackAction();
    }

    private void onAdRequestClicked(View view) {
        showInterstitialAd();
    }

    private void onSnackbarHideClick(View view) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        hideOverlayPanel();
    }

    /**
     * Sets currentMode first so that the sync and later picks act on the chosen property. Color,
     * pattern, gradient and border share optionPanel with a swapped adapter; alignment, opacity
     * and width each use their own panel.
     */
    @Override
    public void onOptionSelected(AppUtils.EditOption editOption, int position) {
        currentMode = editOption;
        View panel = null;
        switch (editOption) {
            case T_ADD:
                showTextEditDialog("", true);
                break;
            case T_FONT:
                showFontPanel();
                break;
            case T_ALIGNMENT:
                panelContainer.setVisibility(View.VISIBLE);
                panelTitle.setText(getResources().getText(R.string.alignment));
                panel = alignPanel;
                break;
            case T_COLOR:
            case ST_COLOR:
            case BG_COLOR:
            case TS_COLOR:
            case B_COLOR:
                panelContainer.setVisibility(View.VISIBLE);
                panelTitle.setText(getResources().getText(R.string.colors));
                optionRecycler.setAdapter(colorPickerAdapter);
                panel = optionPanel;
                break;
            case T_OPACITY:
            case ST_OPACITY:
            case TS_OPACITY:
            case B_OPACITY:
                panelContainer.setVisibility(View.VISIBLE);
                panelTitle.setText(getResources().getText(R.string.opacity));
                panel = strokePanel;
                break;
            case TS_WIDTH:
                panelContainer.setVisibility(View.VISIBLE);
                panelTitle.setText(getResources().getText(R.string.width));
                panel = widthPanel;
                break;
            case ST_ADD:
                if (overlayOpen) {
                    showEditPanel();
                } else {
                    editMode = AppUtils.EditOption.ST_ADD;
                    showStickerPanel();
                }
                break;
            case BG_PATTERN:
            // B_PATTERN reuses the pattern list, and onPatternSelected then applies the pick as a
            // border shader.
            case B_PATTERN:
                panelContainer.setVisibility(View.VISIBLE);
                panelTitle.setText(getResources().getText(R.string.pattern));
                optionRecycler.setAdapter(patternAdapter);
                panel = optionPanel;
                break;
            case BG_GRADIENT:
                panelContainer.setVisibility(View.VISIBLE);
                panelTitle.setText(getResources().getText(R.string.gradient));
                optionRecycler.setAdapter(gradientAdapter);
                panel = optionPanel;
                break;
            case BG_BLUR:
                rotateBackground();
                break;
            case B_ADD:
                panelContainer.setVisibility(View.VISIBLE);
                panelTitle.setText(getResources().getText(R.string.border));
                optionRecycler.setAdapter(borderAdapter);
                panel = optionPanel;
                break;
        }
        // Syncs the controls to the current value before the panel appears. Options that open a
        // dialog or panel of their own skip this step.
        if (panel != null) {
            syncSeekBarsWithSticker();
            panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs a fresh snapping layout manager on every tab switch and clears the adapter before
     * setting the new one, which resets the scroll state. editMode records the tab.
     */
    @Override
    public void onTabSelected(AppUtils.EditOption editOption, int position) {
        SnappyLinearLayoutManager layoutManager = new SnappyLinearLayoutManager(getApplicationContext());
        layoutManager.setSnapType(SnapType.CENTER);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setSnapInterpolator(new DecelerateInterpolator());
        tabRecycler.setLayoutManager(layoutManager);
        tabRecycler.setAdapter(null);
        editMode = editOption;

        View selectedTab = null;
        switch (editOption) {
            case TAB_SHAPE:
                tabRecycler.setAdapter(shapeTabAdapter);
                // Scrolls to the shape in use unless it is entry 0 or was not found.
                int shapePosition = shapeTabAdapter.findPosition(backgroundView.getShapeName());
                if (shapePosition > 0) {
                    tabRecycler.smoothScrollToPosition(shapePosition);
                }
                selectedTab = tabRecycler;
                break;
            case TAB_BACKGROUND:
                tabRecycler.setAdapter(backgroundTabAdapter);
                selectedTab = tabRecycler;
                break;
            case TAB_OVERLAYS:
                tabRecycler.setAdapter(overlayAdapter);
                selectedTab = tabRecycler;
                break;
            case TAB_FILTER:
                tabRecycler.setAdapter(filterTabAdapter);
                selectedTab = tabRecycler;
                break;
            case TAB_BORDER:
                tabRecycler.setAdapter(borderTabAdapter);
                selectedTab = tabRecycler;
                break;
            case TAB_TEXT:
                tabRecycler.setAdapter(textTabAdapter);
                selectedTab = tabRecycler;
                break;
            case TAB_STROKE:
                tabRecycler.setAdapter(strokeTabAdapter);
                selectedTab = tabRecycler;
                break;
            case TAB_STICKER:
                tabRecycler.setAdapter(stickerTabAdapter);
                selectedTab = tabRecycler;
                break;
        }

        if (selectedTab != null) {
            tabPanel.setVisibility(View.VISIBLE);
            selectedTab.bringToFront();
            selectedTab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBorderSelected(String borderPath, int position) {
        try {
            if (position == 0) {
                backgroundView.setBorderBitmap(null);
                backgroundView.setBorderName(borderPath);
            } else {
                optionRecycler.smoothScrollToPosition(position);
                backgroundView.setBorderName(borderPath);
                InputStream stream = getResources().getAssets().open(borderPath.replace("assets://", ""));
                backgroundView.setBorderBitmap(BitmapFactory.decodeStream(stream));
                stream.close();
            }
            backgroundView.invalidate();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onOverlaySelected(String path, int position) {
        loadingFrame.setVisibility(View.VISIBLE);
        tabRecycler.smoothScrollToPosition(position);
        overlayPath = path;
        applyEffects();
    }


    /**
     * Rebuilds the photo from the original file with the current filter and overlay and swaps the
     * result into the photo sticker. Each run starts from imagePath, so filters do not pile up.
     * The task runs through executeSerially.
     */
    public void applyEffects() {
        (new BackgroundTask() {
            Bitmap bitmap;

            @Override
            public Object doInBackground(Object[] params) {
                return this.processImage((Void[]) params);
            }


            @Override
            public void onPostExecute(Object result) {
                onImageProcessed((Bitmap) result);
            }


            @Override
            public void onPreExecute() {
                // The source image is decoded in onPreExecute, before the background step runs.
                bitmap = BitmapFactory.decodeFile(imagePath);
            }

            public Bitmap processImage(Void... params) {
                Context context = MainActivity.this;
                GPUImage gpuImage = new GPUImage(context);
                gpuImage.setImage(bitmap);
                try {
                    GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
                    // filterPath holds the entry chosen in the thumbnail (filter) list and
                    // overlayPath the one from the overlay list. An empty string
                    // or a path containing "none" skips that stage.
                    if (!filterPath.equals("") && !filterPath.contains("none")) {
                        // The extension picks the filter type: .acv makes a tone curve and .png a
                        // lookup table.
                        String extension = filterPath.substring(filterPath.lastIndexOf("."));
                        if (extension.equalsIgnoreCase(".acv")) {
                            GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
                            InputStream stream = getApplicationContext().getAssets().open(filterPath);
                            toneCurveFilter.setFromCurveFileInputStream(stream);
                            gpuImage.setFilter(toneCurveFilter);
                            stream.close();
                            filterGroup.addFilter(toneCurveFilter);
                            toneCurveFilter.destroy();
                        } else if (extension.equalsIgnoreCase(".png")) {
                            GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
                            InputStream stream = getApplicationContext().getAssets().open(filterPath);
                            Bitmap lookupBitmap = BitmapFactory.decodeStream(stream);
                            lookupFilter.setBitmap(lookupBitmap);

                            gpuImage.setFilter(lookupFilter);
                            stream.close();
                            filterGroup.addFilter(lookupFilter);
                            lookupFilter.destroy();
                        }
                    }
                    if (!overlayPath.equals("") && !overlayPath.contains("none")) {
                        GPUImageOverlayBlendFilter overlayFilter = new GPUImageOverlayBlendFilter();
                        InputStream stream = getResources().getAssets().open(overlayPath);
                        Bitmap overlayBitmap = BitmapFactory.decodeStream(stream);
                        overlayFilter.setBitmap(overlayBitmap);
                        stream.close();
                        filterGroup.addFilter(overlayFilter);
                        overlayFilter.destroy();
                    }
                    // The group is set only when at least one stage was added.
                    if (!filterGroup.getFilters().isEmpty()) {
                        gpuImage.setFilter(filterGroup);
                    }
                    filterGroup.destroy();
                    gpuImage.deleteImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return gpuImage.getBitmapWithFilterApplied(bitmap);
            }

            // Posts the result to the photo sticker and hides the loading frame.
            public void onImageProcessed(Bitmap resultBitmap) {
                if (resultBitmap != null) {
                    postBitmapToUi(resultBitmap);
                    loadingFrame.setVisibility(View.INVISIBLE);
                }
            }
        }).executeSerially(new Void[0]);
    }


    /**
     * Closes the font list, then renders the selected text sticker again with the font file at
     * path. It stores that path so later renders use the same font.
     */
    @Override
    public void onFontSelected(String path) {
        hideFontPanel();
        if (stickerView.getStickerCount() > 0) {
            if (stickerView.getCurrentSticker() instanceof com.xiaopo.flying.sticker.TextSticker) {
                com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
                    com.xiaopo.flying.sticker.TextSticker textSticker = (com.xiaopo.flying.sticker.TextSticker) sticker;

                    String align = "CENTER";
                    switch (textSticker.getTextAlign()) {
                        case ALIGN_NORMAL:
                            align = "LEFT";
                            break;
                        case ALIGN_OPPOSITE:
                            align = "RIGHT";
                            break;
                        case ALIGN_CENTER:
                            align = "CENTER";
                            break;
                    }

                    textSticker.setDrawable(TextRenderer.render(textSticker.getText(), 30.0f, Typeface.createFromAsset(getAssets(), path), align));
                    textSticker.setFontPath(path);
                    stickerView.invalidate();
                }
            }
        }
    }

    /**
     * Returns true when the permission needed for the API level is missing: READ_MEDIA_IMAGES from
     * 33, READ_EXTERNAL_STORAGE from 29, and WRITE_EXTERNAL_STORAGE below that.
     */
    public boolean lacksStoragePermission() {
        boolean granted;
        if (Build.VERSION.SDK_INT >= 33) {
            granted = EasyPermissions.hasPermissions(this, Manifest.permission.READ_MEDIA_IMAGES);
        } else if (Build.VERSION.SDK_INT >= 29) {
            granted = EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            granted = EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return !granted;
    }

    /**
     * Handles a shape pick. It stores the name, clears the shape for the none entry, and otherwise
     * posts the asset decode.
     */
    @Override
    public void onItemSelected(String shapeName, int position) {
        tabRecycler.smoothScrollToPosition(position);
        backgroundView.setShapeName(shapeName);
        if (shapeName.contains("none")) {
            backgroundView.setShape(null);
            backgroundView.invalidate();
        } else {
            new Handler().post(() -> loadShapeAsset(shapeName));
        }
    }

    /**
     * If the category folder already exists, its th_ files fill the shared list at once. Otherwise
     * the download controls appear and StickerLoadTask lists the remote thumbnails. editPanel
     * opens in both cases.
     */
    @Override
    public void onCategorySelected(String categoryName, int position) {
        stickerIndex = position;
        imageName = categoryName;
        // Underscores become spaces and the name is upper-cased, so love_hearts is shown as LOVE
        // HEARTS.
        stickerNameText.setText(categoryName.replace("_", " ").toUpperCase());
        File stickerDir = new File(AppUtils.getDownloadDir(getApplicationContext()) + imageName);
        if (stickerDir.exists()) {
            appInstance.getDownloadedItems().clear();
            stickerAdapter.notifyDataSetChanged();
            thumbnailRecycler.invalidate();
            progressLayout.setVisibility(View.INVISIBLE);
            File[] files_list = stickerDir.listFiles();
            if (files_list != null) {
                for (File file : files_list) {
                    if (file.getAbsolutePath().contains("th_")) {
                        appInstance.addItem(new CategoryItem(stickerGridAdapter.getItem(stickerIndex).getFolderName(), stickerGridAdapter.getItem(stickerIndex).getCount(), "file://" + file.getAbsolutePath(), stickerGridAdapter.getItem(stickerIndex).getTitle(), "0", stickerGridAdapter.getItem(stickerIndex).getExtra()));
                    }
                }
            }
            stickerAdapter.notifyDataSetChanged();
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            startDownloadButton.setVisibility(View.VISIBLE);
            new StickerLoadTask().execute(new Void[0]);
        }
        showEditPanel();
    }

    @Override
    public void onThumbnailClicked(String path, int position) {
        loadingFrame.setVisibility(View.VISIBLE);

        tabRecycler.smoothScrollToPosition(position);
        filterPath = path;
        applyEffects();

    }

    /**
     * Acts only when the category is on disk. It closes the category panel, loads the image file
     * behind the tapped thumbnail and adds it as a white, fully opaque sticker. Read failures are
     * logged and nothing is added.
     */
    @Override
    public void onStickerSelected(String path, int position) {
        File stickerDir = new File(AppUtils.getDownloadDir(getApplicationContext()) + imageName);
        if (stickerDir.exists()) {
            setOverlayVisible(true);
            File stickerFile = new File(stickerAdapter.getImagePath(position));
            try {
                FileInputStream inputStream = new FileInputStream(stickerFile.getPath().replace("file:", ""));
                Drawable drawable = Drawable.createFromStream(inputStream, stickerFile.getAbsolutePath());
                inputStream.close();
                com.xiaopo.flying.sticker.DrawableSticker sticker = new com.xiaopo.flying.sticker.DrawableSticker(drawable);
                sticker.setAssetPath(stickerFile.getAbsolutePath());
                sticker.setStickerType(com.xiaopo.flying.sticker.Sticker.StickerType.STICKER);
                sticker.setAlpha(255);
                sticker.setColor(Color.WHITE);
                stickerView.addSticker(sticker);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Entry 0 returns to blur: rotation is set to 30 and rotateBackground moves it on, so the
     * background ends at level 60. Other entries apply to the background or to the border,
     * depending on currentMode.
     */
    @Override
    public void onPatternSelected(String path, int position) {
        if (position == 0) {
            rotation = 30;
            rotateBackground();
            backgroundView.setBackgroundType(StickerViewImage.BackgroundType.BLUR);
            backgroundView.setBackgroundPath("");
        } else {
            optionRecycler.smoothScrollToPosition(position);
            switch (currentMode) {
                case BG_PATTERN:
                    try {
                        backgroundView.setBackgroundPath(path);
                        backgroundView.setBackgroundType(StickerViewImage.BackgroundType.PATTERN);
                        InputStream stream = getResources().getAssets().open(path.replace("assets://", ""));
                        backgroundView.setbImage(BitmapFactory.decodeStream(stream));
                        stream.close();
                        backgroundView.invalidate();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    break;
                case B_PATTERN:
                    try {
                        InputStream stream = getResources().getAssets().open(path.replace("assets://", ""));
                        backgroundView.setBorderShader(BitmapFactory.decodeStream(stream));
                        stream.close();
                        backgroundView.invalidate();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Applies the pick to the property named by currentMode. Under BG_COLOR, position 0 returns to
     * blur in the same way as entry 0 of the pattern and gradient lists.
     */
    @Override
    public void onColorSelected(String hexColor, int position) {
        optionRecycler.smoothScrollToPosition(position);
        switch (currentMode) {
            case T_COLOR:
                if (stickerView != null && stickerView.getStickerCount() > 0) {
                    if (stickerView.getCurrentSticker() instanceof com.xiaopo.flying.sticker.TextSticker) {
                        stickerView.setColor(hexColor);
                    }
                }
                break;
            case ST_COLOR:
                if (stickerView != null && stickerView.getStickerCount() > 0) {
                    if (stickerView.getCurrentSticker() instanceof com.xiaopo.flying.sticker.DrawableSticker) {
                        stickerView.setColor(hexColor);
                    }
                }
                break;
            case BG_COLOR:
                if (position == 0) {
                    rotation = 30;
                    rotateBackground();
                    backgroundView.setBackgroundPath("");
                    backgroundView.setBackgroundType(StickerViewImage.BackgroundType.BLUR);
                } else {
                    backgroundView.setBackgroundType(StickerViewImage.BackgroundType.COLOR);
                    backgroundView.setColor(new int[]{Color.parseColor(hexColor)});
                    backgroundView.invalidate();
                }
                break;
            case TS_COLOR:
                if (stickerView != null && stickerView.getStickerCount() > 0) {
                    com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                    if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
                        com.xiaopo.flying.sticker.TextSticker textSticker = (com.xiaopo.flying.sticker.TextSticker) sticker;
                        textSticker.setStrokeColor(hexColor);
                        // When the stroke width is 0, it is raised to 3 along with the new color.
                        if (textSticker.getStrokeWidth() == 0.0f) {
                            textSticker.setStrokeWidth(3f);
                        }
                        stickerView.invalidate();
                    }
                }
                break;
            case B_COLOR:
                backgroundView.setBorderColor(hexColor);
                backgroundView.invalidate();
                break;
        }
    }

    @Override
    public void onGradientSelected(String gradientName, int position) {
        if (position == 0) {
            rotation = 30;
            rotateBackground();
            backgroundView.setBackgroundPath(gradientName);
            backgroundView.setBackgroundType(StickerViewImage.BackgroundType.BLUR);
        } else {
            optionRecycler.smoothScrollToPosition(position);
            int[] colors = new int[2];
            // Each entry is two colors joined by a comma, such as #FF0000,#0000FF, parsed into the
            // two gradient stops.
            String[] bothColors = gradientName.split(",");
            backgroundView.setBackgroundPath(gradientName);
            backgroundView.setBackgroundType(StickerViewImage.BackgroundType.GRADIENT);
            colors[0] = Color.parseColor(bothColors[0]);
            colors[1] = Color.parseColor(bothColors[1]);
            backgroundView.setColor(colors);
            backgroundView.invalidate();
        }
    }

    /**
     * Order matters. initData fills the fields and fontTypeface that bindViews uses, isPremium
     * must be known before initAdapters sets the ad button, and displayImage needs screenWidth and
     * the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // API 33 and up use the platform back dispatcher and older versions the AndroidX one; both
        // end in handleBackAction.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    handleBackAction();
                }
            });
        } else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackAction();
                }
            });
        }

        initData();
        bindViews();
        isPremium = AppUtils.isPurchased(getApplicationContext());
        if (!isPremium) {
            loadAdIfNeeded();
        }
        initAdapters();
        displayImage(imagePath);
    }

    /**
     * Detaches the adapters, disposes the extraction subscription and recycles squareBitmap.
     */
    @Override
    protected void onDestroy() {
        thumbnailRecycler.setAdapter(null);
        fontRecycler.setAdapter(null);
        optionRecycler.setAdapter(null);
        stickerRecycler.setAdapter(null);
        compositeDisposable.clear();
        if (squareBitmap != null) {
            squareBitmap.recycle();
            squareBitmap = null;
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * When online, fills the shared downloaded list with remote thumbnail URLs for the chosen
     * category, which lets the grid preview a pack before it is downloaded. resultCount ends as
     * the list size, or -1 on an exception.
     */
    private class StickerLoadTask extends BackgroundTask {

        int resultCount = -1;

        @Override
        public Object doInBackground(Object[] params) {
            return this.loadStickers((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onStickersLoaded((Void) result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            appInstance.getDownloadedItems().clear();
            stickerAdapter.notifyDataSetChanged();
        }

        public Void loadStickers(Void... params) {
            try {
                if (connectivityChecker.isOnline()) {
                    int count = Integer.parseInt(stickerGridAdapter.getItem(stickerIndex).getCount());
                    String folderName = stickerGridAdapter.getItem(stickerIndex).getFolderName();
                    for (int index = 1; index <= count; index++) {
                        // Indices are padded to two digits, so folder abc with count 3 gives
                        // asset_url followed by th_abc/th_abc_01.png through th_abc_03.png.
                        appInstance.addItem(new CategoryItem(stickerGridAdapter.getItem(stickerIndex).getFolderName(), stickerGridAdapter.getItem(stickerIndex).getCount(), MainActivity.this.getResources().getString(R.string.asset_url) + "th_" + folderName + "/th_" + folderName + "_" + new DecimalFormat("00").format(index) + ".png", stickerGridAdapter.getItem(stickerIndex).getTitle(), "0", stickerGridAdapter.getItem(stickerIndex).getExtra()));
                    }
                }
                resultCount = appInstance.getDownloadedItems().size();
            } catch (Exception e) {
                resultCount = -1;
                e.printStackTrace();
            }
            return null;
        }

        public void onStickersLoaded(Void value) {
            super.onPostExecute(value);
            stickerAdapter.notifyDataSetChanged();
            // An empty list or an exception shows the no-internet dialog.
            if (resultCount == -1 || resultCount == 0) {
                showNoInternetDialog();
            }
        }
    }

    /**
     * Maps the tapped button to a layout alignment: left to ALIGN_NORMAL, right to ALIGN_OPPOSITE,
     * and anything else to center. It stores the alignment on the selected text sticker and
     * renders the sticker again.
     */
    private class AlignmentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (stickerView.getCurrentSticker() instanceof com.xiaopo.flying.sticker.TextSticker) {
                Layout.Alignment type = Layout.Alignment.ALIGN_CENTER;
                if (view.getId() == R.id.alignLeftButton) {
                    type = Layout.Alignment.ALIGN_NORMAL;
                } else if (view.getId() == R.id.alignRightButton) {
                    type = Layout.Alignment.ALIGN_OPPOSITE;
                }
                ((com.xiaopo.flying.sticker.TextSticker) stickerView.getCurrentSticker()).setTextAlign(type);
                // The text is drawn from an image rendered with the alignment, so it is rendered again.
                applyTextToSticker(((com.xiaopo.flying.sticker.TextSticker) stickerView.getCurrentSticker()).getText());
                stickerView.invalidate();
            }
        }
    }

    /**
     * Clears the sticker selection, draws both layers into a screenWidth square and saves it as a
     * PNG in the background step. It then loads the saved file into the preview panel.
     */
    private class SaveImageTask extends BackgroundTask {

        @Override
        public Object doInBackground(Object[] params) {
            return this.saveImage((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onImageSaved((Uri) result);
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            MainActivity.this.loadingFrame.setVisibility(View.VISIBLE);
            // Passes null to stickerView.setCurrentSticker before the image is captured, the same call used when
            // the background is touched.
            MainActivity.this.stickerView.setCurrentSticker(null);
        }

        public Uri saveImage(Void... params) {
            try {
                // The background is drawn first and the top layer second, so stickers end up over
                // the photo.
                Bitmap finalBitmap = Bitmap.createBitmap(MainActivity.this.screenWidth, MainActivity.this.screenWidth, Bitmap.Config.ARGB_8888);
                Bitmap background = MainActivity.this.backgroundView.getSnapshot();
                Bitmap overlay = MainActivity.this.stickerView.getSnapshot();
                Canvas canvas = new Canvas(finalBitmap);
                canvas.drawBitmap(background, 0f, 0f, null);
                canvas.drawBitmap(overlay, 0f, 0f, null);

                // The file name is the app name with spaces removed, an underscore, the current
                // time in milliseconds and .png. The same name without spaces is used as the
                // Pictures subfolder.
                String imageTitle = getString(R.string.app_name).replace(" ", "") + "_" + System.currentTimeMillis() + ".png";
                return saveBitmapToGallery(finalBitmap, getString(R.string.app_name).replace(" ", ""), imageTitle);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public void onImageSaved(Uri uri) {
            super.onPostExecute(uri);
            if (uri != null) {
                // savedImagePath gates every share button. It is set only after a successful
                // save and cleared by hideOverlayPanel.
                MainActivity.this.savedImagePath = uri.getPath();
                ImageLoader.getInstance().loadImage(uri.toString(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        MainActivity.this.previewImage.setImageBitmap(loadedImage);
                        // Passes false to stickerView.setLocked once the preview bitmap is loaded, just
                        // before the saved-image panel is shown.
                        MainActivity.this.stickerView.setLocked(false);
                        showOverlayPanel();
                    }
                });
            }
            MainActivity.this.loadingFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Adds topSpacing above the first row only; other rows get no offset.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = MainActivity.this.topSpacing;
                outRect.bottom = 0;
            }
        }
    }

    private class CopyHashtagListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", "#SquareEdit");
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(getApplicationContext(), "Copied to Clipboard.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the share buttons. Every click is ignored until savedImagePath is set.
     */
    private class ShareClickListener implements View.OnClickListener {
        /**
         * Returns an image send intent pinned to the first matching activity whose package name
         * starts with filterKeyword, or null when none matches.
         */
        private Intent buildShareIntent(String filterKeyword) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : activities) {
                String pkg = info.activityInfo.packageName;
                if (pkg != null && pkg.startsWith(filterKeyword)) {
                    intent.setPackage(info.activityInfo.packageName);
                    return intent;
                }
            }
            return null;
        }

        /**
         * Returns true when no matching app was found, which its callers treat as failure. On API
         * 29 and up it grants read and write access on the URI to every activity that resolves the
         * chooser and then launches the chooser. Below that, read access travels as an intent
         * flag.
         */
        private boolean shareToApp(String filterKeyword, String filePath) {
            boolean success = false;
            Intent intent = buildShareIntent(filterKeyword);
            // The FileProvider authority is the package name.
            Uri fileUri = FileProvider.getUriForFile(MainActivity.this, getPackageName(), new File(filePath));
            if (intent != null) {
                success = true;
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                if (Build.VERSION.SDK_INT >= 29) {
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.putExtra(Intent.EXTRA_EMAIL, "");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Shared from" + getString(R.string.app_name) + "(" + getPackageName() + ")");
                    intent.putExtra(Intent.EXTRA_TEXT, "Shared from" + getString(R.string.app_name) + "(" + getPackageName() + ")");

                    Intent chooser = Intent.createChooser(intent, "Share to...");
                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> resolvedActivities = pm.queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolvedActivity : resolvedActivities) {
                        grantUriPermission(resolvedActivity.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    shareLauncher.launch(chooser);
                } else {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(fileUri, "image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.putExtra(Intent.EXTRA_EMAIL, "");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Shared from" + getString(R.string.app_name) + "(" + getPackageName() + ")");
                    intent.putExtra(Intent.EXTRA_TEXT, "Shared from" + getString(R.string.app_name) + "(" + getPackageName() + ")");
                    shareLauncher.launch(Intent.createChooser(intent, "Share to..."));
                }
            }
            return !success;
        }


        /**
         * Sends the image to any app through a chooser, with read access granted by flag.
         * Returning from the chooser shows an interstitial.
         */
        private void shareGeneric(String filePath) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, getPackageName(), new File(filePath)), "image/*");
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, getPackageName(), new File(filePath)));
            intent.putExtra(Intent.EXTRA_EMAIL, "");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Shared from" + getString(R.string.app_name) + "(" + getPackageName() + ")");
            intent.putExtra(Intent.EXTRA_TEXT, "Shared from" + getString(R.string.app_name) + "(" + getPackageName() + ")");
            shareLauncher.launch(Intent.createChooser(intent, "Share to ..."));
        }

        /**
         * The toast appears only when shareToApp found no app with that package prefix.
         */
        private void shareToFacebook(String filePath) {
            boolean failed = shareToApp("com.facebook", filePath);
            if (failed) {
                Toast.makeText(getApplicationContext(), "Sorry! Facebook was not installed on your device.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Uses the same prefix lookup as the other named target; the toast shows only when no app
         * matched.
         */
        private void shareToInstagram(String filePath) {
            boolean failed = shareToApp("com.instagram", filePath);
            if (failed) {
                Toast.makeText(getApplicationContext(), "Sorry! Instagram was not installed on your device.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Builds an indefinite snackbar anchored to the canvas frame. Its default text is hidden
         * and replaced by a custom layout whose OK button dismisses it.
         */
        private void showSavedSnackbar() {
            snackbar = Snackbar.make(MainActivity.this.overlayFrame, "", Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) MainActivity.this.snackbar.getView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            snackbarLayout.setLayoutParams(params);
            ((AppCompatTextView) snackbarLayout.findViewById(com.google.android.material.R.id.snackbar_text)).setVisibility(View.INVISIBLE);
            View snackView = ((LayoutInflater) MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_show_save_sticker, null);
            ((AppCompatTextView) snackView.findViewById(R.id.snackbarMessage)).setText("Image saved in gallery. \n (" + MainActivity.this.getApplicationContext().getString(R.string.app_name) + ")");
            ((AppCompatButton) snackView.findViewById(R.id.okButton)).setOnClickListener(new SnackbarActionListener());
            snackbarLayout.addView(snackView);
            snackbar.show();
        }

        /**
         * The hide button shows the saved message and an interstitial; the other buttons share the
         * saved file.
         */
        @Override
        public void onClick(View v) {
            if (savedImagePath != null) {
                if (v.getId() == R.id.hideButton) {
                    showSavedSnackbar();
                    showInterstitialAd();
                } else if (v.getId() == R.id.facebookButton) {
                    shareToFacebook(savedImagePath);
                } else if (v.getId() == R.id.instagramButton) {
                    shareToInstagram(savedImagePath);
                } else if (v.getId() == R.id.moreShareButton) {
                    shareGeneric(savedImagePath);
                }
            }
        }

        public class SnackbarActionListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.okButton) {
                    snackbar.dismiss();
                }
            }
        }

    }

    private class StickerTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touching the background passes null to
            // stickerView.setCurrentSticker, and the listener returns false so backgroundView still handles the
            // touch.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                stickerView.setCurrentSticker(null);
            }
            return false;
        }
    }

    /**
     * Shared by both seek bars; currentMode decides which property changes. Opacities are set to
     * 255 minus the progress, so progress 55 gives alpha 200. Stroke width takes the progress
     * directly.
     */
    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (currentMode) {
                case T_OPACITY:
                case TS_OPACITY:
                    if (stickerView != null && stickerView.getStickerCount() > 0) {
                        com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                        if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
                            ((com.xiaopo.flying.sticker.TextSticker) sticker).setAlpha(255 - progress);
                            stickerView.invalidate();
                        }
                    }
                    break;
                case ST_OPACITY:
                    if (stickerView != null && stickerView.getStickerCount() > 0) {
                        com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                        if (sticker instanceof com.xiaopo.flying.sticker.DrawableSticker) {
                            com.xiaopo.flying.sticker.DrawableSticker imageSticker = (com.xiaopo.flying.sticker.DrawableSticker) sticker;
                            imageSticker.setAlpha(255 - progress);
                            stickerView.invalidate();
                        }
                    }
                    break;
                case B_OPACITY:
                    backgroundView.setBorderOpacity(255 - progress);
                    backgroundView.invalidate();
                    break;
                case TS_WIDTH:
                    if (stickerView != null && stickerView.getStickerCount() > 0) {
                        com.xiaopo.flying.sticker.Sticker sticker = stickerView.getCurrentSticker();
                        if (sticker instanceof com.xiaopo.flying.sticker.TextSticker) {
                            ((com.xiaopo.flying.sticker.TextSticker) sticker).setStrokeWidth(progress);
                            stickerView.invalidate();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Requests the permission when it is missing; otherwise it starts the save task.
     */
    private class PermissionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            if (lacksStoragePermission()) {
                requestMediaPermission();
            } else {
                new SaveImageTask().execute(new Void[0]);
            }
        }
    }
}
