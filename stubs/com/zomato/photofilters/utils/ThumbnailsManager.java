// Stand-in for the photofilters library (not served here): queues thumbnails and makes each one's filtered preview.
package com.zomato.photofilters.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class ThumbnailsManager {
    private static final List<ThumbnailItem> filterThumbs = new ArrayList<>();

    public static void addThumb(ThumbnailItem thumbnailItem) {
        filterThumbs.add(thumbnailItem);
    }

    public static void clearThumbs() {
        filterThumbs.clear();
    }

    /** Scales each queued image to thumbnail width (a new bitmap) and applies its filter. */
    public static List<ThumbnailItem> processThumbs(Context context) {
        int width = (int) (100 * context.getResources().getDisplayMetrics().density);
        List<ThumbnailItem> processed = new ArrayList<>();
        for (ThumbnailItem thumb : filterThumbs) {
            int height = Math.max(1, width * thumb.image.getHeight() / thumb.image.getWidth());
            Bitmap scaled = Bitmap.createScaledBitmap(thumb.image, width, height, true);
            thumb.image = thumb.filter.processFilter(scaled.copy(Bitmap.Config.ARGB_8888, true));
            processed.add(thumb);
        }
        return processed;
    }
}
