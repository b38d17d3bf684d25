package com.norrito.camera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.Surface;

import org.junit.Test;

public class CameraRulesTest {
    @Test public void jpegOrientationForBackAndFrontAtEveryRotation() {
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        int[] degrees = {0, 90, 180, 270}, back = {90, 0, 270, 180}, front = {270, 0, 90, 180};
        for (int i = 0; i < 4; i++) {
            assertEquals(degrees[i], OrientationUtil.displayRotationDegrees(rotations[i]));
            assertEquals(back[i], OrientationUtil.jpegOrientation(rotations[i], 90, false));
            assertEquals(front[i], OrientationUtil.jpegOrientation(rotations[i], 270, true));
        }
    }

    @Test public void tapMapsToSensorThroughCropRotationAndMirror() {
        // Centre of a portrait view over a 90-degree back sensor.
        assertMaps(0.5f, 0.5f, 540, 720, 1080, 1440, 0, 90, false);
        // Portrait, sensor turned 90: the view's top-left is the sensor's bottom-left.
        assertMaps(0f, 1f, 0, 0, 1080, 1440, 0, 90, false);
        assertMaps(0f, 0f, 1080, 0, 1080, 1440, 0, 90, false);
        // Display turned 90 as well: no net rotation.
        assertMaps(0f, 0f, 0, 0, 1440, 1080, 90, 90, false);
        // Front camera: the preview is a mirror image.
        assertMaps(1f, 0.5f, 0, 540, 1440, 1080, 0, 0, true);
        assertMaps(0f, 0.5f, 0, 540, 1440, 1080, 0, 0, false);
        // A square view crops the 4:3 buffer's sides: the view edges are 1/8 in from the sensor's.
        assertMaps(0.125f, 0f, 0, 0, 1080, 1080, 0, 0, false);
        assertMaps(0.875f, 1f, 1080, 1080, 1080, 1080, 0, 0, false);
    }

    private static void assertMaps(float sx, float sy, float x, float y, int vw, int vh,
                                   int display, int sensor, boolean front) {
        assertArrayEquals(new float[]{sx, sy},
                PreviewCoordinateMapper.map(x, y, vw, vh, 1920, 1440, display, sensor, front), 1e-4f);
    }

    @Test public void audioZoomEndPoints() {
        assertEquals(0f, AudioZoomMath.fieldDimension(1f, 0.5f, 8f), 1e-4f);
        assertEquals(1f, AudioZoomMath.fieldDimension(8f, 0.5f, 8f), 1e-4f);
        assertEquals(-1f, AudioZoomMath.fieldDimension(0.5f, 0.5f, 8f), 1e-4f);
        assertEquals(0.5f, AudioZoomMath.fieldDimension((float) Math.sqrt(8), 0.5f, 8f), 1e-4f);
        assertEquals(1f, AudioZoomMath.fieldDimension(16f, 0.5f, 8f), 1e-4f);
        assertEquals(-1f, AudioZoomMath.fieldDimension(0.25f, 0.5f, 8f), 1e-4f);
        // A lens without zoom never divides by log(1).
        assertEquals(0f, AudioZoomMath.fieldDimension(2f, 1f, 1f), 0f);
        assertEquals(0f, AudioZoomMath.fieldDimension(0.5f, 1f, 1f), 0f);
    }
}
