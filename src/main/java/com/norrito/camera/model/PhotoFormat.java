package com.norrito.camera.model;

/** Still output formats, in the order the format button offers them. */
public enum PhotoFormat {
    JPEG, JPEG_ULTRA_HDR, HEIC, HEIC_ULTRA_HDR
}
