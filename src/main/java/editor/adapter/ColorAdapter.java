/*
 * Shows color swatches from a list the caller supplies and reports the tapped color. Position 0 is
 * always the no-color choice: it draws the none.png asset and reports "-1" whatever its stored
 * code is. Every other row is drawn as a solid rectangle filled with the item's code, and a tap
 * reports that code in upper case. indexOfColor maps a code back to its row, so a caller can
 * restore a selection.
 */
package editor.adapter;

import model.ColorItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import java.util.ArrayList;

public class ColorAdapter extends RecyclerView.Adapter {

    private final DisplayImageOptions displayOptions;
    /**
     * This is the caller's own list reference, used without copying, so the caller's changes show
     * once the adapter is notified.
     */
    private final ArrayList items;
    private final int size;
    private final LayoutInflater inflater;
    /**
     * One centred size-by-size LayoutParams instance is shared by every swatch.
     */
    private final LinearLayout.LayoutParams layoutParams;
    private ColorAdapter.OnColorSelectListener colorListener = null;

    public ColorAdapter(Context context, ArrayList items, DisplayImageOptions displayOptions, int size) {
        this.items = items;
        this.displayOptions = displayOptions;
        inflater = LayoutInflater.from(context);
        this.size = size;
        layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
    }

    private void onItemClick(ColorAdapter.ColorViewHolder holder, int position, String color, View view) {
        if (holder.getAdapterPosition() != -1 && colorListener != null) {
            // Row 0 reports "-1" instead of its code, whatever that code is.
            if (position == 0) {
                colorListener.onColorSelected("-1", position);
            } else {
                colorListener.onColorSelected(color, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ColorAdapter.ColorViewHolder holder = (ColorAdapter.ColorViewHolder) viewHolder;
        holder.image.setAdjustViewBounds(true);
        holder.image.setLayoutParams(layoutParams);
        holder.image.setPadding(size / 10, size / 10, size / 10, size / 10);
        // The upper-cased code is what the listener receives. For rows other than 0,
        // Color.parseColor must accept it (for example "#FF0000"), or it throws
        // IllegalArgumentException during binding.
        String color = ((ColorItem) items.get(position)).getColorCode().toUpperCase();

        if (position == 0) {
            ImageLoader.getInstance().displayImage("assets://none.png", holder.image, displayOptions);
        } else {
            // A GradientDrawable with only a fill color gives a flat rectangle, with no bitmap to
            // load.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor(color));
            gd.setShape(GradientDrawable.RECTANGLE);
            holder.image.setImageDrawable(gd);
        }

        // The whole item view takes the click, not just the image, and the captured bind-time
        // position and color are used.
        holder.itemView.setOnClickListener((v) -> {
            onItemClick(holder, position, color, v);
        });
    }

    @Override
    public ColorAdapter.ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = inflater.inflate(R.layout.item_image, viewGroup, false);
        return new ColorAdapter.ColorViewHolder(itemView);
    }

    /**
     * The comparison is exact and case-sensitive against the stored code, while clicks report the
     * upper-cased form; -1 means no match.
     */
    public int indexOfColor(String color) {
        for (int i = 0; i < items.size(); i++) {
            if (((ColorItem) items.get(i)).getColorCode().equals(color)) {
                return i;
            }
        }
        return -1;
    }

    public void setOnColorSelectListener(ColorAdapter.OnColorSelectListener colorSelectListener) {
        this.colorListener = colorSelectListener;
    }

    public interface OnColorSelectListener {
        void onColorSelected(String color, int position);
    }

    private static class ColorViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        AppCompatImageView image;

        ColorViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            image = itemView.findViewById(R.id.item_image);
        }
    }

}
