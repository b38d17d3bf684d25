package com.norrito.camera.camera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Size;

import com.norrito.camera.model.PhotoFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What one camera offers, read once from its characteristics. Ranges are never null. */
public final class CameraCapabilities {
    public final boolean raw;
    public final boolean manualSensor;
    public final boolean maximumResolution;
    public final boolean cctWhiteBalance;
    public final Range<Integer> isoRange;
    public final Range<Long> exposureTimeRange;
    public final Range<Integer> exposureCompensation;
    public final Range<Integer> colorTemperatureRange;
    public final float minFocusDistance;
    public final float minZoom;
    public final float maxZoom;
    public final List<PhotoFormat> photoFormats;

    private CameraCapabilities(CameraCharacteristics c) {
        int[] caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        raw = has(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW)
                && hasSizes(map, ImageFormat.RAW_SENSOR);
        manualSensor = has(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
        maximumResolution = has(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_ULTRA_HIGH_RESOLUTION_SENSOR)
                && hasSizes(c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION), ImageFormat.JPEG);
        boolean api36 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA;
        cctWhiteBalance = api36 && has(c.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_MODES),
                CameraMetadata.COLOR_CORRECTION_MODE_CCT);
        isoRange = orDefault(c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE), 100);
        exposureTimeRange = orDefault(c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE), 10_000_000L);
        exposureCompensation = orDefault(c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE), 0);
        colorTemperatureRange = orDefault(api36
                ? c.get(CameraCharacteristics.COLOR_CORRECTION_COLOR_TEMPERATURE_RANGE) : null, 5000);
        Float focus = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        minFocusDistance = focus == null ? 0f : focus;
        Range<Float> zoom = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        minZoom = zoom == null ? 1f : zoom.getLower();
        maxZoom = zoom == null ? 1f : zoom.getUpper();
        List<PhotoFormat> formats = new ArrayList<>();
        formats.add(PhotoFormat.JPEG);
        if (hasSizes(map, ImageFormat.JPEG_R)) formats.add(PhotoFormat.JPEG_ULTRA_HDR);
        if (hasSizes(map, ImageFormat.HEIC)) formats.add(PhotoFormat.HEIC);
        if (api36 && hasSizes(map, ImageFormat.HEIC_ULTRAHDR)) formats.add(PhotoFormat.HEIC_ULTRA_HDR);
        photoFormats = Collections.unmodifiableList(formats);
    }

    public static CameraCapabilities from(CameraCharacteristics characteristics) {
        return new CameraCapabilities(characteristics);
    }

    private static boolean has(int[] values, int wanted) {
        if (values != null) for (int v : values) if (v == wanted) return true;
        return false;
    }

    private static boolean hasSizes(StreamConfigurationMap map, int format) {
        if (map == null) return false;
        try {
            Size[] sizes = map.getOutputSizes(format);
            return sizes != null && sizes.length > 0;
        } catch (IllegalArgumentException unsupported) {return false;}
    }

    private static <T extends Comparable<? super T>> Range<T> orDefault(Range<T> range, T value) {
        return range != null ? range : new Range<>(value, value);
    }
}
