package com.norrito.camera.model;

/** Auto exposure priority in pro mode (API 36 CONTROL_AE_PRIORITY_MODE). */
public enum AePriorityMode {
    AUTO, ISO_PRIORITY, EXPOSURE_TIME_PRIORITY
}
