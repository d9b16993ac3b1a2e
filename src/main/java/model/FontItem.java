package model;

/** A font file name and the folder it lies in; every listed font is an asset (the flag is not read). */
public class FontItem {
    private final String name;
    private final String folder;

    /**
     * Neither name nor folder is checked, and the asset flag is not stored.
     */
    public FontItem(String name, String folder, boolean asset) {
        this.name = name;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public String getFolder() {
        return folder;
    }
}
