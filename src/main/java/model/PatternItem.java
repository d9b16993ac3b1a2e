package model;

/** A thumbnail and the full image (pattern, border or shape) it stands for. */
public class PatternItem {
    private final String thumbPath;
    private final String imagePath;

    /**
     * Argument order is thumbnail first, the reverse of ImageItem, so swapping the two is easy to
     * miss.
     */
    public PatternItem(String thumbPath, String imagePath) {
        this.thumbPath = thumbPath;
        this.imagePath = imagePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getImagePath() {
        return imagePath;
    }
}
