package com.norrito.camera.video;

/** A constrained high-speed size with its fixed capture rate. */
public final class HighSpeedProfile {
    public final int width, height, captureFps;
    public final String label;

    HighSpeedProfile(int width, int height, int captureFps) {
        this.width = width; this.height = height; this.captureFps = captureFps;
        label = height + "p" + captureFps;
    }
}
