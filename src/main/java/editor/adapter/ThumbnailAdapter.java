/*
 * Shows one preview per item for the image at sourceImagePath. The list starts empty and is filled
 * through setItems. Binding loads the item's own asset for row 0. For other rows it loads the
 * source file through ImageLoader, then a BackgroundTask builds a GPUImage filter from the row's
 * asset and renders the loaded bitmap through it. The filtered result replaces the preview only if
 * the holder still shows that row. A tap reports the row's asset path and position.
 */
package editor.adapter;

import model.ImageItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import app.background.BackgroundTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmero.squareedit.R;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * ThumbnailAdapter - Adaptador de miniaturas de imagenes
 *
 * Shows one preview per filter asset: the first item is a plain asset
 * thumbnail, every other item is the image at the given path rendered
 * with that item's filter.
 *
 */
public class ThumbnailAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final DisplayImageOptions displayOptions;
    private final FrameLayout.LayoutParams layoutParams;
    private final int size;
    private String sourceImagePath;
    /**
     * Empty until setItems is called, so the adapter shows no rows before that.
     */
    private ArrayList items = new ArrayList();
    private OnThumbnailClickListener thumbnailListener = null;

    public ThumbnailAdapter(Context context, DisplayImageOptions options, String sourceImagePath,
                            int size) {
        this.context = context;
        displayOptions = options;
        this.size = size;
        this.sourceImagePath = sourceImagePath;
        layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
    }

    /**
     * Forwards a click on an item to the listener
     *
     * @param holder - ViewHolder instance
     * @param position - Position of item
     * @param view - View instance
     */
    private void onItemClick(ThumbnailAdapter.ThumbnailViewHolder holder, int position,
                             View view) {
        if (holder.getAdapterPosition() != -1 && thumbnailListener != null) {
            thumbnailListener.onThumbnailClicked(((ImageItem) items.get(position)).getImagePath(), position);
        }
    }

    /**
     * Sets the image the previews are rendered from and refreshes the list
     *
     * @param sourceImagePath - Image file path
     */
    public void setSourceImagePath(String sourceImagePath) {
        this.sourceImagePath = sourceImagePath;
        notifyDataSetChanged();
    }

    /**
     * Sets the listener notified when an item is clicked
     *
     * @param thumbnailClickListener - Views click event listener
     */
    public void setOnThumbnailClickListener(OnThumbnailClickListener thumbnailClickListener) {
        this.thumbnailListener = thumbnailClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ThumbnailAdapter.ThumbnailViewHolder holder = (ThumbnailAdapter.ThumbnailViewHolder) viewHolder;
        holder.image.setAdjustViewBounds(true);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        holder.image.setLayoutParams(layoutParams);
        holder.image.setPadding(size / 10, size / 10, size / 10, size / 10);
        ImageLoader loader = ImageLoader.getInstance();
        if (position == 0) {
            loader.displayImage("assets://" + ((ImageItem) items.get(position)).getImagePath(), holder.image,
                    displayOptions);
        } else {
            // Every row after the first loads the same source image. ImageLoader shows it
            // unfiltered first, and the filtered bitmap replaces it once ready.
            loader.displayImage("file://" + sourceImagePath,
                    holder.image, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
                            super.onLoadingComplete(imageUri, view, bitmap);

                            // The filtering runs through BackgroundTask's doInBackground, and its
                            // result is shown through onPostExecute via showBitmap.
                            new BackgroundTask() {
                                // Stays null when the asset type is not handled or any step
                                // throws; showBitmap ignores null, so the row keeps the unfiltered
                                // image.
                                Bitmap filteredBitmap = null;

                                @Override
                                public Object doInBackground(Object[] params) {
                                    return loadBitmap((Void[]) params);
                                }

                                @Override
                                public void onPostExecute(Object result) {
                                    showBitmap((Bitmap) result);
                                }

                                public void showBitmap(Bitmap outputBitmap) {
                                    if (outputBitmap != null) {
                                        try {
                                            // The holder may have been recycled by the time the
                                            // filter finishes, so the result is shown only while
                                            // the holder still shows this row.
                                            if (holder.image != null && holder.getAdapterPosition() == position) {
                                                holder.image.setImageBitmap(outputBitmap);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Wraps the loaded bitmap in a GPUImage and picks the filter from
                                // the extension of the row's asset path. A null path skips
                                // filtering and returns null.
                                public Bitmap loadBitmap(Void... params) {
                                    try {
                                        GPUImage processor = new GPUImage(context);
                                        processor.setImage(bitmap);
                                        String assetPath = ((ImageItem) items.get(position)).getImagePath();
                                        if (assetPath != null) {
                                            // Takes everything from the last dot, so
                                            // "filters/warm.acv" gives ".acv". A path with no dot
                                            // makes lastIndexOf return -1, substring throws, and
                                            // the catch below returns null.
                                            String extension = assetPath.substring(assetPath.lastIndexOf("."));
                                            if (extension.equalsIgnoreCase(".acv")) {
                                                // A .acv asset is read as a tone-curve file.
                                                GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
                                                InputStream stream = context.getAssets().open(assetPath);
                                                filter.setFromCurveFileInputStream(stream);
                                                processor.setFilter(filter);
                                                stream.close();
                                                filter.destroy();
                                                processor.deleteImage();
                                            } else if (extension.equalsIgnoreCase(".png")) {
                                                // A .png asset is decoded into a bitmap and used as
                                                // a color lookup table.
                                                GPUImageLookupFilter filter = new GPUImageLookupFilter();
                                                InputStream stream = context.getAssets().open(assetPath);
                                                filter.setBitmap(BitmapFactory.decodeStream(stream));
                                                processor.setFilter(filter);
                                                stream.close();
                                                filter.destroy();
                                                processor.deleteImage();
                                            } else {
                                                // Other file types give no preview
                                                return filteredBitmap;
                                            }
                                            // Renders the originally loaded bitmap through the
                                            // chosen filter into the bitmap handed to showBitmap.
                                            filteredBitmap = processor.getBitmapWithFilterApplied(bitmap);
                                        }
                                    } catch (Exception e) {
                                        // A missing asset, a decode failure or a filter error is
                                        // logged, and null is returned.
                                        e.printStackTrace();
                                    }
                                    return filteredBitmap;
                                }
                            }.execute(new Void[0]);
                        }
                    });
        }

        // The click handler uses the position captured at bind time.
        holder.itemView.setOnClickListener((v) -> {
            onItemClick(holder, position, v);
        });
    }

    @Override
    public ThumbnailAdapter.ThumbnailViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                                   int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_image, viewGroup,
                false);
        return new ThumbnailAdapter.ThumbnailViewHolder(itemView);
    }

    /**
     * Replaces the list reference without notifying the view; call setSourceImagePath or
     * notifyDataSetChanged afterwards.
     */
    public void setItems(ArrayList list) {
        this.items = list;
    }

    public interface OnThumbnailClickListener {
        void onThumbnailClicked(String path, int position);
    }

    private static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        AppCompatImageView image;

        ThumbnailViewHolder(View view) {
            super(view);
            itemView = view;
            image = view.findViewById(R.id.item_image);
        }
    }

}
