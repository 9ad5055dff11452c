// Stand-in for the ImageCropView library (not served here): shows an image and crops its centre to the
// set aspect ratio (no pan or zoom gestures).
package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.naver.android.helloyako.imagecrop.model.CropInfo;

public class ImageCropView extends ImageView {
    private int aspectRatioWidth = 1, aspectRatioHeight = 1;
    private boolean doubleTapEnabled;

    public ImageCropView(Context context) {
        super(context);
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The value is only stored: this stub has no gestures, so double-tap zoom never happens,
     * unlike the library.
     */
    public void setDoubleTapEnabled(boolean doubleTapEnabled) {
        this.doubleTapEnabled = doubleTapEnabled;
    }

    public void setAspectRatio(int aspectRatioWidth, int aspectRatioHeight) {
        this.aspectRatioWidth = aspectRatioWidth;
        this.aspectRatioHeight = aspectRatioHeight;
    }

    public void setImageFilePath(String imageFilePath) {
        setImageBitmap(BitmapFactory.decodeFile(imageFilePath));
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Always the largest centred rectangle of the ratio. For example, 400x300 at 1:1 gives left
     * 50, top 0, 300x300. The library crops what the user panned and zoomed to.
     */
    private Rect cropRect(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if ((long) w * aspectRatioHeight > (long) h * aspectRatioWidth) {
            w = Math.max(1, h * aspectRatioWidth / aspectRatioHeight);
        } else {
            h = Math.max(1, w * aspectRatioHeight / aspectRatioWidth);
        }
        int left = (bitmap.getWidth() - w) / 2, top = (bitmap.getHeight() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    public Bitmap getCroppedImage() {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return null;
        }
        Rect r = cropRect(bitmap);
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    public CropInfo getCropInfo() {
        Bitmap bitmap = getBitmap();
        return new CropInfo(bitmap == null ? new Rect() : cropRect(bitmap));
    }
}
