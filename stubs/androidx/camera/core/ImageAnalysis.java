// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {}

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Once bound, the analyzer gets one plain mid-grey 640x480 luminance frame. */
    @Override public void bindToCamera(Camera camera) {
        super.bindToCamera(camera);
        if (analyzer == null) return;
        Analyzer a = analyzer;
        // Only this one grey frame is delivered, with a single luminance plane. CameraX instead
        // streams frames for as long as the use case is bound, by default as YUV_420_888 with
        // three planes.
        executor.execute(() -> a.analyze(new GreyFrame()));
    }

    private static final class GreyFrame implements ImageProxy, ImageProxy.PlaneProxy {
        private final byte[] luma = new byte[640 * 480];

        GreyFrame() {Arrays.fill(luma, (byte) 128);}

        @Override public int getWidth() {return 640;}
        @Override public int getHeight() {return 480;}
        @Override public PlaneProxy[] getPlanes() {return new PlaneProxy[] {this};}
        @Override public void close() {}
        @Override public ByteBuffer getBuffer() {return ByteBuffer.wrap(luma);}
        @Override public int getRowStride() {return 640;}
        @Override public int getPixelStride() {return 1;}
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {return this;}
        public ImageAnalysis build() {return new ImageAnalysis();}
    }
}
