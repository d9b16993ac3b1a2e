/*
 * Checks, for each tool, which options the option strip lists and in what order, by clicking every
 * row and recording what the listener reports. It also checks that updateBlurOption swaps the
 * first row's icon by level on the background strip but leaves the stroke strip's icon alone.
 */
package editor.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import static app.background.AppUtils.EditOption.*;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.background.AppUtils.EditOption;
import app.background.AppUtils.ToolType;

@RunWith(RobolectricTestRunner.class)
public class OptionAdapterTest {

    private static OptionAdapter adapter(ToolType type) {
        return new OptionAdapter(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * Clicks rows from position 0 up, so the returned list is the strip's options in display
     * order, one per row.
     */
    private static List<EditOption> clickAll(ToolType type) {
        List<EditOption> picked = new ArrayList<>();
        OptionAdapter adapter = adapter(type);
        adapter.setOnOptionSelectListener((option, position) -> picked.add(option));
        RecyclerView list = Rows.show(adapter, RecyclerView.HORIZONTAL);
        // Each row must have a bound view holder; the large layout in Rows gives every row one.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Rows.row(list, i).performClick();
        }
        return picked;
    }

    @Test
    public void eachToolListsItsOptionsInOrder() {
        assertEquals(Arrays.asList(T_ADD, T_FONT, T_ALIGNMENT, T_COLOR, T_OPACITY), clickAll(ToolType.TEXT));
        assertEquals(Arrays.asList(B_ADD, B_COLOR, B_OPACITY), clickAll(ToolType.BORDER));
        assertEquals(Arrays.asList(BG_BLUR, BG_PATTERN, BG_COLOR, BG_GRADIENT), clickAll(ToolType.BACKGROUND));
        assertEquals(Arrays.asList(TS_WIDTH, TS_COLOR, TS_OPACITY), clickAll(ToolType.STROKE));
        assertEquals(Arrays.asList(ST_ADD, ST_COLOR, ST_OPACITY), clickAll(ToolType.STICKER));
    }

    /**
     * Lays the list out again so a row changed through updateBlurOption is bound anew before its
     * icon is read, then reads through Robolectric the resource id the drawable was made from.
     */
    private static int firstIcon(RecyclerView list) {
        Rows.layout(list);
        ImageView icon = Rows.row(list, 0).findViewById(R.id.img_option);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void blurIconFollowsTheLevelOnTheBackgroundStripOnly() {
        OptionAdapter background = adapter(ToolType.BACKGROUND);
        RecyclerView list = Rows.show(background, RecyclerView.HORIZONTAL);
        assertEquals(R.drawable.ic_edit_blur, firstIcon(list));
        // Pairs of level and expected icon: 45 lies between two steps and expects the 60 icon, and
        // 0 brings back the plain blur icon.
        int[][] levels = {{30, R.drawable.ic_edit_blur30}, {60, R.drawable.ic_edit_blur60}, {45, R.drawable.ic_edit_blur60},
                {90, R.drawable.ic_edit_blur90}, {0, R.drawable.ic_edit_blur}};
        for (int[] level : levels) {
            background.updateBlurOption(level[0]);
            assertEquals("level " + level[0], level[1], firstIcon(list));
        }
        OptionAdapter stroke = adapter(ToolType.STROKE);
        RecyclerView strokeList = Rows.show(stroke, RecyclerView.HORIZONTAL);
        stroke.updateBlurOption(30);
        assertEquals(R.drawable.ic_edit_opacity, firstIcon(strokeList));
    }
}
