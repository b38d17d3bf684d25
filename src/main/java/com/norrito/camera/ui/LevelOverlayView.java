package com.norrito.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizon level: a line through the centre turned by the roll so that it follows the real horizon,
 * between two fixed marks; the line turns green when the phone is level (portrait or landscape).
 */
public class LevelOverlayView extends View {

    private static final float LEVEL_TOLERANCE_DEGREES = 1f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean levelEnabled;
    /**
     * rollDegrees is written through setRollDegrees, which invalidates and so must run on the UI
     * thread.
     */
    float rollDegrees;

    public LevelOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setLevelEnabled(boolean enabled) {
        levelEnabled = enabled;
        invalidate();
    }

    public boolean isLevelEnabled() {
        return levelEnabled;
    }

    public void setRollDegrees(float degrees) {
        rollDegrees = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!levelEnabled) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Half the line is 60 % of half the smaller side. A 1080-wide view gives half = 324 and
        // mark = 81.
        float half = Math.min(cx, cy) * 0.6f;
        float mark = half * 0.25f;
        paint.setColor(0xCCFFFFFF);
        canvas.drawLine(cx - half - mark, cy, cx - half, cy, paint);
        canvas.drawLine(cx + half, cy, cx + half + mark, cy, paint);
        // Off by this much from the nearest quarter turn; a phone held in landscape is level too.
        float off = Math.abs(rollDegrees - 90f * Math.round(rollDegrees / 90f));
        // A roll of 89.4 rounds to one quarter turn, off = 0.6, so the line turns green.
        paint.setColor(off <= LEVEL_TOLERANCE_DEGREES ? 0xFF4CAF50 : 0xCCFFFFFF);
        // Only the horizon line is rotated. The marks drawn above stay fixed.
        canvas.save();
        // Turning the phone clockwise gives a negative roll; the horizon then turns the other way
        // on screen, which is canvas.rotate(roll).
        canvas.rotate(rollDegrees, cx, cy);
        canvas.drawLine(cx - half, cy, cx + half, cy, paint);
        canvas.restore();
    }
}
