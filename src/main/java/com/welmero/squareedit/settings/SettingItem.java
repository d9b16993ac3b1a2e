package com.welmero.squareedit.settings;

/**
 * One row of the settings list: its type, title and the action it starts.
 */
public class SettingItem {

  public static final int ITEM_TYPE_ACTION = 1;

  public enum ItemAction {
    RATE, SHARE, POLICY, FEEDBACK, OPEN_SOURCE, PURCHASE, RESTORE
  }

  final int type;
  final int titleRes;
  final ItemAction action;

  SettingItem(int type, int titleRes, ItemAction action) {
    this.type = type;
    this.titleRes = titleRes;
    this.action = action;
  }
}
