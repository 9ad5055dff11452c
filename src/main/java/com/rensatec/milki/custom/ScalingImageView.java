/*
 * Switches to matrix scaling when a pinch begins, copying the current image matrix so the picture
 * does not jump. It then scales that matrix about the pinch focus and translates it on drags while
 * the zoom is above 1x. Setting a new drawable restores the scale type read at construction and
 * resets the zoom to 1.
 */
package com.rensatec.milki.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image that zooms with a pinch (1x to 5x) and pans while zoomed. A new image resets the zoom.
 */
public class ScalingImageView extends AppCompatImageView {
    private final Matrix matrix = new Matrix();
    /**
     * Total zoom relative to the fitted image, kept between 1 and 5.
     */
    private float scale = 1f;
    /**
     * Scale type from the layout, restored whenever a new drawable is set.
     */
    private ScaleType baseType;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector panDetector;

    public ScalingImageView(Context context) {
        this(context, null);
    }

    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    // Starts from the fitted matrix actually shown, not from identity.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped before applying. For example, scale 4 with factor 1.5 is capped at 5, so
                // the matrix is scaled by 5 / 4 = 1.25, not 1.5.
                float next = Math.max(1f, Math.min(scale * detector.getScaleFactor(), 5f));
                matrix.postScale(next / scale, next / scale, detector.getFocusX(), detector.getFocusY());
                scale = next;
                setImageMatrix(matrix);
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At 1x the drag is not consumed, so the image does not pan.
                if (scale <= 1f) return false;
                // onScroll distances are the previous position minus the current one, so negating
                // them moves the image with the finger.
                matrix.postTranslate(-dx, -dy);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor can call this before baseType is assigned, hence the null check.
        // The matrix is reset on the next pinch, when onScaleBegin copies the fitted matrix again.
        if (baseType != null && getScaleType() != baseType) {
            scale = 1f;
            setScaleType(baseType);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches both detectors. Only the scale detector's result is returned.
        super.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        return scaleDetector.onTouchEvent(event);
    }
}
