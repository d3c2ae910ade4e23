/*
 * Animates a card-style flip between two views. In the first half the outgoing view narrows to
 * zero width while one vertical edge shrinks in perspective. In the second half the incoming view
 * widens back out. Each frame maps the view's corner quad onto a trapezoid and then scales it
 * horizontally around a pivot, and reverse() sets the same instance up to play the other way.
 */
package com.WELRIVIO.ui;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation
{
    private View         fromView;
    private View         toView;
    /**
     * Fraction of the width where the pivot sits during the first half; the second half uses the
     * mirrored fraction.
     */
    private float        inset      = 0.40f;
    /**
     * Height fraction the shrinking edge reaches at the midpoint, where progress is 1.
     */
    private float        scaleEnd   = 0.85f;
    private int          width;
    private int          height;
    private int          duration   = 1000;
    private boolean      secondViewShown = false;
    private boolean      reversed = false;

    public FlipAnimation(View fromView, View toView)
    {
        this.fromView = fromView;
        this.toView = toView;

        // The size is read once here, so fromView must already be measured; later size changes are
        // not picked up.
        width = fromView.getMeasuredWidth();
        height = fromView.getMeasuredHeight();

        setDuration(duration);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }
    
    public void reverse()
    {
        // Swaps the views and mirrors inset from 0.40 to 0.60, so the pivot and the shrinking edge
        // change sides. Calling it twice restores the original. The next run switches visibility
        // again.
        inset = 1f - inset;
        View tempView = toView;
        toView = fromView;
        fromView = tempView;
        reversed = !reversed;
        secondViewShown = false;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        final Matrix matrix = t.getMatrix();

        float pivotX;
        float progress;
        if (interpolatedTime >= 0.5f)
        {
            // Progress runs from 0 to 1 over the first half and back from 1 to 0 over the second,
            // so the views are narrowest at 0.5.
            progress = 2 * (1 - interpolatedTime);
            // fromView hides at 0.5 but toView only shows from 0.55, leaving a short gap with
            // neither visible. secondViewShown is reset by reverse(), so a reversed instance
            // switches visibility again.
            if (!secondViewShown)
            {
                fromView.setVisibility(View.INVISIBLE);
                if (interpolatedTime >= 0.55f)
                {
                    toView.setVisibility(View.VISIBLE);
                    secondViewShown = true;
                }
            }
            pivotX = width * (1 - inset);
        }
        else
        {
            pivotX = width * inset;
            progress = interpolatedTime * 2;
        }

        float pivotY = height / 2f;
        float scaleX = 1 - progress;

        float scale = scaleEnd;
        // Example: at interpolatedTime 0.25, progress is 0.5, scaleX is 0.5 and scale is 0.85 +
        // 0.5 * 0.15 = 0.925, so the shrinking edge spans from 7.5% to 92.5% of the height.
        scale += scaleX * (1 - scaleEnd);

        float[] src = new float[8];
        // order is top-left, top-right, bottom-right, bottom-left
        src[0] = src[6] = 0;
        src[2] = src[4] = this.width;
        src[1] = src[3] = 0;
        src[5] = src[7] = this.height;

        float[] dst = new float[8];
        // Unreversed, the left edge shrinks in the first half and the right edge in the second;
        // reversed swaps the sides.
        if ((interpolatedTime >= 0.5f && !reversed) || (interpolatedTime < 0.5f && reversed))
        {
            // Right edge shrinks
            dst[0] = dst[6] = 0;
            dst[2] = dst[4] = this.width;
            dst[1] = 0;
            dst[3] = height * (1 - scale);
            dst[5] = height * scale;
            dst[7] = this.height;
        }
        else
        {
            // Left edge shrinks
            dst[0] = dst[6] = 0;
            dst[2] = dst[4] = this.width;
            dst[1] = height * (1 - scale);
            dst[3] = 0;
            dst[5] = this.height;
            dst[7] = height * scale;
        }
        // Four point pairs give a perspective mapping, and postScale then squeezes the result
        // around the pivot, down to zero width at the midpoint.
        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
        matrix.postScale(scaleX, 1, pivotX, pivotY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }
}
