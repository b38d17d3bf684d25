// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

import android.util.Range;

import androidx.camera.core.DynamicRange;
import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
    private final T output;

    private VideoCapture(T output) {this.output = output;}

    public T getOutput() {return output;}

    /** The stand-in's clip is not rotated. */
    public void setTargetRotation(int rotation) {}

    public static final class Builder<T> {
        private final T output;

        public Builder(T output) {this.output = output;}

        /**
         * Ignored here; CameraX applies them to the recorded stream.
         */
        public Builder<T> setDynamicRange(DynamicRange dynamicRange) {return this;}
        public Builder<T> setVideoStabilizationEnabled(boolean enabled) {return this;}
        public Builder<T> setTargetFrameRate(Range<Integer> frameRate) {return this;}
        public Builder<T> setTargetRotation(int rotation) {return this;}
        public VideoCapture<T> build() {return new VideoCapture<>(output);}
    }
}
