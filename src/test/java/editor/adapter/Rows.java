/*
 * show must run before row, because row finds only holders that a layout pass has bound; tests
 * call layout again after changing adapter data.
 */
package editor.adapter;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

/** Shows an adapter in a laid-out RecyclerView, as the editor's lists do, and clicks its rows. */
final class Rows {
    static RecyclerView show(RecyclerView.Adapter<?> adapter, int orientation) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext(), orientation, false));
        list.setAdapter(adapter);
        return layout(list);
    }

    static RecyclerView layout(RecyclerView list) {
        // A 20000-pixel square measured exactly is far larger than these lists, so every row is
        // laid out and bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 20000, 20000);
        return list;
    }

    static View row(RecyclerView list, int position) {
        // This gives null for a row with no bound holder, so the call then throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
