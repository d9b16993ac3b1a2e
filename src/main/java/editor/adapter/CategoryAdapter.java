/*
 * Supplies a RecyclerView with a fixed list of twenty sticker categories and shows each one as a
 * cover image. The covers are loaded from the app's assets through the shared ImageLoader
 * instance. The constructor builds the list once and nothing here adds to or removes from it, so
 * positions stay stable for the adapter's life. Binding attaches a click handler that passes the
 * tapped category's folder name and position to the single listener registered through
 * setListener. Until a listener is set, taps do nothing.
 */
package editor.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import model.CategoryItem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    /**
     * Raw list of CategoryItem, cast on each read. Its order is the display order and gives the
     * position passed to the listener.
     */
    private final ArrayList categories;
    private final LayoutInflater inflater;
    /**
     * Package-private and null until setListener is called.
     */
    OnItemSelectedListener listener = null;
    /**
     * Display options supplied by the caller and reused for every cover load.
     */
    private final DisplayImageOptions options;

    public interface OnItemSelectedListener {
        void onCategorySelected(String str, int i);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        AppCompatImageView thumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.thumbnail = (AppCompatImageView) this.itemView.findViewById(R.id.iv_explore_thumb);
        }
    }

    public CategoryAdapter(Activity activity, DisplayImageOptions displayOptions) {
        this.inflater = LayoutInflater.from(activity);
        this.options = displayOptions;
        this.categories = new ArrayList();
        // Insertion order fixes each category's position: "animals" is position 0 and "winter" is
        // position 19.
        this.categories.add(new CategoryItem("animals", "35", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("birthday", "27", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("butterfly", "29", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("cheerful", "33", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("christmas_special", "47", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("cute_stickers", "42", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("emoji", "47", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("eyes_mouth", "30", "0", "0", "0", ""));
        this.categories.add(new CategoryItem("floral", "10", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("fruits_vegetables", "41", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("hipster", "21", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("love_special", "31", "0", "0", "0", ""));
        this.categories.add(new CategoryItem("mask", "17", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("mothers_day", "24", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("speech_bubbles", "18", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("spring_special", "24", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("summer", "49", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("typework", "35", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("valentines_day", "54", "0", "1", "0", ""));
        this.categories.add(new CategoryItem("winter", "14", "0", "1", "0", ""));
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        // "ads" entries get no cover and no click handling
        if (!((CategoryItem) this.categories.get(i)).getFolderName().equals("ads")) {
            viewHolder.thumbnail.setAdjustViewBounds(true);
            ImageLoader.getInstance().displayImage("assets://cover_all/" + ((CategoryItem) this.categories.get(i)).getFolderName() + ".jpg", viewHolder.thumbnail, this.options);
            // The lambda captures the bound position i, so a tap reports the item that sat at i
            // when this row was last bound.
            viewHolder.itemView.setOnClickListener(view -> onItemClicked(viewHolder, i, view));
        }
    }

    private void onItemClicked(ViewHolder viewHolder, int position, View view) {
        // Clicks are ignored when the holder's getAbsoluteAdapterPosition() is -1 or no listener is set.
        if (viewHolder.getAbsoluteAdapterPosition() != -1 && this.listener != null) {
            // Reports the folder name, not the cover path, together with the position.
            this.listener.onCategorySelected(((CategoryItem) this.categories.get(position)).getFolderName(), position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Rows are inflated without attaching to the parent, because RecyclerView attaches them
        // itself.
        return new ViewHolder(this.inflater.inflate(R.layout.bg_item_explore_thumb, viewGroup, false));
    }

    /**
     * The index must be in 0..getItemCount()-1, or the ArrayList throws IndexOutOfBoundsException.
     */
    public CategoryItem getItem(int position) {
        return (CategoryItem) this.categories.get(position);
    }

    /**
     * Replaces any earlier listener; passing null turns selection reporting off.
     */
    public void setListener(OnItemSelectedListener onItemSelectedListener) {
        this.listener = onItemSelectedListener;
    }
}
