// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.extensions;

public final class ExtensionMode {
    public static final int BOKEH = 1;
    public static final int NIGHT = 3;

    private ExtensionMode() {}
}
