package model;

/**
 * A sticker category, or one sticker of it: folder (category) name, number of remote stickers,
 * thumbnail path, title flag, status (not read) and extra data.
 */
public class CategoryItem {
    private final String folderName;
    private final String count;
    private final String thumbPath;
    private final String title;
    private final String extra;

    /**
     * status is taken but not kept. Every field is fixed once the item is built, and none is
     * checked for null.
     */
    public CategoryItem(String folderName, String count, String thumbPath, String title, String status, String extra) {
        this.folderName = folderName;
        this.count = count;
        this.thumbPath = thumbPath;
        this.title = title;
        this.extra = extra;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getCount() {
        return count;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getTitle() {
        return title;
    }

    public String getExtra() {
        return extra;
    }
}
