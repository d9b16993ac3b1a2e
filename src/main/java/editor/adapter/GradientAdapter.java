/*
 * Shows a grid of square gradient swatches whose colour pairs are read once, at construction, from
 * the gradient/gradient.json asset. Position 0 is drawn as the "none" image. Every other row is
 * drawn as a two-colour GradientDrawable built from a comma-separated colour string. Taps report
 * that colour string, or "-1" for position 0, to the listener set through setListener.
 * findPosition maps a stored string back to its row.
 */
package editor.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GradientAdapter extends RecyclerView.Adapter<GradientAdapter.ViewHolder> {
    /**
     * Each element is the "rgb" string of one JSON entry, kept unparsed so it can be reported and
     * searched exactly as read.
     */
    private final ArrayList colors;
    private final Context context;
    private final FrameLayout.LayoutParams layoutParams;
    private final DisplayImageOptions options;
    /**
     * Side length, in pixels, of every swatch; it is also the base of the swatch's padding.
     */
    private final int size;
    private OnItemSelectedListener listener = null;

    public interface OnItemSelectedListener {
        void onGradientSelected(String str, int i);
    }

    @Override
    public int getItemCount() {
        return this.colors.size();
    }

    public GradientAdapter(Context context, DisplayImageOptions options, int i) {
        this.context = context;
        this.options = options;
        this.size = i;
        // One LayoutParams instance is shared by every swatch, so all rows get the same centred
        // size-by-size box.
        this.layoutParams = new FrameLayout.LayoutParams(i, i);
        this.layoutParams.gravity = Gravity.CENTER;
        this.colors = new ArrayList();
        // Any failure while reading or parsing, including a null result from loadColorsJson, is
        // printed. colors keeps whatever entries were added before the failure, possibly none.
        try {
            JSONArray data = new JSONObject(loadColorsJson()).getJSONArray("data");
            for (int index = 0; index < data.length(); index++) {
                this.colors.add(data.getJSONObject(index).getString("rgb"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String loadColorsJson() {
        try {
            InputStream stream = this.context.getResources().getAssets().open("gradient/gradient.json");
            // Reads the whole asset in one call into a buffer sized by available(), then decodes
            // the bytes as UTF-8.
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        viewHolder.thumbnail.setAdjustViewBounds(true);
        viewHolder.thumbnail.setLayoutParams(this.layoutParams);
        // Padding is a tenth of the size on each side, using integer division, so a size of 120
        // gives 12 pixels per side.
        viewHolder.thumbnail.setPadding(this.size / 10, this.size / 10, this.size / 10, this.size / 10);
        // Position 0 is the "none" entry
        if (i == 0) {
            ImageLoader.getInstance().displayImage("assets://" + "none.png", viewHolder.thumbnail, this.options);
        } else {
            // A value such as "#FF0000,#0000FF" splits into two parts, painted as a gradient from
            // the first colour to the second in GradientDrawable's default top-to-bottom
            // orientation. Color.parseColor throws IllegalArgumentException on a part it cannot
            // parse.
            String[] split = ((String) this.colors.get(i)).split(",");
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColors(new int[]{Color.parseColor(split[0]), Color.parseColor(split[1])});
            viewHolder.thumbnail.setImageDrawable(gradientDrawable);
        }
        viewHolder.itemView.setOnClickListener(view -> onItemClicked(viewHolder, i, view));
    }

    private void onItemClicked(ViewHolder viewHolder, int position, View view) {
        // Clicks are ignored when the holder's getAbsoluteAdapterPosition() is -1 or no listener is set.
        if (viewHolder.getAbsoluteAdapterPosition() != -1 && this.listener != null) {
            if (position == 0) {
                // "-1" stands for the none choice in place of a colour string.
                this.listener.onGradientSelected("-1", position);
            } else {
                this.listener.onGradientSelected((String) this.colors.get(position), position);
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(this.context).inflate((int) R.layout.bg_solid_thumb, viewGroup, false));
    }

    public int findPosition(String str) {
        // Matches the exact stored string, including spacing and case, and returns -1 when no
        // entry equals it.
        return this.colors.indexOf(str);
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
