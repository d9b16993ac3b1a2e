/*
 * Runs MainActivity's sticker tab against the stub sticker server, started in setUp on the port of
 * the asset_url string so remote lists and zip downloads come from stubs/stickerdata. Listing,
 * download and extraction work on other threads and report back on the main looper, so waitFor
 * alternates looper runs with real sleeps until a condition holds. Results are read from
 * ApplicationClass's downloaded-items list and from the views and dialogs on screen.
 */
package com.welmero.squareedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.welmero.squareedit.utility.ApplicationClass;
import com.xiaopo.flying.sticker.StickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import model.CategoryItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stickerserver.StickerServer;

/**
 * The sticker tab's remote list, the download from the stub sticker server and its extraction,
 * cancel, and adding a sticker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationClass.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStickerTest {
    /**
     * Recreated before each test on a blank 120 x 80 PNG.
     */
    private MainActivity activity;
    /**
     * Base url of the remote stickers; remote thumbnail paths are expected to begin with it.
     */
    private String assetUrl;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assetUrl = app.getString(R.string.asset_url);
        // Taking the port from asset_url makes the app's requests reach the stub server.
        StickerServer.start(new File("stubs/stickerdata"), Uri.parse(assetUrl).getPort());
        // The host binds FileDownloader's service: hand Robolectric the binder the service returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get().onBind(new Intent()));
        // The editor needs an image_path extra; a blank 120 x 80 PNG is enough.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, MainActivity.class).putExtra("image_path", photo.getAbsolutePath());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void offlineRemoteListShowsNoInternetDialog() throws Exception {
        // A null active network makes the device look offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.onCategorySelected("floral", 8);
        // message() returns an empty string until a dialog with a message view shows, so this
        // check never sees null.
        waitFor(() -> message().contains("Internet Connection Down"));
        assertTrue(items().isEmpty());
    }

    @Test
    public void downloadListsTheExtractedStickersAndAddingOnePutsItOnTheStickerView() throws Exception {
        // floral.zip is plain, winter.zip is encrypted with font_zip_password.
        String[][] categories = {{"floral", "8", "10"}, {"winter", "19", "14"}};
        // Each row holds the category name, the number passed to onCategorySelected, and the
        // expected sticker count.
        for (String[] category : categories) {
            String name = category[0];
            int count = Integer.parseInt(category[2]);
            activity.onCategorySelected(name, Integer.parseInt(category[1]));
            // First comes the remote list, whose thumbnails sit under th_<name>/ at assetUrl.
            waitFor(() -> items().size() == count);
            assertEquals(assetUrl + "th_" + name + "/th_" + name + "_01.png", items().get(0).getThumbPath());

            view(R.id.startDownloadButton).performClick();
            // The count alone would already hold for the remote list, so this also waits for local
            // file paths after extraction.
            waitFor(() -> items().size() == count && items().get(0).getThumbPath().startsWith("file://"));
            for (CategoryItem item : items()) {
                assertTrue(item.getThumbPath(), item.getThumbPath().matches("file://.*/" + name + "/th_" + name + "_\\d\\d\\.png"));
            }
            // The name is upper-cased in the toast, so floral gives Sticker FLORAL Downloaded
            // Successfully.
            assertEquals("Sticker " + name.toUpperCase() + " Downloaded Successfully.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, view(R.id.downloadProgressLayout).getVisibility());
            assertEquals(View.INVISIBLE, view(R.id.progressLayout).getVisibility());
        }

        // A category on disk lists its files at once.
        activity.onCategorySelected("floral", 8);
        // No waitFor: a category already on disk is listed before onCategorySelected returns.
        assertEquals(10, items().size());
        assertTrue(items().get(0).getThumbPath().startsWith("file://"));

        // Passing the thumbnail path adds the full-size image, as the width check below shows.
        activity.onStickerSelected(items().get(0).getThumbPath(), 0);
        StickerView stickerView = (StickerView) view(R.id.stickerView);
        assertEquals(1, stickerView.getStickerCount());
        // The full image (96 px) is added, not its 32 px thumbnail.
        assertEquals(96, stickerView.getCurrentSticker().getWidth());
    }

    @Test
    public void cancelResetsThePanel() {
        // Start is clicked without waiting, so the download is still running when cancelled.
        activity.onCategorySelected("floral", 8);
        view(R.id.startDownloadButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.downloadProgressLayout).getVisibility());

        view(R.id.cancelButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the panel state is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.INVISIBLE, view(R.id.downloadProgressLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.startDownloadButton).getVisibility());
        // The progress bar goes back to 0 as well as being hidden.
        assertEquals(0, ((ProgressBar) view(R.id.downloadProgress)).getProgress());
        assertEquals(View.INVISIBLE, view(R.id.editPanel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.stickerPanel).getVisibility());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private List<CategoryItem> items() {
        // The list is held by the application, so it outlives the list tasks that fill it.
        return ((ApplicationClass) activity.getApplication()).getDownloadedItems();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** Runs the main looper while the download, extraction and list tasks work on their threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds: idleFor moves the looper clock 50 ms and runs due tasks, then a 20 ms
        // real sleep lets worker threads go on, about 6 s of sleep in all.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Checks once more so a timeout fails with the message timed out.
        assertTrue("timed out", done.getAsBoolean());
    }
}
