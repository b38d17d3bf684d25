// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

import androidx.camera.core.DynamicRange;

import java.util.Set;

public interface VideoCapabilities {
    Set<DynamicRange> getSupportedDynamicRanges();
    boolean isStabilizationSupported();
}
