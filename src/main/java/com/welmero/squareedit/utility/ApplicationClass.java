package com.welmero.squareedit.utility;

import android.app.Application;
import android.graphics.Bitmap;

import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import model.CategoryItem;

/**
 * Starts the image loader and the downloader, and holds what the editor screens share: the
 * stickers of the open category and the image display options.
 */
public class ApplicationClass extends Application {
    private final List<CategoryItem> downloadedItems = new ArrayList<>();
    private DisplayImageOptions options;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FileDownloader.setup(this);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    public List<CategoryItem> getDownloadedItems() {
        return downloadedItems;
    }

    public void addItem(CategoryItem item) {
        downloadedItems.add(item);
    }

    public DisplayImageOptions getOptions() {
        return options;
    }
}
