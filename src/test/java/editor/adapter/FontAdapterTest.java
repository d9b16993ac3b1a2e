/*
 * Shows the font list, checks the first row's label and number, then clicks every row and checks
 * that the listener gets an assets path that opens.
 */
package editor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.background.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class FontAdapterTest {

    @Test
    public void listsBundledFontsByDisplayNameAndReportsTheirPaths() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FontAdapter adapter = new FontAdapter(context);
        List<String> picked = new ArrayList<>();
        adapter.setOnFontSelectListener(picked::add);
        RecyclerView list = Rows.show(adapter, RecyclerView.VERTICAL);
        String[] files = AppUtils.getFontFiles();
        // There is one row per file that AppUtils.getFontFiles returns, in the same order, which
        // the loop below relies on.
        assertEquals(files.length, adapter.getItemCount());
        TextView name = Rows.row(list, 0).findViewById(R.id.text_font);
        TextView index = Rows.row(list, 0).findViewById(R.id.text_index);
        assertEquals("AvenirLTStd Roman", name.getText().toString());
        // Row numbers count from 1, so row 0 shows "1".
        assertEquals("1", index.getText().toString());
        for (int i = 0; i < files.length; i++) {
            Rows.row(list, i).performClick();
            // The listener gets the file name under the "fonts/" asset folder, not the display
            // name.
            assertEquals("fonts/" + files[i], picked.get(i));
            // every listed font is bundled
            assertNotNull(context.getAssets().open(picked.get(i)));
        }
    }
}
