// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

import android.net.Uri;

import java.io.IOException;

public abstract class OutputOptions {
    final long fileSizeLimit, durationLimitMillis;

    OutputOptions(Builder<?, ?> b) {
        fileSizeLimit = b.fileSizeLimit;
        durationLimitMillis = b.durationLimitMillis;
    }

    /** Stand-in internals: writes the finished clip and returns its Uri (Uri.EMPTY for a descriptor). */
    abstract Uri write(byte[] clip, int length) throws IOException;

    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends OutputOptions, B> {
        private long fileSizeLimit, durationLimitMillis;

        Builder() {}

        /**
         * A negative limit counts as none here; CameraX rejects it.
         */
        public B setFileSizeLimit(long bytes) {fileSizeLimit = bytes; return (B) this;}
        public B setDurationLimitMillis(long millis) {durationLimitMillis = millis; return (B) this;}
        public abstract T build();
    }
}
