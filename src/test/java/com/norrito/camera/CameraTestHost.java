package com.norrito.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;

/** The host's part of a launch: what Android and the device hand the app before it runs. */
public final class CameraTestHost {
    /**
     * The id launch() registers the camera under; tests remove it by this id to make opening fail.
     */
    public static final String BACK_CAMERA = "0";
    /** The stream map takes the HAL's formats: JPEG is stored as BLOB. */
    public static final int HAL_BLOB = 0x21;

    private CameraTestHost() {}

    /** A back camera as a phone reports it; extra capabilities (e.g. MANUAL_SENSOR) are added to the list. */
    public static CameraCharacteristics backCamera(int... extraCapabilities) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // A 90-degree sensor, so the preview and taps must be rotated between screen and sensor
        // coordinates.
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Two sizes per format give size choice something to pick from; PRIVATE 1920x1440 matches
        // the preview buffer set in launch().
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_BLOB, new Size(4000, 3000))
                .addOutputSize(HAL_BLOB, new Size(1920, 1080))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1440))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1080))
                .build());
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // 0.5 to 8 are the bounds that zoom requests are clamped to.
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(0.5f, 8f));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        // Exposure time runs from 100 microseconds to 4 seconds, in nanoseconds.
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 4_000_000_000L));
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {5.4f});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // BACKWARD_COMPATIBLE always comes first; with no extras the array has length 1.
        int[] caps = new int[extraCapabilities.length + 1];
        caps[0] = CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE;
        System.arraycopy(extraCapabilities, 0, caps, 1, extraCapabilities.length);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, caps);
        return c;
    }

    /** Opens the app from the launcher with the default back camera. */
    public static ActivityController<CameraActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN), backCamera());
    }

    /**
     * Grants the permissions, installs the camera and free space, creates the activity, hands the
     * preview its SurfaceTexture as the window system would and lets the app open the camera.
     */
    public static ActivityController<CameraActivity> launch(Intent intent, CameraCharacteristics camera) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity exists, so its start needs no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(BACK_CAMERA, camera);
        // Both volumes report 1,000,000 blocks, with 500,000 free and 500,000 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // Only create() here, because the texture must be in place before start and resume open
        // the camera.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).create();
        TextureView preview = controller.get().findViewById(R.id.preview_camera2);
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(1920, 1440);
        preview.setSurfaceTexture(texture);
        // Robolectric draws no window, so the app's listener is called by hand with a 1080x1440
        // portrait view.
        if (preview.getSurfaceTextureListener() != null) {
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1440);
        }
        controller.start().resume().visible();
        idle();
        return controller;
    }

    /** Runs the camera threads and the main looper until both are quiet, past short delays. */
    public static void idle() {
        // Six rounds, because camera callbacks can post work to the main looper that posts back
        // again.
        for (int i = 0; i < 6; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose thread has ended are skipped; only live camera threads are idled.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            // Each round moves the clock 300 ms, 1.8 s over the six rounds, so short posted delays
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /**
     * A CameraX bind failure (a switch to a front camera the phone lacks) hands the preview to
     * Camera2; frames then stop moving the clock, so CameraX's return 120 ms later stays pending.
     */
    public static CameraActivity camera2(CameraCharacteristics c) {
        CameraActivity a = launch(new Intent(Intent.ACTION_MAIN), c).get();
        click(a, R.id.switch_camera);
        // Paused after the switch click, so the failed bind and the hand-over have already run.
        ShadowChoreographer.setPaused(true);
        return a;
    }

    /** Runs the camera threads and the main looper without moving the clock. */
    public static void settle() {
        // Unlike idle(), no round advances the clock, so only work that is already due runs.
        for (int i = 0; i < 4; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Settles after the click so its camera work finishes before the test reads any result.
     */
    public static void click(CameraActivity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    public static String status(Activity a) {
        return text(a, R.id.status);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
