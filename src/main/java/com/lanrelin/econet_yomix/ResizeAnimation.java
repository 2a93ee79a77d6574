/*
 * Animates a view's height from startHeight to targetHeight by rewriting its layout height on each
 * frame and requesting a new layout.
 */
package com.lanrelin.econet_yomix;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation
{

    final int targetHeight;
    View view;
    int startHeight;
    public ResizeAnimation(View view, int targetHeight, int startHeight)
    {
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Linear step cast to int: start 100, target 300 at time 0.5 gives 200.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);

        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Returning true tells the framework the view's bounds change.
     */
    @Override
    public boolean willChangeBounds()
    {
        return true;
    }
}
