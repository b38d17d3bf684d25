package com.norrito.camera.model;

/** What the shutter does; name() is shown as status text. */
public enum CaptureMode {
    PHOTO, VIDEO, RAW, MOTION, SLOW_MOTION, TIMELAPSE, SCAN, BEST_SHOT, LONG_EXPOSURE
}
