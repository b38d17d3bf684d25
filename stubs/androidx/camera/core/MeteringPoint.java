// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

/** A point in the camera's frame, 0..1 on each axis. */
public class MeteringPoint {
    private final float x, y;

    MeteringPoint(float x, float y) {this.x = x; this.y = y;}

    public float getX() {return x;}
    public float getY() {return y;}
}
