/*
 * Builds the sub-menu of edit options for one tool type. The constructor picks a fixed list of
 * ToolItem entries (option, icon, label) from the ToolType it is given. Each cell is inflated from
 * item_edit_menu, and the holder styles its label with a typeface the adapter loads once. A tap
 * reports the entry's EditOption and position. updateBlurOption lets the caller swap the blur
 * entry's icon to match the current blur level and refresh just that row.
 */
package editor.adapter;

import model.ToolItem;
import app.background.AppUtils;
import app.background.AppUtils.EditOption;
import app.background.AppUtils.ToolType;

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

public class OptionAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Loaded from assets once per adapter and applied to every holder's label in its constructor.
     */
    private final Typeface typeface;
    private final FrameLayout.LayoutParams layoutParams;
    private final ArrayList<ToolItem> items;
    private final ToolType optionType;
    private OnOptionSelectListener optionListener = null;

    public OptionAdapter(Context context, ToolType optionType) {
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Roman.otf");
        // Each cell is 90 dp wide (passed through AppUtils.dpToPx) and fills the parent's height;
        // the same instance is reused for every cell.
        layoutParams = new FrameLayout.LayoutParams(AppUtils.dpToPx(context, 90), FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        this.optionType = optionType;
        items = new ArrayList<>();
        // Each listed case returns as soon as its entries are added: TEXT gives 5 entries, BORDER
        // 3, BACKGROUND 4, STROKE 3 and STICKER 3. Any other type leaves the list empty, so
        // getItemCount returns 0.
        switch (optionType) {
            case TEXT:
                items.add(new ToolItem(EditOption.T_ADD, R.drawable.ic_edit_add, "Add Text"));
                items.add(new ToolItem(EditOption.T_FONT, R.drawable.ic_edit_font, "Font"));
                items.add(new ToolItem(EditOption.T_ALIGNMENT, R.drawable.ic_edit_alignment, "Alignment"));
                items.add(new ToolItem(EditOption.T_COLOR, R.drawable.ic_edit_color, "Color"));
                items.add(new ToolItem(EditOption.T_OPACITY, R.drawable.ic_edit_opacity, "Opacity"));
                return;
            case BORDER:
                items.add(new ToolItem(EditOption.B_ADD, R.drawable.ic_edit_b_add, "Add"));
                items.add(new ToolItem(EditOption.B_COLOR, R.drawable.ic_edit_color, "Color"));
                items.add(new ToolItem(EditOption.B_OPACITY, R.drawable.ic_edit_opacity, "Opacity"));
                return;
            // BG_BLUR must stay at index 0, because updateBlurOption replaces index 0.
            case BACKGROUND:
                items.add(new ToolItem(EditOption.BG_BLUR, R.drawable.ic_edit_blur, "Blur"));
                items.add(new ToolItem(EditOption.BG_PATTERN, R.drawable.ic_edit_pattern, "Pattern"));
                items.add(new ToolItem(EditOption.BG_COLOR, R.drawable.ic_edit_color, "Color"));
                items.add(new ToolItem(EditOption.BG_GRADIENT, R.drawable.ic_edit_gradient, "Gradient"));
                return;
            case STROKE:
                items.add(new ToolItem(EditOption.TS_WIDTH, R.drawable.ic_edit_opacity, "Width"));
                items.add(new ToolItem(EditOption.TS_COLOR, R.drawable.ic_edit_color, "Color"));
                items.add(new ToolItem(EditOption.TS_OPACITY, R.drawable.ic_edit_opacity, "Opacity"));
                return;
            case STICKER:
                items.add(new ToolItem(EditOption.ST_ADD, R.drawable.ic_edit_st_add, "Add Sticker"));
                items.add(new ToolItem(EditOption.ST_COLOR, R.drawable.ic_edit_color, "Color"));
                items.add(new ToolItem(EditOption.ST_OPACITY, R.drawable.ic_edit_opacity, "Opacity"));
                return;
            default:
        }
    }

    private void onItemClick(OptionViewHolder holder, int position, View view) {
        // -1 means the holder has lost its row; otherwise the option at the bind-time position is
        // reported.
        if (holder.getAdapterPosition() != -1 && optionListener != null) {
            optionListener.onOptionSelected(items.get(position).getOption(), position);
        }
    }

    public void setOnOptionSelectListener(OnOptionSelectListener optionSelectListener) {
        this.optionListener = optionSelectListener;
    }

    /**
     * Only a BACKGROUND adapter is changed. Levels 0, 30, 60 and 90 each pick their own icon. Any
     * other level, such as 45, leaves the entry as it was, but row 0 is still refreshed.
     */
    public void updateBlurOption(int blurLevel) {
        if (optionType == ToolType.BACKGROUND) {
            switch (blurLevel) {
                case 0:
                    items.set(0, new ToolItem(EditOption.BG_BLUR, R.drawable.ic_edit_blur, "Blur"));
                    break;
                case 30:
                    items.set(0, new ToolItem(EditOption.BG_BLUR, R.drawable.ic_edit_blur30, "Blur"));
                    break;
                case 60:
                    items.set(0, new ToolItem(EditOption.BG_BLUR, R.drawable.ic_edit_blur60, "Blur"));
                    break;
                case 90:
                    items.set(0, new ToolItem(EditOption.BG_BLUR, R.drawable.ic_edit_blur90, "Blur"));
                    break;
            }
            // Tells RecyclerView that row 0 changed, so it rebinds with the new icon.
            notifyItemChanged(0);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((OptionViewHolder) viewHolder, position);
    }

    /**
     * Layout params and the click listener are set on every bind because holders are reused. The
     * colorTextSub color set here replaces the concrete color the holder set, so every bound label
     * ends up colorTextSub.
     */
    public void bindItem(OptionViewHolder holder, int position) {
        OptionViewHolder.getItemView(holder).setLayoutParams(layoutParams);
        OptionViewHolder.getIcon(holder).setImageResource(items.get(position).getIcon());
        OptionViewHolder.getLabel(holder).setText(items.get(position).getTitle());
        OptionViewHolder.getLabel(holder).setTextColor(ContextCompat.getColor(context, R.color.colorTextSub));
        OptionViewHolder.getItemView(holder).setOnClickListener((v) -> {
            onItemClick(holder, position, v);
        });
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_edit_menu, viewGroup, false);
        return new OptionViewHolder(itemView);
    }

    public interface OnOptionSelectListener {
        void onOptionSelected(EditOption option, int position);
    }

    /**
     * A non-static inner class, so its constructor can read the adapter's typeface.
     */
    class OptionViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatImageView icon;
        private final AppCompatTextView label;
        private final View itemView;

        /**
         * Label font, 10 sp size and initial color are applied once per inflated view, not on
         * every bind.
         */
        OptionViewHolder(View itemView) {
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
        static AppCompatImageView getIcon(OptionViewHolder holder) {
            return holder.icon;
        }

        static View getItemView(OptionViewHolder holder) {
            return holder.itemView;
        }

        static AppCompatTextView getLabel(OptionViewHolder holder) {
            return holder.label;
        }
    }
}
