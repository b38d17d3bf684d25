package com.norrito.camera.model;

import android.hardware.camera2.CameraExtensionCharacteristics;

/** Camera2 OEM extensions, in the order they are offered. */
public enum ExtensionMode {
    OFF(-1, "Extension off"),
    AUTO(CameraExtensionCharacteristics.EXTENSION_AUTOMATIC, "Auto"),
    HDR(CameraExtensionCharacteristics.EXTENSION_HDR, "HDR"),
    NIGHT(CameraExtensionCharacteristics.EXTENSION_NIGHT, "Night"),
    PORTRAIT(CameraExtensionCharacteristics.EXTENSION_BOKEH, "Portrait");

    /** The CameraExtensionCharacteristics.EXTENSION_* constant; -1 for OFF. */
    public final int extension;
    /** Text of the extension button. */
    public final String label;

    ExtensionMode(int extension, String label) {
        this.extension = extension;
        this.label = label;
    }

    public boolean enabled() {return this != OFF;}
}
