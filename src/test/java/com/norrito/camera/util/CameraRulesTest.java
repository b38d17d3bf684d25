package com.norrito.camera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.Surface;

import org.junit.Test;

public class CameraRulesTest {
    @Test public void jpegOrientationForBackAndFrontAtEveryRotation() {
        // Back at sensor 90 gives (90 - rotation) mod 360; front at 270 gives (270 + rotation) mod
        // 360, e.g. rotation 180: 270 and 90.
        int[] back = {90, 0, 270, 180}, front = {270, 0, 90, 180};
        for (int r = Surface.ROTATION_0; r <= Surface.ROTATION_270; r++) {
            assertEquals(90 * r, OrientationUtil.displayRotationDegrees(r));
            assertEquals(back[r], OrientationUtil.jpegOrientation(r, 90, false));
            assertEquals(front[r], OrientationUtil.jpegOrientation(r, 270, true));
        }
    }

    @Test public void tapMapsToSensorThroughCropRotationAndMirror() {
        // Centre of a portrait view over a 90-degree back sensor.
        assertMaps(0.5f, 0.5f, 540, 720, 1080, 1440, 0, 90, false);
        // Portrait over a sensor turned 90: the view's top-left is the sensor's bottom-left.
        assertMaps(0f, 1f, 0, 0, 1080, 1440, 0, 90, false);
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
        // Zoom, then field dimension on a 0.5x..8x camera: log scale, clamped.
        float[][] cases = {{1, 0}, {8, 1}, {0.5f, -1}, {(float) Math.sqrt(8), 0.5f}, {16, 1}, {0.25f, -1}};
        // Above 1x: log z / log 8, so sqrt 8 gives 0.5; below: -log z / log 0.5; then clamped to
        // [-1, 1].
        for (float[] c : cases) assertEquals(c[1], AudioZoomMath.fieldDimension(c[0], 0.5f, 8f), 1e-4f);
        // No zoom range: no division by log(1).
        assertEquals(0f, AudioZoomMath.fieldDimension(2f, 1f, 1f), 0f);
        assertEquals(0f, AudioZoomMath.fieldDimension(0.5f, 1f, 1f), 0f);
    }
}
