// Stand-in for the ImageCropView library (not served here): the crop rectangle in image pixels.
package com.naver.android.helloyako.imagecrop.model;

import android.graphics.Rect;

public class CropInfo {
    public final Rect cropRect;

    public CropInfo(Rect cropRect) {
        this.cropRect = cropRect;
    }
}
