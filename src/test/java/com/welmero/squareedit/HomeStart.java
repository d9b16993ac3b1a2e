package com.welmero.squareedit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stickerserver.StickerServer;

/**
 * The start command: `mvn -B test -Dtest=HomeStart`. It opens the launcher, HomeActivity, in Robolectric with the
 * stub sticker server up, prints the views on screen and writes the screenshot target/home-screen.png. Its name
 * matches none of surefire's default includes, so `mvn -B test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HomeStart {

    @Test
    public void start() throws Exception {
        // Serves the files under stubs/stickerdata on the server's fixed port.
        StickerServer.start(new File("stubs/stickerdata"), StickerServer.PORT);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View placeholder = home.findViewById(R.id.adPlaceholder);
        // The ads start on a thread of their own; the native ad is bound once its post reaches the main looper.
        for (int i = 0; i < 500 && placeholder.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = home.getWindow().getDecorView();
        print(root, "");
        // The decor view is already laid out by setup, here at 1080x1920 px.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is what makes draw() produce real pixels for the screenshot.
        root.draw(new Canvas(screen));
        // The relative path resolves against the working directory, which is the project root
        // under Maven.
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Views that are not visible are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            id = " #" + view.getResources().getResourceEntryName(view.getId());
        }
        // Buttons and edit fields are TextViews too, so their text is printed.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " " + view.getWidth() + "x" + view.getHeight() + " at " + view.getLeft() + "," + view.getTop());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
