// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

public class Quality {
    public static final Quality SD = new Quality();
    public static final Quality HD = new Quality();
    public static final Quality FHD = new Quality();
    public static final Quality UHD = new Quality();

    private Quality() {}
}
