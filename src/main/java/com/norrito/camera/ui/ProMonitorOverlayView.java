/*
 * Paints the latest analyser result over the preview. submitResult and clear swap the volatile
 * result from any thread and post a redraw. onDraw reads the result once and maps grid cells onto
 * the view through cellPath, which fills the shared path and rect. Zebra stripes are clipped to
 * marked cells, peaking tints them, and histogram bars are scaled to the tallest bin. The enable
 * setters call invalidate, so they belong on the UI thread.
 */
package com.norrito.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest {@link ProMonitorAnalyzer.Result}: zebra stripes over clipped cells, a peaking
 * tint over cells with strong edges and a histogram box in the top-left corner, each only while
 * it is enabled.
 */
public class ProMonitorOverlayView extends View {

    private final Paint zebraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint peakingPaint = new Paint();
    private final Paint boxPaint = new Paint();
    private final Paint barPaint = new Paint();
    /**
     * Shared by zebra and peaking. cellPath rewinds it on each call, so the zebra clip is used
     * before the peaking path replaces it.
     */
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final float density;
    private boolean histogramEnabled, zebraEnabled, peakingEnabled;
    /**
     * volatile so that a result written on the analyser thread is seen by onDraw on the UI thread.
     */
    volatile ProMonitorAnalyzer.Result result;

    public ProMonitorOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        zebraPaint.setColor(0xCCFFFFFF);
        zebraPaint.setStrokeWidth(2 * density);
        peakingPaint.setColor(0x8800FF00);
        boxPaint.setColor(0x66000000);
        barPaint.setColor(0xDDFFFFFF);
    }

    public void setHistogramEnabled(boolean enabled) { histogramEnabled = enabled; invalidate(); }
    public boolean isHistogramEnabled() { return histogramEnabled; }
    public void setZebraEnabled(boolean enabled) { zebraEnabled = enabled; invalidate(); }
    public boolean isZebraEnabled() { return zebraEnabled; }
    public void setPeakingEnabled(boolean enabled) { peakingEnabled = enabled; invalidate(); }
    public boolean isPeakingEnabled() { return peakingEnabled; }
    public boolean isAnyEnabled() { return histogramEnabled || zebraEnabled || peakingEnabled; }

    public void clear() {
        result = null;
        postInvalidate();
    }

    /** Safe from any thread. */
    public void submitResult(ProMonitorAnalyzer.Result r) {
        result = r;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once into a local, so a concurrent submitResult cannot swap the result in the
        // middle of a draw.
        ProMonitorAnalyzer.Result r = result;
        if (r == null) return;
        float w = getWidth(), h = getHeight();
        if (zebraEnabled && r.zebra != null && cellPath(r, r.zebra, w, h)) {
            canvas.save();
            canvas.clipPath(path);
            float step = 10 * density;
            // Lines run from bottom-left to top-right every 10 dp. Starting at d = -h makes them
            // reach the top-left corner, so the whole view is striped before the clip limits them
            // to the cells.
            for (float d = -h; d < w; d += step) canvas.drawLine(d, h, d + h, 0, zebraPaint);
            canvas.restore();
        }
        if (peakingEnabled && r.peaking != null && cellPath(r, r.peaking, w, h)) {
            canvas.drawPath(path, peakingPaint);
        }
        if (histogramEnabled && r.histogram != null) {
            float margin = 8 * density, bw = 128 * density, bh = 64 * density;
            canvas.drawRect(margin, margin, margin + bw, margin + bh, boxPaint);
            // Starting at 1 means an all-zero histogram divides by 1, not 0.
            int max = 1;
            for (int c : r.histogram) max = Math.max(max, c);
            // With 256 bins in a 128 dp box each bin is half a dp wide, so bars are widened to at
            // least one pixel.
            float bin = bw / r.histogram.length;
            for (int i = 0; i < r.histogram.length; i++) {
                if (r.histogram[i] == 0) continue;
                float left = margin + i * bin;
                // A bar's height is its count over the tallest bin; a bin with half the maximum
                // reaches the middle of the box.
                canvas.drawRect(left, margin + bh * (1f - r.histogram[i] / (float) max),
                        left + Math.max(bin, 1f), margin + bh, barPaint);
            }
        }
    }

    /** Builds path from the marked cells; false when none is marked. */
    private boolean cellPath(ProMonitorAnalyzer.Result r, boolean[] cells, float w, float h) {
        path.rewind();
        // Sensor frames are landscape; on a portrait view they are shown turned a quarter turn
        // clockwise (the usual sensor orientation of 90 degrees).
        boolean turn = (r.frameWidth > r.frameHeight) != (w > h);
        boolean any = false;
        for (int i = 0; i < cells.length; i++) {
            if (!cells[i]) continue;
            any = true;
            float x0 = (i % r.columns) / (float) r.columns, x1 = (i % r.columns + 1) / (float) r.columns;
            float y0 = (i / r.columns) / (float) r.rows, y1 = (i / r.columns + 1) / (float) r.rows;
            // Turned clockwise, a frame column becomes a view row and frame rows count in from the
            // right. Cell (column 0, row 0) of a 32x24 grid lands top-right: x from (1 - 1/24)w to
            // w, y from 0 to h/32.
            if (turn) rect.set((1 - y1) * w, x0 * h, (1 - y0) * w, x1 * h);
            else rect.set(x0 * w, y0 * h, x1 * w, y1 * h);
            path.addRect(rect, Path.Direction.CW);
        }
        return any;
    }
}
