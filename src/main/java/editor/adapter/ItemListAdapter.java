/*
 * Shows square thumbnails for a caller-supplied list of PatternItem objects, loading each
 * thumbnail from assets through ImageLoader. A tap on the thumbnail image reports the item's image
 * path and position to the listener registered with setListener. findPosition does the reverse
 * lookup, from an image path to its row. The list reference is fixed at construction, so the
 * caller's later changes to that list show up once RecyclerView is notified.
 */
package editor.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import model.PatternItem;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import java.util.ArrayList;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {
    private final Context context;
    /**
     * The caller's list, kept by reference.
     */
    private final ArrayList items;
    private final FrameLayout.LayoutParams layoutParams;
    private OnItemSelectedListener listener = null;
    private final DisplayImageOptions options;
    private final int size;

    public interface OnItemSelectedListener {
        void onItemSelected(String str, int i);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        viewHolder.thumbnail.setAdjustViewBounds(true);
        viewHolder.thumbnail.setLayoutParams(this.layoutParams);
        // Padding is size/10 on each side, so a size of 80 leaves 8 pixels around the image.
        viewHolder.thumbnail.setPadding(this.size / 10, this.size / 10, this.size / 10, this.size / 10);
        ImageLoader.getInstance().displayImage("assets://" + ((PatternItem) this.items.get(i)).getThumbPath(), viewHolder.thumbnail, this.options);
        // The listener is on the image view, not the whole row, so taps elsewhere in the row are
        // not reported.
        viewHolder.thumbnail.setOnClickListener(view -> onItemClicked(viewHolder, i, view));
    }

    private void onItemClicked(ViewHolder viewHolder, int position, View view) {
        // Clicks are ignored when the holder's getAbsoluteAdapterPosition() is -1 or no listener is set.
        if (viewHolder.getAbsoluteAdapterPosition() != -1 && this.listener != null) {
            this.listener.onItemSelected(((PatternItem) this.items.get(position)).getImagePath(), position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(this.context).inflate((int) R.layout.bg_solid_thumb, viewGroup, false));
    }

    public void setListener(OnItemSelectedListener onItemSelectedListener) {
        this.listener = onItemSelectedListener;
    }

    public ItemListAdapter(Context context2, ArrayList arrayList, DisplayImageOptions displayOptions, int i) {
        this.context = context2;
        this.items = arrayList;
        this.options = displayOptions;
        this.size = i;
        this.layoutParams = new FrameLayout.LayoutParams(i, i);
        this.layoutParams.gravity = Gravity.CENTER;
    }

    // Returns -1 when no item has the given path
    public int findPosition(String str) {
        // Linear scan comparing getImagePath with equals. When paths repeat, the first match wins,
        // and a null argument matches nothing.
        for (int i = 0; i < this.items.size(); i++) {
            if (((PatternItem) this.items.get(i)).getImagePath().equals(str)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps no itemView field of its own and relies on the inherited one.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView thumbnail;

        private ViewHolder(View view) {
            super(view);
            this.thumbnail = (AppCompatImageView) view.findViewById(R.id.ivSolidThumb);
        }
    }
}
