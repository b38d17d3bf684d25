package com.norrito.camera.util;

public final class LongExposureMath {
    private LongExposureMath() {}

    /** The requested exposure time limited to the sensor's exposure range. */
    public static long clampExposure(long requestedNs, long min, long max) {
        return Math.max(min, Math.min(max, requestedNs));
    }
}
