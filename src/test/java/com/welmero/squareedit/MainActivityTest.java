/*
 * Opens MainActivity on a generated 60 x 40 photo and drives its editing tools as a user does,
 * through the shapeRecycler tool row, the tabRecycler row, the optionRecycler and fontRecycler
 * lists and the seek bars, then checks the background view, the sticker view and saved files. Rows
 * are clicked through click, which scrolls and lays out a row first, and touch helpers send down
 * and up events at view centres. idle runs 50 ms of main-looper time; waitUntil adds real sleeps
 * for work on other threads. Private state is read and set with ReflectionHelpers.
 */
package com.welmero.squareedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.window.WindowOnBackInvokedDispatcher;

import androidx.recyclerview.widget.RecyclerView;

import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.StickerViewImage;
import com.xiaopo.flying.sticker.TextSticker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.background.AppUtils;

/**
 * No qualifiers are set, so the screen is Robolectric's default and side is its width in px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Kept so a second editor can be opened on the same photo.
     */
    private Intent start;
    private MainActivity activity;
    /**
     * The canvas and the saved image are side x side px.
     */
    private int side;

    /** Opens the editor on a 60x40 picture whose centre square is red and whose sides are blue. */
    @Before
    public void open() throws Exception {
        // The manifest's android:enableOnBackInvokedCallback, which Robolectric's manifest parser does not read.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // Clipping to x 10..50 paints a 40 x 40 red centre square and leaves 10 px blue strips at
        // both sides.
        canvas.clipRect(10, 0, 50, 40);
        canvas.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start = new Intent().putExtra("image_path", photo.getPath());
        activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // Runs work posted during setup before any test reads the views.
        idle();
        side = activity.getResources().getDisplayMetrics().widthPixels;
    }

    private static void idle() {
        // Advances the paused main looper by 50 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms real sleep and an idle, about 5 s in all.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks a row of a list the way a finger does, after laying the row out. */
    private static void click(RecyclerView list, int position) {
        // A row off screen has no view holder; scrolling and idling lays it out so
        // findViewHolderForAdapterPosition finds it.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private StickerViewImage background() {
        return activity.findViewById(R.id.backgroundView);
    }

    private StickerView stickers() {
        return activity.findViewById(R.id.stickerView);
    }

    private short blurLevel() {
        // The level asserted as blur is the private field rotation, read as a short.
        return ReflectionHelpers.getField(activity, "rotation");
    }

    private void addText(String text) {
        // As these tests use it, tool 5 holds the text tabs and its tab 0 opens the text dialog.
        click(activity.shapeRecycler, 5);
        click(activity.tabRecycler, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.findViewById(R.id.okImageView).performClick();
        idle();
    }

    private void tapSticker() {
        // The centre of the sticker view, where a single added text sticker lies.
        float x = stickers().getWidth() / 2f, y = stickers().getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same time and place make a tap; two calls in a row form the double
        // tap the edit test uses.
        stickers().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        stickers().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void pressBack() {
        ((WindowOnBackInvokedDispatcher) activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher()).getTopCallback().onBackInvoked();
        idle();
    }

    @Test
    public void opensWithSquarePhotoOnBlurredBackground() {
        Bitmap blurred = background().getbImage();
        assertEquals(StickerViewImage.BackgroundType.BLUR, background().getBackgroundType());
        // The blurred background is square at the screen width.
        assertEquals(side, blurred.getWidth());
        assertEquals(side, blurred.getHeight());
        // The left edge shows red although the photo's left 10 px are blue.
        assertEquals(Color.RED, blurred.getPixel(0, side / 2));
        // The blur starts at level 30.
        assertEquals(30, blurLevel());
        assertEquals(1, background().getStickerCount());
        assertTrue(background().getCurrentSticker() instanceof DrawableSticker);
        // On this 320-dp wide screen the title stands between Back and the Ad button.
        View title = activity.findViewById(R.id.titleText);
        // Title bounds lie between the back button's right edge and the ad button's left edge.
        assertTrue(title.getLeft() >= activity.findViewById(R.id.backButton).getRight());
        assertTrue(title.getRight() <= activity.findViewById(R.id.adgButton).getLeft());
    }

    @Test
    public void backgroundTabCyclesBlurAndSwitchesToPatternColourGradientAndBack() {
        // Tool 0 swaps the background tabs into tabRecycler.
        click(activity.shapeRecycler, 0);
        assertSame(activity.backgroundTabAdapter, activity.tabRecycler.getAdapter());
        // Tab 0 clicked again while blurred raises the level from 30 to 60.
        click(activity.tabRecycler, 0);
        idle();
        assertEquals(60, blurLevel());
        click(activity.tabRecycler, 1);
        click(activity.optionRecycler, 1);
        assertEquals(StickerViewImage.BackgroundType.PATTERN, background().getBackgroundType());
        click(activity.tabRecycler, 2);
        click(activity.optionRecycler, 1);
        assertEquals(StickerViewImage.BackgroundType.COLOR, background().getBackgroundType());
        // Option 1 gives colour 0: the colour options are offset by one from AppUtils.getColors().
        assertEquals(Color.parseColor(AppUtils.getColors()[0]), background().getColor()[0]);
        click(activity.tabRecycler, 3);
        click(activity.optionRecycler, 1);
        assertEquals(StickerViewImage.BackgroundType.GRADIENT, background().getBackgroundType());
        // the "none" entry goes back to a visible blur
        click(activity.optionRecycler, 0);
        idle();
        assertEquals(StickerViewImage.BackgroundType.BLUR, background().getBackgroundType());
        // The level set earlier in the test is kept, so it is still 60.
        assertEquals(60, blurLevel());
    }

    @Test
    public void overlayListComesFromAssetsAndAChoiceShowsLoading() throws Exception {
        click(activity.shapeRecycler, 1);
        int overlays = 0;
        // Thumbnail files share the folder and are not counted; the tab row holds one entry more
        // than the rest.
        for (String name : activity.getAssets().list("overlay")) {
            overlays += name.contains("thumb") ? 0 : 1;
        }
        assertEquals(1 + overlays, activity.tabRecycler.getAdapter().getItemCount());
        click(activity.tabRecycler, 1);
        // A choice shows the loading frame while the overlay loads.
        assertEquals(View.VISIBLE, activity.loadingFrame.getVisibility());
    }

    @Test
    public void filterListComesFromAssetsAndAChoiceShowsLoading() throws Exception {
        click(activity.shapeRecycler, 2);
        int filters = 0;
        for (String name : activity.getAssets().list("filter")) {
            // Only .acv and .png files count as filters.
            filters += name.endsWith(".acv") || name.endsWith(".png") ? 1 : 0;
        }
        assertEquals(1 + filters, activity.tabRecycler.getAdapter().getItemCount());
        click(activity.tabRecycler, 1);
        assertEquals(View.VISIBLE, activity.loadingFrame.getVisibility());
    }

    @Test
    public void borderTabSetsImageColourAndOpacity() {
        click(activity.shapeRecycler, 3);
        click(activity.tabRecycler, 0);
        click(activity.optionRecycler, 1);
        assertTrue(background().getBorderName().endsWith("border_1.png"));
        click(activity.tabRecycler, 1);
        click(activity.optionRecycler, 2);
        // Option 2 gives colour index 1, the same offset of one.
        assertEquals(AppUtils.getColors()[1], background().getBorderColor());
        click(activity.tabRecycler, 2);
        activity.opacitySeekBar.setProgress(55);
        // Opacity is 255 minus progress: 255 - 55 = 200.
        assertEquals(200, background().getBorderOpacity());
    }

    @Test
    public void shapeSetsTheMaskAndNoneClearsIt() {
        // Tool 4: tab 1 sets a mask and tab 0 clears it.
        click(activity.shapeRecycler, 4);
        click(activity.tabRecycler, 1);
        idle();
        assertNotNull(background().getShape());
        click(activity.tabRecycler, 0);
        assertNull(background().getShape());
    }

    @Test
    public void textIsAddedEditedOnDoubleTapAndStyled() {
        // Whitespace-only text adds no sticker.
        addText("   ");
        assertEquals(0, stickers().getStickerCount());
        addText("Hello");
        TextSticker sticker = (TextSticker) stickers().getCurrentSticker();
        assertEquals("Hello", sticker.getText());
        // Two taps at the centre reopen the dialog with the current text.
        tapSticker();
        tapSticker();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.editText);
        assertEquals("Hello", edit.getText().toString());
        edit.setText("Hello again");
        dialog.findViewById(R.id.okImageView).performClick();
        // Still one sticker, and the object read earlier now holds the new text, so the edit works
        // in place.
        assertEquals(1, stickers().getStickerCount());
        assertEquals("Hello again", sticker.getText());
        click(activity.tabRecycler, 1);
        click(activity.fontRecycler, 1);
        // The font list has no offset: position 1 is getFontFiles()[1] under fonts/.
        assertEquals("fonts/" + AppUtils.getFontFiles()[1], sticker.getFontPath());
        click(activity.tabRecycler, 2);
        android.graphics.drawable.Drawable centred = sticker.getDrawable();
        activity.alignLeftButton.performClick();
        assertEquals(Layout.Alignment.ALIGN_NORMAL, sticker.getTextAlign());
        // Changing alignment gives the sticker a new drawable rather than changing the centred
        // one.
        assertFalse(centred == sticker.getDrawable());
        click(activity.tabRecycler, 3);
        click(activity.optionRecycler, 1);
        // The alpha byte is forced to FF so only the RGB is compared with colour 0.
        assertEquals(Color.parseColor(AppUtils.getColors()[0]), sticker.getColor() | 0xFF000000);
        click(activity.tabRecycler, 4);
        activity.opacitySeekBar.setProgress(55);
        assertEquals(200, sticker.getAlpha());
    }

    @Test
    public void firstStrokeColourSetsWidthThreeAndTheBarsSetWidthAndOpacity() {
        addText("Hi");
        TextSticker sticker = (TextSticker) stickers().getCurrentSticker();
        // Tool 6 holds the stroke tabs: width at 0, colour at 1, opacity at 2.
        click(activity.shapeRecycler, 6);
        click(activity.tabRecycler, 1);
        click(activity.optionRecycler, 1);
        assertEquals(AppUtils.getColors()[0], sticker.getStrokeColor());
        // The first stroke colour also sets width 3.
        assertEquals(3f, sticker.getStrokeWidth(), 0f);
        click(activity.tabRecycler, 0);
        activity.widthSeekBar.setProgress(7);
        click(activity.tabRecycler, 1);
        click(activity.optionRecycler, 2);
        // Once the bar has set width 7, another colour keeps it.
        assertEquals(7f, sticker.getStrokeWidth(), 0f);
        click(activity.tabRecycler, 2);
        activity.opacitySeekBar.setProgress(5);
        // 255 - 5 = 250.
        assertEquals(250, sticker.getAlpha());
    }

    @Test
    public void saveAsksForStorageThenWritesOnePngOfCanvasSizeAndShowsPreview() throws Exception {
        activity.findViewById(R.id.saveButton).performClick();
        // Without media permission the first save only asks for it, with request code 4099.
        assertEquals(4099, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.findViewById(R.id.saveButton).performClick();
        // Saving finishes off the main thread; the overlay panel shows once it is done.
        waitUntil(() -> activity.overlayPanel.getVisibility() == View.VISIBLE);
        // the host's MediaStore keeps Pictures/<app name> as a folder
        File[] files = new File((String) ReflectionHelpers.getField(activity, "savedImagePath")).getParentFile().listFiles();
        // Exactly one file in the folder means one PNG was written.
        assertEquals(1, files.length);
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        // The saved image is side x side, the canvas size.
        assertEquals(side, saved.getWidth());
        assertEquals(side, saved.getHeight());
        assertNotNull(activity.previewImage.getDrawable());
    }

    @Test
    public void shareNamesAMissingAppUsesAnInstalledOneOrAChooserAndCopiesTheHashtag() throws Exception {
        File saved = new File(activity.getCacheDir(), "saved.png");
        // The file must exist for the share buttons to use it.
        assertTrue(saved.createNewFile());
        ReflectionHelpers.setField(activity, "savedImagePath", saved.getPath());
        activity.facebookButton.performClick();
        // No activity resolves yet, so a toast names the missing app.
        assertEquals("Sorry! Facebook was not installed on your device.", ShadowToast.getTextOfLatestToast());
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), facebook);
        activity.facebookButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
        activity.moreShareButton.performClick();
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content uri whose authority is the package name.
        assertEquals(activity.getPackageName(), stream.getAuthority());
        activity.hashtagText.performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("#SquareEdit", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void backClosesTheOpenPanelFirstThenAsksBeforeExit() {
        // Tool 5 then tab 2 opens the panel container over the tab row.
        click(activity.shapeRecycler, 5);
        click(activity.tabRecycler, 2);
        assertEquals(View.VISIBLE, activity.panelContainer.getVisibility());
        // The first back closes only the panel.
        pressBack();
        assertEquals(View.INVISIBLE, activity.panelContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.tabPanel.getVisibility());
        // The second back hides the tab row without finishing.
        pressBack();
        assertEquals(View.INVISIBLE, activity.tabPanel.getVisibility());
        assertFalse(activity.isFinishing());
        pressBack();
        // The third back asks before leaving.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unsaved work will be lost!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button finishes the activity once the looper runs.
        assertTrue(activity.isFinishing());
    }

    /** Taps the option at a position the way a finger does, at the centre of where its row shows it. */
    private void tapOption(int position) {
        activity.tabRecycler.scrollToPosition(position);
        idle();
        View item = activity.tabRecycler.findViewHolderForAdapterPosition(position).itemView;
        int[] at = new int[2];
        item.getLocationInWindow(at);
        // Window location plus half the size gives the row's centre in window coordinates.
        float x = at[0] + item.getWidth() / 2f, y = at[1] + item.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Sent to the decor view so whichever view is on top at that point gets the touch, which
        // lets an open panel intercept it.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void anOpenOptionPanelCoversTheOptionRowUntilDone() {
        click(activity.shapeRecycler, 5);
        // Option 3 opens the option panel.
        tapOption(3);
        assertEquals(View.VISIBLE, activity.optionPanel.getVisibility());
        tapOption(4);
        // The open option panel covers the row, so the tap at 4 does not open the stroke panel.
        assertEquals(View.INVISIBLE, activity.strokePanel.getVisibility());
        // Reset closes the panel container and uncovers the row.
        activity.resetButton.performClick();
        assertEquals(View.INVISIBLE, activity.panelContainer.getVisibility());
        tapOption(4);
        assertEquals(View.VISIBLE, activity.strokePanel.getVisibility());
        assertEquals(View.INVISIBLE, activity.optionPanel.getVisibility());
    }

    @Test
    public void adButtonShowsTheInterstitialOnlyToAnUnpaidUser() {
        activity.showAdButton.performClick();
        // Each interstitial shown writes one line under tag Ads.
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        AppUtils.setPurchased(activity, true);
        // Opened after the paid flag is stored, on the same photo.
        MainActivity paid = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertEquals(View.GONE, paid.showAdButton.getVisibility());
        // Even a direct performClick adds no log line.
        paid.showAdButton.performClick();
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
    }

    @Test
    public void autoLineBreaksWrapALineWiderThanTheCanvas() {
        click(activity.shapeRecycler, 5);
        click(activity.tabRecycler, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.CompoundButton) dialog.findViewById(R.id.v3d)).setChecked(true);
        // Wider than the canvas at this text size.
        String line = "a long line of words that cannot fit on one line of the square canvas at this size";
        ((EditText) dialog.findViewById(R.id.editText)).setText(line);
        dialog.findViewById(R.id.okImageView).performClick();
        idle();
        String text = ((TextSticker) stickers().getCurrentSticker()).getText();
        assertTrue(text.contains("\n"));
        // Breaks replace spaces only, so turning them back into spaces gives the original line.
        assertEquals(line, text.replace('\n', ' '));
    }

    @Test
    public void tappingATextStickerOpensTheTextOptions() {
        addText("Hi");
        // Switching to the background tools first shows that the tap itself brings back the text
        // tabs.
        click(activity.shapeRecycler, 0);
        tapSticker();
        assertSame(activity.textTabAdapter, activity.tabRecycler.getAdapter());
    }

    @Test
    public void savedSnackbarThenBackClosesThePreviewAndSharingStops() {
        File saved = new File(activity.getCacheDir(), "saved.png");
        // Set without creating the file, as a path from an earlier save.
        ReflectionHelpers.setField(activity, "savedImagePath", saved.getPath());
        // Forced visible, as it is after a save.
        activity.overlayPanel.setVisibility(View.VISIBLE);
        activity.hideButton.performClick();
        // The snackbar is read from its private field.
        View message = ReflectionHelpers.<com.google.android.material.snackbar.Snackbar>getField(activity, "snackbar").getView().findViewById(R.id.snackbarMessage);
        assertEquals("Image saved in gallery. \n (Photo Editor)", ((android.widget.TextView) message).getText().toString());
        // Hiding the preview shows one interstitial.
        assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
        pressBack();
        // Back closes the preview overlay to GONE.
        assertEquals(View.GONE, activity.overlayPanel.getVisibility());
        activity.facebookButton.performClick();
        // No toast at all: once the preview is closed the share button does nothing.
        assertNull(ShadowToast.getLatestToast());
    }
}
