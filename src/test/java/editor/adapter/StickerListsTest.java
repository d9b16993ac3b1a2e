/*
 * Checks the category list and the sticker grid. A category row reports its folder name, and after
 * the application's downloaded list is set to one item, the grid shows that item, reports its
 * thumbnail path on click and gives the full image path.
 */
package editor.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.utility.ApplicationClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import model.CategoryItem;

@RunWith(RobolectricTestRunner.class)
public class StickerListsTest {

    @Test
    public void categoriesReportTheirFolderNamesAndStickersTheirFullImagePaths() {
        // A real activity, created, started and resumed through setup, is passed to both adapters.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationClass app = (ApplicationClass) activity.getApplication();
        List<String> picked = new ArrayList<>();

        CategoryAdapter categories = new CategoryAdapter(activity, app.getOptions());
        categories.setListener((name, position) -> picked.add(name + "@" + position));
        RecyclerView categoryList = Rows.show(categories, RecyclerView.VERTICAL);
        Rows.row(categoryList, 1).performClick();
        assertEquals("birthday@1", picked.get(0));
        // The count is held as a string.
        assertEquals("27", categories.getItem(1).getCount());

        // The sticker grid reads the application's list of the open category.
        CategoryItem category = categories.getItem(1);
        // Cleared first so the grid shows exactly the one item added next.
        app.getDownloadedItems().clear();
        app.addItem(new CategoryItem(category.getFolderName(), category.getCount(), "file:///data/birthday/th_cake.png",
                category.getTitle(), "0", category.getExtra()));
        StickerAdapter stickers = new StickerAdapter(activity);
        stickers.setListener((path, position) -> picked.add(path + "@" + position));
        RecyclerView stickerList = Rows.show(stickers, RecyclerView.VERTICAL);
        assertEquals(1, stickers.getItemCount());
        Rows.row(stickerList, 0).performClick();
        assertEquals("file:///data/birthday/th_cake.png@0", picked.get(1));
        // The full path expected is the thumbnail path without the "th_" prefix on its file name:
        // th_cake.png gives cake.png.
        assertEquals("file:///data/birthday/cake.png", stickers.getImagePath(0));
    }
}
