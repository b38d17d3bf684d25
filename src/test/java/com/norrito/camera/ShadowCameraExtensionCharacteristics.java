package com.norrito.camera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The host's camera extension service. The framework binds to a vendor service and waits for it
 * on the (frozen) host clock; this answers with the extensions a test gives, none by default,
 * each with one preview and JPEG size, zoom and EV requests and no postview.
 */
@Implements(CameraExtensionCharacteristics.class)
public class ShadowCameraExtensionCharacteristics {
    /**
     * Static and shared by every test in the JVM; it must be cleared between tests.
     */
    public static final List<Integer> SUPPORTED = new ArrayList<>();

    @Implementation protected List<Integer> getSupportedExtensions() {
        // A copy, so a caller cannot change the list a test chose.
        return new ArrayList<>(SUPPORTED);
    }

    @Implementation protected <T> List<Size> getExtensionSupportedSizes(int extension, Class<T> klass) {
        // Every class-based query, including the preview, gets the same single size once its
        // extension is listed.
        return SUPPORTED.contains(extension) ? List.of(new Size(1920, 1440)) : List.of();
    }

    @Implementation protected List<Size> getExtensionSupportedSizes(int extension, int format) {
        // Only JPEG gets a size; any other still format gets none.
        return format == ImageFormat.JPEG ? getExtensionSupportedSizes(extension, Object.class) : List.of();
    }

    @Implementation protected Set<CaptureRequest.Key> getAvailableCaptureRequestKeys(int extension) {
        return Set.of(CaptureRequest.CONTROL_ZOOM_RATIO, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
    }

    @Implementation protected <T> T get(int extension, CameraCharacteristics.Key<T> key) {
        // null for every key, so no extension characteristic is reported.
        return null;
    }

    @Implementation protected boolean isPostviewAvailable(int extension) {
        return false;
    }

    @Resetter public static void reset() {
        SUPPORTED.clear();
    }
}
