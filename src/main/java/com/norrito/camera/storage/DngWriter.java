/*
 * Saves a RAW sensor frame as a DNG item. The camera's sensor orientation and lens facing,
 * together with the current display rotation, go to OrientationUtil.jpegOrientation. Its degrees
 * pick an EXIF orientation for the DNG. DngCreator then streams the image through
 * MediaStoreWriter's pending-item write.
 */
package com.norrito.camera.storage;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ExifInterface;
import android.media.Image;
import android.net.Uri;

import com.norrito.camera.util.OrientationUtil;

import java.io.IOException;
import java.util.Objects;

/** Saves a RAW_SENSOR image with its capture result as a DNG in MediaStore. */
public class DngWriter {
    // EXIF orientation for 0, 90, 180 and 270 degrees.
    private static final int[] ORIENTATIONS = {ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270};
    private final Activity activity;
    private final MediaStoreWriter store;

    public DngWriter(Activity activity) {
        this.activity = activity;
        store = new MediaStoreWriter(activity);
    }

    public Uri write(CameraCharacteristics characteristics, TotalCaptureResult result, Image image) throws IOException {
        // A camera that reports no sensor orientation is treated as 0 degrees.
        Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                CameraCharacteristics.LENS_FACING_FRONT);
        int degrees = OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                sensor == null ? 0 : sensor, front);
        // The lambda runs inside store.write before this block ends, so dng is still open while it
        // writes. try-with-resources closes it whether the write returns or throws.
        try (DngCreator dng = new DngCreator(characteristics, result)) {
            // Degrees map to table slots in quarter turns: 270 gives 270 / 90 = 3, which is
            // ROTATE_270, and 360 wraps to slot 0.
            dng.setOrientation(ORIENTATIONS[(degrees / 90) % 4]);
            return store.write("image/x-adobe-dng", "dng", out -> dng.writeImage(out, image));
        }
    }
}
