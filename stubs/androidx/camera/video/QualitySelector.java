// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

public final class QualitySelector {
    private QualitySelector() {}

    public static QualitySelector from(Quality quality, FallbackStrategy fallbackStrategy) {return new QualitySelector();}
}
