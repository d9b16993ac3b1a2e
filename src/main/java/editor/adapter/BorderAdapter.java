/*
 * Builds a fixed list of border choices from bundled assets and reports which one the user taps.
 * The constructor fills the list once with a no-border entry followed by 43 numbered border
 * entries, each pairing a small preview asset with a full border asset. Binding loads each preview
 * through the shared ImageLoader into a square cell, and a tap hands the entry's image path and
 * position to the registered listener. indexOfBorder turns an image path back into a position, so
 * a caller can find the row for a border it already holds.
 */
package editor.adapter;

import model.PatternItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import java.util.ArrayList;

public class BorderAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final DisplayImageOptions displayOptions;
    /**
     * PatternItem entries; index 0 is the no-border entry, so border n sits at index n.
     */
    private final ArrayList items;
    private final int size;
    private final FrameLayout.LayoutParams layoutParams;
    private BorderAdapter.OnBorderSelectListener borderListener = null;

    public BorderAdapter(Context context, DisplayImageOptions options, int size) {
        this.context = context;
        displayOptions = options;
        items = new ArrayList();
        this.size = size;
        // One LayoutParams instance, size by size and centred, is shared by every cell.
        layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
        // The no-border entry's image path is the plain string "none", not an asset path, and that
        // string is what the listener receives for row 0.
        items.add(new PatternItem("assets://none.png", "none"));
        // Runs for i = 1 to 43 inclusive, giving 44 items in all; for example i = 5 adds
        // th_border_5.png as the preview and border_5.png as the image path at index 5.
        for (int i = 1; i <= 43; i++) {
            items.add(new PatternItem("assets://border/thumb/th_border_" + i + ".png", "assets://border/border_" + i + ".png"));
        }
    }

    private void onItemClick(BorderAdapter.BorderViewHolder holder, int position, View view) {
        // A position of -1 means the holder is no longer bound to a row, so the tap is dropped;
        // the listener gets the position captured at bind time.
        if (holder.getAdapterPosition() != -1 && borderListener != null) {
            borderListener.onBorderSelected(((PatternItem) items.get(position)).getImagePath(), position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        BorderAdapter.BorderViewHolder holder = (BorderAdapter.BorderViewHolder) viewHolder;
        holder.image.setLayoutParams(layoutParams);
        holder.image.setAdjustViewBounds(true);
        // Padding is a tenth of the cell size on each side; with size 100 that is 10 px per side,
        // leaving 80 px for the picture.
        holder.image.setPadding(size / 10, size / 10, size / 10, size / 10);
        ImageLoader.getInstance().displayImage(((PatternItem) items.get(position)).getThumbPath(), holder.image, displayOptions);
        holder.image.setOnClickListener((v) -> {
            onItemClick(holder, position, v);
        });
    }

    @Override
    public BorderAdapter.BorderViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_image, viewGroup, false);
        return new BorderAdapter.BorderViewHolder(itemView);
    }

    /**
     * Linear search comparing the image path exactly; it returns the first match, or -1 when
     * nothing matches, including for null.
     */
    public int indexOfBorder(String border) {
        for (int i = 0; i < items.size(); i++) {
            if (((PatternItem) items.get(i)).getImagePath().equals(border)) {
                return i;
            }
        }
        return -1;
    }

    public void setOnBorderSelectListener(BorderAdapter.OnBorderSelectListener borderSelectListener) {
        this.borderListener = borderSelectListener;
    }

    public interface OnBorderSelectListener {
        void onBorderSelected(String uri, int position);
    }

    static class BorderViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView image;

        private BorderViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_image);
        }
    }

}
