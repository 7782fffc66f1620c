/*
 * Frame layout that keeps a fixed aspect ratio. It measures normally, keeps one side, derives the
 * other from the ratio, and then measures again with both sizes exact. By default it is vertical
 * with a ratio of 9/16, so height follows width.
 */
package com.galbevo.iot.ux.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FixRatioFrameLayout extends FrameLayout {
    private float mRatio = 9f / 16f;
    private boolean isVertical = true;

    public FixRatioFrameLayout(Context context) {
        super(context);
    }

    public FixRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FixRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Changes which side is kept and the ratio, then requests a new layout so onMeasure applies
     * the change.
     */
    public void setRatio(boolean isVertical, float ratio) {
        this.isVertical = isVertical;
        this.mRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass only finds the size the parent allows; the second pass below fixes both
        // sides so children are measured against the final size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (isVertical) {
            // Height follows width; e.g. width 1080 with ratio 9/16 gives 607.5, truncated to 607.
            height = (int) (width * mRatio);
        } else {
            // Width follows height instead; e.g. height 540 with ratio 9/16 gives 960.
            width = (int) (height / mRatio);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
