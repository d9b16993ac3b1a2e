package model;

import app.background.AppUtils.EditOption;

/** One cell of a tool strip: the option it selects, its icon and its label. */
public class ToolItem {
    private final EditOption option;
    private final int icon;
    private final String title;

    /**
     * All three values are fixed at construction. The option is what picking this cell hands back
     * to the strip's user.
     */
    public ToolItem(EditOption option, int icon, String title) {
        this.option = option;
        this.icon = icon;
        this.title = title;
    }

    public EditOption getOption() {
        return option;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
