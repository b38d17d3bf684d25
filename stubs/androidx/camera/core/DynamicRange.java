// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

/**
 * Unlike CameraX's class, these constants carry no encoding or bit depth.
 */
public final class DynamicRange {
    public static final DynamicRange SDR = new DynamicRange();
    public static final DynamicRange HLG_10_BIT = new DynamicRange();

    private DynamicRange() {}
}
