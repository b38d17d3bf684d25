// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

public abstract class UseCase {
    private Camera camera;

    /** Stand-in internals: the camera provider attaches and detaches the host camera. */
    public void bindToCamera(Camera camera) {this.camera = camera;}
    public void unbindFromCamera() {camera = null;}
    public Camera getCamera() {return camera;}
}
