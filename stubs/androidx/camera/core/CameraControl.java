// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> setZoomRatio(float ratio);
    ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action);
}
