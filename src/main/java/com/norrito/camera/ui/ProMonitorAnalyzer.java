package com.norrito.camera.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pro monitoring on luminance frames, on its own thread: a 256-bin histogram, the cells of a
 * grid that are over-exposed (zebra) and the cells holding strong edges (focus peaking). Frames
 * that arrive while one is being analysed are dropped.
 */
public final class ProMonitorAnalyzer {

    public interface Listener { void onResult(Result result); }

    /** One frame's analysis; a part that was off is null. Cells are row-major, in frame orientation. */
    public static final class Result {
        public final int frameWidth, frameHeight, columns, rows;
        public final int[] histogram;
        public final boolean[] zebra;
        public final boolean[] peaking;

        Result(int frameWidth, int frameHeight, int columns, int rows, int[] histogram,
                boolean[] zebra, boolean[] peaking) {
            this.frameWidth = frameWidth; this.frameHeight = frameHeight;
            this.columns = columns; this.rows = rows;
            this.histogram = histogram; this.zebra = zebra; this.peaking = peaking;
        }
    }

    static final int COLUMNS = 32;
    // About 96 %: a cell shows zebra when a quarter of its pixels reach this level.
    static final int ZEBRA_LEVEL = 245;
    // Sum of the horizontal and vertical central differences; a cell peaks when 1/16 of its
    // pixels exceed it.
    static final int EDGE_THRESHOLD = 96;

    private final Listener listener;
    /**
     * One thread means at most one analysis runs at a time. busy then drops frames instead of
     * queueing them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ProMonitor"));
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean histogram, zebra, peaking;

    public ProMonitorAnalyzer(Listener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean histogram, boolean zebra, boolean peaking) {
        this.histogram = histogram;
        this.zebra = zebra;
        this.peaking = peaking;
    }

    public void submit(byte[] y, int width, int height) {
        // y is read later on the analysis thread, so the caller must not overwrite the buffer
        // before the result arrives.
        if (!(histogram || zebra || peaking) || executor.isShutdown() || !busy.compareAndSet(false, true)) return;
        executor.execute(() -> {
            try {
                // The flags are read when the task runs, so a change made after submit already
                // applies to this frame.
                Result result = analyze(y, width, height, histogram, zebra, peaking);
                // The listener is called on the ProMonitor thread, not the UI thread.
                if (result != null) listener.onResult(result);
            } finally {
                // The slot is released even if analyze or the listener throws.
                busy.set(false);
            }
        });
    }

    public void close() {
        // Later calls to submit see isShutdown and return without queueing.
        executor.shutdownNow();
    }

    static Result analyze(byte[] y, int w, int h, boolean wantHistogram, boolean wantZebra, boolean wantPeaking) {
        // A missing or short frame gives null, and the listener is not called.
        if (y == null || w <= 0 || h <= 0 || y.length < w * h) return null;
        int cols = Math.min(COLUMNS, w);
        // Rows keep cells near square. 640x480 gives 32 columns and round(32 * 480 / 640) = 24
        // rows.
        int rows = Math.max(1, Math.min(h, Math.round(cols * h / (float) w)));
        int[] cellOfX = new int[w];
        // This maps x into 0..cols-1. At width 640 each column spans 20 pixels.
        for (int x = 0; x < w; x++) cellOfX[x] = x * cols / w;
        int[] pixels = new int[cols * rows];
        int[] clipped = new int[cols * rows];
        int[] edges = new int[cols * rows];
        int[] hist = wantHistogram ? new int[256] : null;
        for (int row = 0; row < h; row++) {
            // Integer division comes first, then the result is scaled to a row-major index. Row
            // 479 of 480 in 24 rows gives cell row 23, starting at index 736.
            int cellRow = row * rows / h * cols;
            int base = row * w;
            for (int x = 0; x < w; x++) {
                int v = y[base + x] & 0xFF;
                int cell = cellRow + cellOfX[x];
                pixels[cell]++;
                if (hist != null) hist[v]++;
                if (v >= ZEBRA_LEVEL) clipped[cell]++;
                // The frame's border pixels lack a neighbour, so they count toward pixels but
                // never toward edges.
                if (wantPeaking && x > 0 && x < w - 1 && row > 0 && row < h - 1) {
                    int gx = Math.abs((y[base + x + 1] & 0xFF) - (y[base + x - 1] & 0xFF));
                    int gy = Math.abs((y[base + w + x] & 0xFF) - (y[base - w + x] & 0xFF));
                    // gx = 60 with gy = 40 sums to 100 > 96, so the pixel counts as an edge.
                    if (gx + gy > EDGE_THRESHOLD) edges[cell]++;
                }
            }
        }
        boolean[] zebraCells = wantZebra ? new boolean[cols * rows] : null;
        boolean[] peakingCells = wantPeaking ? new boolean[cols * rows] : null;
        for (int i = 0; i < pixels.length; i++) {
            // This is clipped/pixels >= 1/4 in integers. Every cell holds at least one pixel,
            // since cols <= w and rows <= h.
            if (zebraCells != null) zebraCells[i] = clipped[i] * 4 >= pixels[i];
            // A 400-pixel cell peaks from 25 edge pixels.
            if (peakingCells != null) peakingCells[i] = edges[i] * 16 >= pixels[i];
        }
        return new Result(w, h, cols, rows, hist, zebraCells, peakingCells);
    }
}
