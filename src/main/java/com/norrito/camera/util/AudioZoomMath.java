package com.norrito.camera.util;

public final class AudioZoomMath {
    private AudioZoomMath() {}

    /**
     * Microphone field dimension for a zoom ratio: 0 at 1x, 1 at maxZoom, -1 at minZoom (when it
     * is below 1x), on a log scale, clamped to -1..1.
     */
    public static float fieldDimension(float zoom, float minZoom, float maxZoom) {
        if (zoom >= 1f) {
            if (maxZoom <= 1f) return 0f;
            return CameraMath.clamp((float) (Math.log(zoom) / Math.log(maxZoom)), 0f, 1f);
        }
        if (minZoom >= 1f) return 0f;
        return CameraMath.clamp((float) -(Math.log(zoom) / Math.log(minZoom)), -1f, 0f);
    }
}
