/*
 * Lists the stickers held in the application object's downloaded-items list, each drawn as a
 * full-width thumbnail cell. The count, binding and clicks all read that shared list on every call
 * rather than keeping a copy, so changes made elsewhere appear only after this adapter is
 * notified. A tap reports the item's thumbnail path and position to the listener set through
 * setListener. getImagePath derives the full-size path from the same thumbnail path.
 */
package editor.adapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import model.CategoryItem;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.background.AppUtils;

import com.welmero.squareedit.R;
import com.welmero.squareedit.utility.ApplicationClass;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ViewHolder> {
    private final ApplicationClass app;
    private final LayoutInflater inflater;
    private final FrameLayout.LayoutParams layoutParams;
    private OnItemSelectedListener listener = null;

    public StickerAdapter(Activity activity) {
        this.inflater = LayoutInflater.from(activity.getApplicationContext());
        int i = AppUtils.getScreenSize(activity.getApplicationContext())[0];
        // Cells fill the parent's width and are a third of the first value from
        // AppUtils.getScreenSize tall, so a value of 1080 gives 360-pixel cells.
        this.layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, i / 3);
        this.layoutParams.gravity = Gravity.CENTER;
        // The application object supplies both the downloaded items and the display options used
        // for every load.
        this.app = (ApplicationClass) activity.getApplication();
    }

    public interface OnItemSelectedListener {
        void onStickerSelected(String str, int i);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        AppCompatImageView thumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.thumbnail = (AppCompatImageView) this.itemView.findViewById(R.id.iv_sticker_thumb);
        }
    }

    @Override
    public int getItemCount() {
        return this.app.getDownloadedItems().size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        viewHolder.thumbnail.setLayoutParams(this.layoutParams);
        // Thumbnail paths are passed to ImageLoader as stored, without adding a scheme.
        ImageLoader.getInstance().displayImage(((CategoryItem) this.app.getDownloadedItems().get(i)).getThumbPath(), viewHolder.thumbnail, this.app.getOptions());
        viewHolder.itemView.setOnClickListener(view -> onItemClicked(viewHolder, i, view));
    }

    private void onItemClicked(ViewHolder viewHolder, int position, View view) {
        // Clicks are ignored when the holder's getAbsoluteAdapterPosition() is -1 or no listener is set.
        if (viewHolder.getAbsoluteAdapterPosition() != -1 && this.listener != null) {
            // Reports the thumbnail path; a caller that needs the full image calls getImagePath
            // with the same position.
            this.listener.onStickerSelected(((CategoryItem) this.app.getDownloadedItems().get(position)).getThumbPath(), position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(this.inflater.inflate(R.layout.bg_item_sticker_thumb, viewGroup, false));
    }

    // Full-size path: the thumbnail path without the "th_" prefix
    public String getImagePath(int position) {
        // String.replace swaps every "/th_" occurrence, so ".../stickers/th_cat.png" becomes
        // ".../stickers/cat.png". A path without "/th_" is returned unchanged.
        return ((CategoryItem) this.app.getDownloadedItems().get(position)).getThumbPath().replace("/th_", "/");
    }

    public void setListener(OnItemSelectedListener onItemSelectedListener) {
        this.listener = onItemSelectedListener;
    }
}
