package com.norrito.camera.camera;

import android.hardware.camera2.CameraManager;

import java.util.Collections;
import java.util.List;

/** The Camera2 extensions one camera supports (CameraExtensionCharacteristics.EXTENSION_*). */
public final class ExtensionCapabilities {
    public final List<Integer> supported;

    private ExtensionCapabilities(List<Integer> supported) {this.supported = supported;}

    public static ExtensionCapabilities query(CameraManager manager, String cameraId) {
        try {
            return new ExtensionCapabilities(Collections.unmodifiableList(
                    manager.getCameraExtensionCharacteristics(cameraId).getSupportedExtensions()));
        } catch (Throwable e) {
            return new ExtensionCapabilities(Collections.emptyList());
        }
    }
}
