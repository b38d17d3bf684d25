package com.norrito.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Preview stage that measures itself to the largest box of the set aspect ratio inside the space
 * it is given, the ratio's long side along the space's long side (4:3 is 3:4 on a portrait screen).
 */
public class CameraPreviewFrame extends FrameLayout {

    private int ratioLong;
    private int ratioShort;

    public CameraPreviewFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        ratioLong = Math.max(width, height);
        ratioShort = Math.min(width, height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Before setAspectRatio, ratioShort is 0. An unspecified spec can report size 0. Both fall
        // back to default measuring.
        if (ratioShort <= 0 || availableWidth == 0 || availableHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // A square space counts as portrait.
        boolean portrait = availableHeight >= availableWidth;
        int ratioW = portrait ? ratioShort : ratioLong;
        int ratioH = portrait ? ratioLong : ratioShort;
        int width = availableWidth;
        // The long cast keeps width * ratio from overflowing int. A 1080-wide portrait space at
        // 4:3 gives 1080 * 4 / 3 = 1440.
        int height = (int) ((long) width * ratioH / ratioW);
        // When the box is too tall, fit the height instead. 1080x1200 at 3:4 gives 900x1200.
        if (height > availableHeight) {
            height = availableHeight;
            width = (int) ((long) height * ratioW / ratioH);
        }
        // EXACTLY makes the children lay out in the boxed size rather than the full space.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
