/*
 * Sizes a SurfaceView so its width is three quarters of its height, using the largest such size
 * that fits the space given. resolveSize then applies the parent's measure-spec mode to each side.
 */
package com.seltaren.universal.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraPreviewView extends SurfaceView {

    private final static double ASPECT_RATIO = 0.75;

    public CameraPreviewView(Context context) {
        super(context);
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /* here we force the aspect ratio by using 
         * the largest possible size within the layout */

        int heightGiven = MeasureSpec.getSize(heightMeasureSpec);
        int widthGiven = MeasureSpec.getSize(widthMeasureSpec);

        int width = (int) (heightGiven * ASPECT_RATIO);
        int height = heightGiven;

        // Example: given 600 wide by 1000 high, the width from the height is 750, which is too
        // wide, so the width becomes 600 and the height 800.
        if (widthGiven <= width) {
            width = widthGiven;
            height = (int) (width / ASPECT_RATIO);
        }

        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
