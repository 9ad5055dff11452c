/*
 * Scales its measured height by an expansion fraction from 0 to 1. setExpanded either jumps
 * straight to the target or runs a 300 ms animator from the current fraction. Each step stores the
 * fraction and requests a new layout.
 */
package com.rensatec.milki.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container that starts collapsed (zero height) and grows to its content's height when expanded.
 */
public class ExpandableLayout extends FrameLayout {
    private boolean expanded;
    /**
     * Starts at 0, so the view measures zero height until it is expanded.
     */
    private float expansion;
    private ValueAnimator animator;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        setExpanded(true, true);
    }

    public void collapse() {
        collapse(true);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    private void setExpanded(boolean expand, boolean animate) {
        expanded = expand;
        // Cancelling first stops an older animation from writing values that fight the new one.
        if (animator != null) animator.cancel();
        float target = expand ? 1f : 0f;
        if (!animate) {
            setExpansion(target);
            return;
        }
        // Starts from the current fraction, so a reversal halfway through still takes 300 ms but
        // covers only half the distance.
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(300);
        animator.addUpdateListener(a -> setExpansion((float) a.getAnimatedValue()));
        animator.start();
    }

    private void setExpansion(float value) {
        expansion = value;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured at full size and only the reported height is scaled. For example,
        // 200 px of content at 0.5 reports 100 px.
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
    }
}
