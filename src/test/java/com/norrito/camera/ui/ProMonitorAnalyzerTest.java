/*
 * Checks ProMonitorAnalyzer.analyze on a made luma plane, black on the left and white on the
 * right. It also supplies that frame and its size to CameraUiTest.
 */
package com.norrito.camera.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProMonitorAnalyzerTest {
    /**
     * The analyzer splits 240 × 180 into 32 × 24 cells, 7.5 pixels a side.
     */
    static final int W = 240, H = 180;

    /** Left half black, right half white. */
    static byte[] halfWhite() {
        byte[] y = new byte[W * H];
        // i % W is the column, so columns 120 to 239 are white.
        for (int i = 0; i < y.length; i++) if (i % W >= W / 2) y[i] = (byte) 255;
        return y;
    }

    @Test public void halfBlackHalfWhiteFrameGivesHistogramEndsZebraOnWhiteAndPeakingAtTheBorder() {
        ProMonitorAnalyzer.Result r = ProMonitorAnalyzer.analyze(halfWhite(), W, H, true, true, true);
        int[] hist = new int[256];
        hist[0] = W * H / 2;
        hist[255] = W * H / 2;
        assertArrayEquals(hist, r.histogram);
        assertEquals(32, r.columns);
        assertEquals(24, r.rows);
        for (int i = 0; i < r.columns * r.rows; i++) {
            int col = i % r.columns;
            assertEquals("zebra " + i, col >= 16, r.zebra[i]);
            // The edge at pixel 120 is where cell 15 ends and cell 16 begins (120 / 7.5 = 16), so
            // both cells flag.
            assertEquals("peaking " + i, col == 15 || col == 16, r.peaking[i]);
        }
        // Parts switched off are not computed; a frame shorter than w x h gives nothing.
        r = ProMonitorAnalyzer.analyze(halfWhite(), W, H, false, true, false);
        assertNull(r.histogram);
        assertNull(r.peaking);
        // 10 bytes is fewer than 240 × 180, so no result is returned.
        assertNull(ProMonitorAnalyzer.analyze(new byte[10], W, H, true, true, true));
    }
}
