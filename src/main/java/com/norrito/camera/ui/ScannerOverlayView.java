/*
 * Draws a scan target: a centred square whose side is 65% of the view's shorter side. The area
 * around the square is darkened by four rectangles, and L-shaped marks are drawn on its corners.
 * Nothing is drawn while the scanner is disabled.
 */
package com.norrito.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Scan frame: dims the preview around a centred square and marks its corners while enabled. */
public class ScannerOverlayView extends View {

    private final Paint dim = new Paint();
    private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private boolean scannerEnabled;

    public ScannerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dim.setColor(0x80000000);
        corner.setColor(Color.WHITE);
        corner.setStyle(Paint.Style.STROKE);
        corner.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        corner.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setScannerEnabled(boolean enabled) {
        scannerEnabled = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!scannerEnabled) return;
        float w = getWidth(), h = getHeight();
        float side = Math.min(w, h) * 0.65f;
        frame.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
        // The top and bottom bands span the full width, and the side bands cover only the square's
        // height, so no area is dimmed twice.
        canvas.drawRect(0, 0, w, frame.top, dim);
        canvas.drawRect(0, frame.bottom, w, h, dim);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, dim);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, dim);
        // Each corner arm is a sixth of the side; on a 1000x2000 view the side is 650 and each arm
        // about 108.
        float len = side / 6f;
        float[] xs = {frame.left, frame.right};
        float[] ys = {frame.top, frame.bottom};
        for (float x : xs) {
            for (float y : ys) {
                // Arms point into the square: right and down from the left and top edges, left and
                // up from the right and bottom ones.
                float dx = x == frame.left ? len : -len;
                float dy = y == frame.top ? len : -len;
                canvas.drawLine(x, y, x + dx, y, corner);
                canvas.drawLine(x, y, x, y + dy, corner);
            }
        }
    }
}
