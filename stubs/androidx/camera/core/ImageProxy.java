// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    int getWidth();
    int getHeight();
    PlaneProxy[] getPlanes();
    @Override void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();
        int getRowStride();
        int getPixelStride();
    }
}
