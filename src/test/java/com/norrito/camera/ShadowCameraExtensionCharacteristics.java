package com.norrito.camera;

import android.hardware.camera2.CameraExtensionCharacteristics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's camera extension service. The framework binds to a vendor service and waits for it
 * on the (frozen) host clock; this answers with the extensions a test gives, none by default.
 */
@Implements(CameraExtensionCharacteristics.class)
public class ShadowCameraExtensionCharacteristics {
    public static final List<Integer> SUPPORTED = new ArrayList<>();

    @Implementation protected List<Integer> getSupportedExtensions() {
        return new ArrayList<>(SUPPORTED);
    }

    @Resetter public static void reset() {
        SUPPORTED.clear();
    }
}
