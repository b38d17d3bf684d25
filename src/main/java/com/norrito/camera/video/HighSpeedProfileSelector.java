package com.norrito.camera.video;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class HighSpeedProfileSelector {
    private HighSpeedProfileSelector() {}

    /** Each high-speed size with a fixed rate of 120 fps or more; highest rate, then largest size, first. */
    public static List<HighSpeedProfile> query(CameraCharacteristics c) {
        List<HighSpeedProfile> out = new ArrayList<>();
        int[] caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        boolean highSpeed = false;
        if (caps != null) for (int cap : caps)
            highSpeed |= cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO;
        if (!highSpeed || map == null) return out;
        for (Size s : map.getHighSpeedVideoSizes())
            for (Range<Integer> r : map.getHighSpeedVideoFpsRangesFor(s))
                if (r.getLower().equals(r.getUpper()) && r.getUpper() >= 120)
                    out.add(new HighSpeedProfile(s.getWidth(), s.getHeight(), r.getUpper()));
        out.sort(Comparator.comparingInt((HighSpeedProfile p) -> p.captureFps)
                .thenComparingInt(p -> p.width * p.height).reversed());
        return out;
    }
}
