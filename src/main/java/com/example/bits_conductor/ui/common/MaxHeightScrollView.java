package com.example.bits_conductor.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * A {@link NestedScrollView} whose measured height never exceeds a caller-set
 * pixel ceiling, set via {@link #setMaxHeight(int)}. The height spec handed to
 * the platform's own measurement is clamped; every other step is untouched.
 */
public class MaxHeightScrollView extends NestedScrollView {

    /**
     * MAX_VALUE means there is no cap until setMaxHeight is called.
     */
    private int maxHeightPx = Integer.MAX_VALUE;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the pixel ceiling and re-requests layout (no-op when unchanged). */
    public void setMaxHeight(int maxHeightPx) {
        if (this.maxHeightPx == maxHeightPx) return;
        this.maxHeightPx = maxHeightPx;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY/AT_MOST are clamped to the cap; with UNSPECIFIED the cap
        // becomes the effective size. Either way the view never measures
        // taller than maxHeightPx.
        int cappedSize = mode != MeasureSpec.UNSPECIFIED ? Math.min(size, maxHeightPx) : maxHeightPx;
        // Always AT_MOST, so content shorter than the cap can still wrap. For example, EXACTLY 800
        // with a 500 cap becomes AT_MOST 500.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(cappedSize, MeasureSpec.AT_MOST));
    }
}
