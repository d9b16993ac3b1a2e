/*
 * Checks the gradient strip: the first row reports -1, and the next reports a pair of hex codes
 * that findPosition maps back to its row and that is drawn as a gradient thumbnail.
 */
package editor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;
import com.welmero.squareedit.utility.ApplicationClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GradientAdapterTest {

    @Test
    public void readsTheBundledGradientsAndReportsNoneForTheFirst() {
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        GradientAdapter adapter = new GradientAdapter(app, app.getOptions(), 60);
        List<String> picked = new ArrayList<>();
        adapter.setListener((rgb, position) -> picked.add(rgb));
        // Needs rows beyond the first so that row 1 can be clicked as a gradient.
        assertTrue(adapter.getItemCount() > 2);
        RecyclerView list = Rows.show(adapter, RecyclerView.HORIZONTAL);
        Rows.row(list, 0).performClick();
        Rows.row(list, 1).performClick();
        assertEquals("-1", picked.get(0));
        // A gradient row reports its two colours as uppercase six-digit codes joined by a comma,
        // for example "#FF8800,#0044CC".
        String[] colours = picked.get(1).split(",");
        assertTrue(colours[0].matches("#[0-9A-F]{6}") && colours[1].matches("#[0-9A-F]{6}"));
        // findPosition takes the same comma-joined string that the listener gave.
        assertEquals(1, adapter.findPosition(picked.get(1)));
        ImageView thumb = Rows.row(list, 1).findViewById(R.id.ivSolidThumb);
        assertTrue(thumb.getDrawable() instanceof GradientDrawable);
    }
}
