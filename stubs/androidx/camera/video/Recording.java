// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/** Records until stopped or its duration limit; then writes a plain MP4 clip (ftyp and mdat boxes). */
public final class Recording implements AutoCloseable {
    private final OutputOptions options;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private final Handler limit = new Handler(Looper.getMainLooper());
    private boolean paused, finished;

    Recording(OutputOptions options, Executor executor, Consumer<VideoRecordEvent> listener) {
        this.options = options;
        this.executor = executor;
        this.listener = listener;
        emit(new VideoRecordEvent.Start());
        if (options.durationLimitMillis > 0) {
            limit.postDelayed(() -> finish(VideoRecordEvent.ERROR_DURATION_LIMIT_REACHED), options.durationLimitMillis);
        }
    }

    public void pause() {
        if (finished || paused) return;
        paused = true;
        emit(new VideoRecordEvent.Pause());
    }

    public void resume() {
        if (finished || !paused) return;
        paused = false;
        emit(new VideoRecordEvent.Resume());
    }

    public void stop() {finish(VideoRecordEvent.ERROR_NONE);}

    @Override public void close() {stop();}

    private void finish(int error) {
        if (finished) return;
        finished = true;
        limit.removeCallbacksAndMessages(null);
        // The clip holds 24 + 8 + 1024 = 1056 bytes: an ftyp box, then an mdat box with zeroed
        // payload, and no camera data. A file size limit of 100 cuts it to 100 bytes and reports a
        // size-limit error. CameraX also sends Status events during recording, which never happens
        // here.
        ByteBuffer clip = ByteBuffer.allocate(24 + 8 + 1024);
        clip.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                .put("isommp42".getBytes(StandardCharsets.US_ASCII)).putInt(8 + 1024).put("mdat".getBytes(StandardCharsets.US_ASCII));
        int length = clip.capacity();
        if (options.fileSizeLimit > 0 && options.fileSizeLimit < length) {
            length = (int) options.fileSizeLimit;
            error = VideoRecordEvent.ERROR_FILE_SIZE_LIMIT_REACHED;
        }
        Uri uri = Uri.EMPTY;
        Throwable cause = null;
        try {
            uri = options.write(clip.array(), length);
        } catch (IOException | RuntimeException e) {
            error = VideoRecordEvent.ERROR_INVALID_OUTPUT_OPTIONS;
            cause = e;
        }
        emit(new VideoRecordEvent.Finalize(new OutputResults(uri), error, cause));
    }

    private void emit(VideoRecordEvent event) {executor.execute(() -> listener.accept(event));}
}
