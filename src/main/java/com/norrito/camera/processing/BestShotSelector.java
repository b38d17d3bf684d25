package com.norrito.camera.processing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/** Scores Best Shot frames: sharper is higher, clipped highlights and shadows cost. */
public final class BestShotSelector {
    private static final int TARGET_SIDE = 512;

    private BestShotSelector() {}

    /** Variance of the Laplacian of a downscaled luminance, reduced by the share of clipped pixels. */
    public static double scoreJpeg(byte[] jpeg) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= TARGET_SIDE) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        if (bitmap == null || bitmap.getWidth() < 3 || bitmap.getHeight() < 3) return Double.NEGATIVE_INFINITY;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        bitmap.recycle();
        int clipped = 0;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
            if (px[i] <= 5 || px[i] >= 250) clipped++;
        }
        double sum = 0, sumSq = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int lap = 4 * px[i] - px[i - 1] - px[i + 1] - px[i - w] - px[i + w];
                sum += lap;
                sumSq += (double) lap * lap;
            }
        }
        double n = (double) (w - 2) * (h - 2);
        double variance = sumSq / n - (sum / n) * (sum / n);
        return variance * (1.0 - (double) clipped / px.length);
    }
}
