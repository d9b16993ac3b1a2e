/*
 * Builds the top row of tool tabs, each with an icon and a label, and reports which tab is tapped.
 * The constructor fills a fixed list of eight ToolItem entries. Binding and cell styling follow
 * the same steps as OptionAdapter, with 80 dp cells instead of 90 dp. The listener receives the
 * tab's EditOption together with its position, so a caller can switch to the matching option menu.
 */
package editor.adapter;

import model.ToolItem;
import app.background.AppUtils;
import app.background.AppUtils.EditOption;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import java.util.ArrayList;

public class ToolTabAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Loaded from assets once per adapter and applied to every holder's label in its constructor.
     */
    private final Typeface typeface;
    private final FrameLayout.LayoutParams layoutParams;
    private final ArrayList<ToolItem> items;
    private ToolTabAdapter.OnTabSelectListener tabListener = null;

    public ToolTabAdapter(Context context) {
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Roman.otf");
        // Each tab is 80 dp wide (passed through AppUtils.dpToPx) and fills the parent's height;
        // the same instance is shared by every tab.
        layoutParams = new FrameLayout.LayoutParams(AppUtils.dpToPx(context, 80), FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        items = new ArrayList<>();
        // Insertion order fixes the positions: Background is 0 and Sticker is 7, and the listener
        // receives these positions.
        items.add(new ToolItem(EditOption.TAB_BACKGROUND, R.drawable.ic_edit_background, "Background"));
        items.add(new ToolItem(EditOption.TAB_OVERLAYS, R.drawable.ic_edit_overlay, "Overlay"));
        items.add(new ToolItem(EditOption.TAB_FILTER, R.drawable.ic_edit_filter, "Filter"));
        items.add(new ToolItem(EditOption.TAB_BORDER, R.drawable.ic_edit_border, "Border"));
        items.add(new ToolItem(EditOption.TAB_SHAPE, R.drawable.ic_edit_shape, "Shape"));
        items.add(new ToolItem(EditOption.TAB_TEXT, R.drawable.ic_edit_text, "Text"));
        items.add(new ToolItem(EditOption.TAB_STROKE, R.drawable.ic_edit_stroke, "Stroke"));
        items.add(new ToolItem(EditOption.TAB_STICKER, R.drawable.ic_edit_sticker, "Sticker"));
    }

    private void onItemClick(TabViewHolder holder, int position, View view) {
        // A holder that has lost its row (-1) is ignored; otherwise the tab at the bind-time
        // position is reported.
        if (holder.getAdapterPosition() != -1 && tabListener != null) {
            tabListener.onTabSelected(items.get(position).getOption(), position);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener tabSelectListener) {
        this.tabListener = tabSelectListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((TabViewHolder) viewHolder, position);
    }

    /**
     * Runs on every bind because holders are reused. Setting colorTextSub here replaces the
     * concrete color from the holder's constructor, so every bound label shows colorTextSub.
     */
    public void bindItem(TabViewHolder holder, int position) {
        TabViewHolder.getItemView(holder).setLayoutParams(layoutParams);
        TabViewHolder.getIcon(holder).setImageResource(items.get(position).getIcon());
        TabViewHolder.getLabel(holder).setText(items.get(position).getTitle());
        TabViewHolder.getLabel(holder).setTextColor(ContextCompat.getColor(context, R.color.colorTextSub));
        TabViewHolder.getItemView(holder).setOnClickListener((v) -> {
            onItemClick(holder, position, v);
        });
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_edit_menu, viewGroup, false);
        return new TabViewHolder(itemView);
    }

    public interface OnTabSelectListener {
        void onTabSelected(EditOption option, int position);
    }

    /**
     * A non-static inner class, so its constructor can read the adapter's typeface.
     */
    class TabViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatImageView icon;
        private final AppCompatTextView label;
        private final View itemView;

        /**
         * The label's font, 10 sp size and initial color are set once, when the view is inflated.
         */
        private TabViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.icon = itemView.findViewById(R.id.img_option);
            this.label = itemView.findViewById(R.id.txt_option);
            label.setTypeface(typeface);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            label.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.concrete));
        }

        /**
         * These accessors are how bindItem reaches the holder's private views.
         */
        static AppCompatImageView getIcon(ToolTabAdapter.TabViewHolder holder) {
            return holder.icon;
        }

        static View getItemView(ToolTabAdapter.TabViewHolder holder) {
            return holder.itemView;
        }

        static AppCompatTextView getLabel(ToolTabAdapter.TabViewHolder holder) {
            return holder.label;
        }

    }

}
