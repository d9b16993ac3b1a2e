/*
 * Shows square overlay thumbnails for a list of ImageItem objects supplied after construction
 * through setItems. Each row loads the item's thumbnail from assets via ImageLoader. A tap reports
 * the item's image path and position to the listener set through setListener. The list starts
 * empty, so the adapter shows no rows until setItems is called.
 */
package editor.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import model.ImageItem;

import android.content.Context;
import android.graphics.Bitmap;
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

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {
    private final Context context;
    /**
     * Holds the caller's list itself, not a copy, so later changes made by the caller show up
     * here.
     */
    private ArrayList items = new ArrayList();
    private final FrameLayout.LayoutParams layoutParams;
    private OnItemSelectedListener listener = null;
    private final DisplayImageOptions options;
    private final int size;

    public interface OnItemSelectedListener {
        void onOverlaySelected(String str, int i);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public ImageListAdapter(Context context2, DisplayImageOptions displayOptions, int i) {
        this.context = context2;
        this.size = i;
        this.options = displayOptions;
        // Shared by every thumbnail: a centred square of size pixels.
        this.layoutParams = new FrameLayout.LayoutParams(i, i);
        this.layoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        // Clears the previous image first, so a recycled row does not show an old overlay while
        // the new one loads.
        viewHolder.thumbnail.setImageBitmap((Bitmap) null);
        viewHolder.thumbnail.setAdjustViewBounds(true);
        viewHolder.thumbnail.setLayoutParams(this.layoutParams);
        // Padding is size/10 per side, so a size of 100 leaves 10 pixels around the image.
        viewHolder.thumbnail.setPadding(this.size / 10, this.size / 10, this.size / 10, this.size / 10);
        ImageLoader.getInstance().displayImage("assets://" + ((ImageItem) this.items.get(i)).getThumbPath(), viewHolder.thumbnail, this.options);
        viewHolder.itemView.setOnClickListener(view -> onItemClicked(viewHolder, i, view));
    }

    private void onItemClicked(ViewHolder viewHolder, int position, View view) {
        // Clicks are ignored when the holder's getAbsoluteAdapterPosition() is -1 or no listener is set.
        if (viewHolder.getAbsoluteAdapterPosition() != -1 && this.listener != null) {
            this.listener.onOverlaySelected(((ImageItem) this.items.get(position)).getImagePath(), position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(this.context).inflate((int) R.layout.bg_solid_thumb, viewGroup, false));
    }

    /**
     * Does not notify RecyclerView, so the caller must call a notify method after swapping the
     * list for rows to refresh.
     */
    public void setItems(ArrayList arrayList) {
        this.items = arrayList;
    }

    public void setListener(OnItemSelectedListener onItemSelectedListener) {
        this.listener = onItemSelectedListener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        AppCompatImageView thumbnail;

        private ViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.thumbnail = (AppCompatImageView) this.itemView.findViewById(R.id.ivSolidThumb);
        }
    }
}
