package model;

/** An image path and the thumbnail shown for it. */
public class ImageItem {
    private final String imagePath;
    private final String thumbPath;

    /**
     * Argument order is image path first, then thumbnail; both are kept unchecked.
     */
    public ImageItem(String imagePath, String thumbPath) {
        this.imagePath = imagePath;
        this.thumbPath = thumbPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }
}
