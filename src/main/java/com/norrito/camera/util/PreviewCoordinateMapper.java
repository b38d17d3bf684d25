package com.norrito.camera.util;

public final class PreviewCoordinateMapper {
    private PreviewCoordinateMapper() {}

    /**
     * Maps a tap on the preview view to normalised sensor coordinates (0..1), undoing the preview
     * transform: the centre-crop fill, the front mirror and the sensor-to-display rotation.
     */
    public static float[] map(float viewX, float viewY, int viewW, int viewH, int bufferW, int bufferH,
                              int displayDegrees, int sensorOrientation, boolean front) {
        int rotation = OrientationUtil.sensorToDisplay(displayDegrees, sensorOrientation, front);
        boolean swap = rotation == 90 || rotation == 270;
        // The buffer as shown upright on the display.
        float cw = swap ? bufferH : bufferW, ch = swap ? bufferW : bufferH;
        float scale = Math.max(viewW / cw, viewH / ch);
        float u = CameraMath.clamp(((viewX - viewW / 2f) / scale + cw / 2f) / cw, 0f, 1f);
        float v = CameraMath.clamp(((viewY - viewH / 2f) / scale + ch / 2f) / ch, 0f, 1f);
        if (front) u = 1f - u;
        // The upright image is the sensor image turned clockwise by rotation; turn it back.
        switch (rotation) {
            case 90: return new float[]{v, 1f - u};
            case 180: return new float[]{1f - u, 1f - v};
            case 270: return new float[]{1f - v, u};
            default: return new float[]{u, v};
        }
    }
}
