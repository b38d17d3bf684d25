/*
 * Maps PowerManager thermal status codes to a veto on heavy capture and to a readable label.
 */
package com.norrito.camera.system;

import android.os.PowerManager;

/** Which PowerManager thermal states refuse heavy capture modes. */
public final class ThermalGuard {
    // Indexed by PowerManager.THERMAL_STATUS_NONE .. THERMAL_STATUS_SHUTDOWN.
    private static final String[] LABELS = {"none", "light", "moderate", "severe", "critical", "emergency", "shutdown"};

    private ThermalGuard() {}

    public static boolean blocksHeavyCapture(int status) {
        // Severe, critical, emergency and shutdown block; none, light and moderate allow heavy
        // capture.
        return status >= PowerManager.THERMAL_STATUS_SEVERE;
    }

    public static String label(int status) {
        return status >= 0 && status < LABELS.length ? LABELS[status] : "unknown";
    }
}
