/*
 * Builds the editor's colour strip in a laid-out list, clicks two rows and checks what the
 * selection listener reports, then checks how the adapter maps a six-digit hex code back to a row
 * position.
 */
package editor.adapter;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.utility.ApplicationClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.background.AppUtils;
import model.ColorItem;

@RunWith(RobolectricTestRunner.class)
public class ColorAdapterTest {

    @Test
    public void firstEntryReportsNoColourAndPaletteCodesAreFound() {
        // The strip as the editor builds it: a transparent entry, then the palette.
        ArrayList<ColorItem> items = new ArrayList<>();
        items.add(new ColorItem("#00000000"));
        for (String color : AppUtils.getColors()) {
            items.add(new ColorItem(color));
        }
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        ColorAdapter adapter = new ColorAdapter(app, items, app.getOptions(), 60);
        List<String> picked = new ArrayList<>();
        adapter.setOnColorSelectListener((color, position) -> picked.add(color + "@" + position));
        RecyclerView list = Rows.show(adapter, RecyclerView.HORIZONTAL);
        Rows.row(list, 0).performClick();
        Rows.row(list, 2).performClick();
        // The transparent first entry reports -1 rather than its code, at position 0.
        assertEquals("-1@0", picked.get(0));
        String second = AppUtils.getColors()[1];
        // Position 2 holds palette colour 1, since the transparent entry shifts every palette
        // colour one place down.
        assertEquals(second + "@2", picked.get(1));

        // The editor looks a sticker's colour up as "#%06X" of its int colour.
        assertEquals(2, adapter.indexOfColor(String.format("#%06X", 0xFFFFFF & Color.parseColor(second))));
        assertEquals(1, adapter.indexOfColor(String.format("#%06X", 0xFFFFFF & Color.WHITE)));
        assertEquals(-1, adapter.indexOfColor("#123456"));
    }
}
