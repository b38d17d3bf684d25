// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

public interface CameraProvider {
}
