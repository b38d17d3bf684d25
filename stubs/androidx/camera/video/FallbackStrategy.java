// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

public final class FallbackStrategy {
    private FallbackStrategy() {}

    public static FallbackStrategy lowerQualityOrHigherThan(Quality quality) {return new FallbackStrategy();}
}
