package com.welmero.squareedit.settings;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the settings actions as titled rows and reports a tapped row to the listener.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

  public interface OnItemClickListener {
    void onItemAction(int itemId, SettingItem.ItemAction action);
  }

  private final List<SettingItem> items = Arrays.asList(
      new SettingItem(SettingItem.ITEM_TYPE_ACTION, R.string.setting_rate, SettingItem.ItemAction.RATE),
      new SettingItem(SettingItem.ITEM_TYPE_ACTION, R.string.setting_share, SettingItem.ItemAction.SHARE),
      new SettingItem(SettingItem.ITEM_TYPE_ACTION, R.string.setting_policy, SettingItem.ItemAction.POLICY),
      new SettingItem(SettingItem.ITEM_TYPE_ACTION, R.string.setting_feedback,
          SettingItem.ItemAction.FEEDBACK),
      new SettingItem(SettingItem.ITEM_TYPE_ACTION, R.string.setting_open_source,
          SettingItem.ItemAction.OPEN_SOURCE),
      new SettingItem(SettingItem.ITEM_TYPE_ACTION, R.string.setting_purchase,
          SettingItem.ItemAction.PURCHASE),
      new SettingItem(SettingItem.ITEM_TYPE_ACTION, R.string.setting_restore,
          SettingItem.ItemAction.RESTORE));
  private final Typeface typeface;
  private OnItemClickListener listener;

  public SettingsAdapter(Typeface typeface) {
    this.typeface = typeface;
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    SettingItem item = items.get(position);
    holder.title.setText(item.titleRes);
    holder.title.setTypeface(typeface);
    holder.itemView.setOnClickListener(view -> {
      if (listener != null) {
        listener.onItemAction(item.type, item.action);
      }
    });
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final AppCompatTextView title;

    ViewHolder(View itemView) {
      super(itemView);
      title = itemView.findViewById(R.id.setting_title);
    }
  }
}
