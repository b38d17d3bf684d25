package com.norrito.camera.scanner;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Decodes scanner frames on its own thread, one at a time: frames that arrive while one is being
 * decoded are dropped. A found code is posted to the main handler.
 */
public final class BarcodeAnalysisPipeline {
    private final Handler main;
    private final HandlerThread thread = new HandlerThread("BarcodeAnalysis");
    private final Handler worker;
    private final OfflineBarcodeScanner scanner = new OfflineBarcodeScanner();
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean allFormats;

    public BarcodeAnalysisPipeline(Handler main) {
        this.main = main;
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    public void setAllFormats(boolean enabled) {allFormats = enabled;}

    public void submit(byte[] y, int width, int height, Consumer<OfflineBarcodeScanner.ScanResult> callback) {
        if (!busy.compareAndSet(false, true)) return;
        boolean queued = worker.post(() -> {
            try {
                OfflineBarcodeScanner.ScanResult r = scanner.decode(y, width, height, allFormats);
                if (r != null) main.post(() -> callback.accept(r));
            } finally {
                busy.set(false);
            }
        });
        // After close() the looper refuses work; the flag must not stay set.
        if (!queued) busy.set(false);
    }

    public void close() {thread.quitSafely();}
}
