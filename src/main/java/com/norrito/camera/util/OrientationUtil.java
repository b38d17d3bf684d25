package com.norrito.camera.util;

import android.view.Surface;

public final class OrientationUtil {
    private OrientationUtil() {}

    /** Surface.ROTATION_0..270 as degrees. */
    public static int displayRotationDegrees(int surfaceRotation) {
        switch (surfaceRotation) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    /** Clockwise rotation that makes the sensor image upright on the current display. */
    public static int jpegOrientation(int surfaceRotation, int sensorOrientation, boolean front) {
        return sensorToDisplay(displayRotationDegrees(surfaceRotation), sensorOrientation, front);
    }

    /** The same for a display rotation already in degrees. */
    public static int sensorToDisplay(int displayDegrees, int sensorOrientation, boolean front) {
        return front ? (sensorOrientation + displayDegrees) % 360 : (sensorOrientation - displayDegrees + 360) % 360;
    }
}
