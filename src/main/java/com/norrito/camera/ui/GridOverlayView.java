/*
 * Draws two vertical and two horizontal lines at the thirds of the view. setGridEnabled stores the
 * flag and invalidates, so onDraw either redraws the lines or draws nothing.
 */
package com.norrito.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Rule-of-thirds grid over the preview, drawn only while enabled. */
public class GridOverlayView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean gridEnabled;

    public GridOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x99FFFFFF);
        // The stroke is one density-independent pixel wide on any screen.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setGridEnabled(boolean enabled) {
        gridEnabled = enabled;
        invalidate();
    }

    public boolean isGridEnabled() {
        return gridEnabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!gridEnabled) return;
        float w = getWidth(), h = getHeight();
        for (int i = 1; i <= 2; i++) {
            // For a 900-wide view, i = 1 and 2 put the vertical lines at x = 300 and 600.
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
        }
    }
}
