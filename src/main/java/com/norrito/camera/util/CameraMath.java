package com.norrito.camera.util;

public final class CameraMath {
    private CameraMath() {}

    public static int clamp(int value, int min, int max) {return Math.max(min, Math.min(max, value));}

    public static float clamp(float value, float min, float max) {return Math.max(min, Math.min(max, value));}
}
