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

public class PatternAdapter extends RecyclerView.Adapter<PatternAdapter.ViewHolder> {
    private final Context context;
    private final FrameLayout.LayoutParams layoutParams;
    /**
     * Package-private and null until setListener is called; taps are dropped while it is null.
     */
    OnItemSelectedListener listener = null;
    private final DisplayImageOptions options;
    private final ArrayList patterns;
    private final int size;

    public interface OnItemSelectedListener {
        void onPatternSelected(String str, int i);
    }

    @Override
    public int getItemCount() {
        return this.patterns.size();
    }

    public PatternAdapter(Context context2, DisplayImageOptions displayOptions, int i) {
        this.context = context2;
        this.options = displayOptions;
        this.size = i;
        this.layoutParams = new FrameLayout.LayoutParams(i, i);
        this.layoutParams.gravity = Gravity.CENTER;
        this.patterns = new ArrayList();
        this.patterns.add(new PatternItem("assets://" + "none.png", "assets://" + "none.png"));
        for (int i2 = 1; i2 <= 44; i2++) {
            this.patterns.add(new PatternItem("assets://pattern/thumb/th_pattern_" + i2 + ".jpg", "assets://pattern/" + "pattern_" + i2 + ".jpg"));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        viewHolder.thumbnail.setLayoutParams(this.layoutParams);
        viewHolder.thumbnail.setAdjustViewBounds(true);
        // Padding is size/10 per side with integer division, for example 12 pixels for a size of
        // 120.
        viewHolder.thumbnail.setPadding(this.size / 10, this.size / 10, this.size / 10, this.size / 10);
        ImageLoader.getInstance().displayImage(((PatternItem) this.patterns.get(i)).getThumbPath(), viewHolder.thumbnail, this.options);
        viewHolder.itemView.setOnClickListener(view -> onItemClicked(viewHolder, i, view));
    }

    private void onItemClicked(ViewHolder viewHolder, int position, View view) {
        // Clicks are ignored when the holder's getAbsoluteAdapterPosition() is -1 or no listener is set.
        if (viewHolder.getAbsoluteAdapterPosition() != -1 && this.listener != null) {
            // Reports the full-size image path, not the thumbnail shown in the row.
            this.listener.onPatternSelected(((PatternItem) this.patterns.get(position)).getImagePath(), position);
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

    // Returns -1 when no pattern has the given path
    public int findPosition(String str) {
        for (int i = 0; i < this.patterns.size(); i++) {
            if (((PatternItem) this.patterns.get(i)).getImagePath().equals(str)) {
                return i;
            }
        }
        return -1;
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
