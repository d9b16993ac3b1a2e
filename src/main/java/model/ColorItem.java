package model;

/** One swatch of a colour strip. */
public class ColorItem {
    private final String colorCode;

    /**
     * The code is stored as given; nothing here parses or checks it.
     */
    public ColorItem(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getColorCode() {
        return colorCode;
    }
}
