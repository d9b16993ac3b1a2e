/*
 * Wraps each name returned by AppUtils.getFontFiles in a FontItem with folder "fonts", once, in
 * the constructor. Binding shows a 1-based number and a readable name, and draws that name in the
 * typeface FontUtils loads from folder plus "/" plus file name. A tap rebuilds that same
 * folder-and-name string and passes it to the listener.
 */
package editor.adapter;

import model.FontItem;
import app.background.AppUtils;
import util.FontUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import java.util.ArrayList;

/**
 * FontAdapter - Adaptador de fuentes tipograficas
 *
 * Lists the bundled fonts with their index, each name drawn in its own
 * typeface, and reports the chosen font's asset path to the listener.
 *
 */
public class FontAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * FontItem entries in the order getFontFiles returns them.
     */
    private final ArrayList fonts;
    private OnFontSelectListener fontListener = null;

    public FontAdapter(Context context) {
        this.context = context;
        fonts = new ArrayList();
        FontItem item;
        for (String asset : AppUtils.getFontFiles()) {
                item = new FontItem(asset, "fonts", true);
                fonts.add(item);
        }
    }

    /**
     * Forwards a click on an item to the listener
     *
     * @param holder - ViewHolder instance
     * @param position - Position of item
     * @param view - View instance
     */
    private void onItemClick(FontAdapter.FontViewHolder holder, int position, View view) {
        if (holder.getAdapterPosition() != -1 && fontListener != null) {

            // For a file named My_Font.ttf this gives "fonts/My_Font.ttf", the same string used to
            // load the row's typeface.
            String fontPath = ((FontItem) fonts.get(position)).getFolder() + "/" + ((FontItem) fonts.get(position)).getName();
            fontListener.onFontSelected(fontPath);
        }
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FontAdapter.FontViewHolder holder = (FontAdapter.FontViewHolder) viewHolder;
        // Extensions are stripped before dots are replaced, because otherwise ".ttf" would turn
        // into " ttf". For example "My_Font-Bold.ttf" becomes "My_Font-Bold", then "My Font-Bold",
        // then "My Font Bold". Any remaining dot becomes a space.
        String name = ((FontItem) fonts.get(position)).getName().replace(".ttf", "")
                .replace(".otf", "").replace("_", " ").replace("-", " ")
                .replace(".", " ");
        holder.nameView.setText(name);
        // Shown counting from 1, so position 0 displays "1".
        holder.indexView.setText("" + (position + 1));
        try {
            // If loading fails, the error is only logged and setTypeface is not called, so a
            // reused holder keeps whatever typeface it last had.
            holder.nameView.setTypeface(FontUtils.getTypeface(context,
                    ((FontItem) this.fonts.get(position)).getFolder() + "/"
                            + ((FontItem) this.fonts.get(position)).getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.itemView.setOnClickListener((v) -> {
            onItemClick(holder, position, v);
        });
    }

    @Override
    public FontAdapter.FontViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                         int position) {
        // Inflated with the parent's context; the row layout must contain text_font and
        // text_index.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_font,
                viewGroup, false);
        return new FontAdapter.FontViewHolder(view);
    }

    public void setOnFontSelectListener(OnFontSelectListener fontSelectListener) {
        this.fontListener = fontSelectListener;
    }

    public interface OnFontSelectListener {
        void onFontSelected(String path);
    }

    private static class FontViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        AppCompatTextView nameView, indexView;

        FontViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = view.findViewById(R.id.text_font);
            indexView = view.findViewById(R.id.text_index);
        }

    }

}
