package com.norrito.camera.camera;

import static android.hardware.camera2.CameraCharacteristics.*;
import static android.hardware.camera2.CaptureRequest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.norrito.camera.CameraTestHost.*;

import android.content.Intent;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraExtensionSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ExtensionSessionConfiguration;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrito.camera.CameraActivity;
import com.norrito.camera.CameraTestHost;
import com.norrito.camera.R;
import com.norrito.camera.ShadowCameraExtensionCharacteristics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.Executor;

/** Camera2 jobs driven from CameraActivity, and the capability rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Camera2JobsTest.Session.class, Camera2JobsTest.Jpeg.class})
public class Camera2JobsTest {
    /** The host's capture session: keeps the last requests and callback. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        public static CaptureRequest repeating, single;
        public static CaptureCallback callback;
        @Implementation protected int setRepeatingRequest(CaptureRequest r, CaptureCallback c, Handler h) { repeating = r; callback = c; return 1; }
        @Implementation protected int capture(CaptureRequest r, CaptureCallback c, Handler h) { single = r; callback = c; return 1; }
    }

    /** The host's camera, which also configures extension sessions. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class ExtensionDevice extends ShadowCameraDeviceImpl {
        @Implementation protected void createExtensionSession(ExtensionSessionConfiguration cfg) {
            cfg.getExecutor().execute(() -> cfg.getStateCallback().onConfigured(new Extension()));
        }
    }

    /** An extension session: keeps the last repeating request. */
    public static class Extension extends CameraExtensionSession {
        static CaptureRequest repeating;
        @Override public int setRepeatingRequest(CaptureRequest r, Executor e, ExtensionCaptureCallback c) { repeating = r; return 1; }
        @Override public void close() {}
    }

    /** A still ImageReader frame holds an encoded JPEG. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Jpeg extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation protected Image.Plane[] getPlanes() {
            ByteBuffer b = ByteBuffer.wrap(new byte[] {-1, -40, -1, -39});
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return b; }
            }};
        }
    }

    /** The host runs no resetter of the app's own shadows. */
    @After public void noExtensions() { ShadowCameraExtensionCharacteristics.SUPPORTED.clear(); }

    @Test public void camera2PhotoSavesTheStillReadersFrame() {
        CameraActivity a = camera2(CameraTestHost.backCamera());
        click(a, R.id.shutter);
        Surface still = Session.single.getTargets().iterator().next();
        still.unlockCanvasAndPost(still.lockCanvas(null));
        settle();
        assertEquals(a.getString(R.string.saved), status(a));
    }

    @Config(sdk = 36)
    @Test public void proSlidersAwbCctAndAePriorityReachTheRepeatingRequest() {
        CameraCharacteristics c = CameraTestHost.backCamera(REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
        shadowOf(c).set(CONTROL_AWB_LOCK_AVAILABLE, true);
        shadowOf(c).set(COLOR_CORRECTION_AVAILABLE_MODES, new int[] {COLOR_CORRECTION_MODE_CCT});
        shadowOf(c).set(COLOR_CORRECTION_COLOR_TEMPERATURE_RANGE, new Range<>(2000, 10000));
        // From the launcher's start, where the CameraX photo engine holds the camera.
        CameraActivity a = CameraTestHost.launch(new Intent(Intent.ACTION_MAIN), c).get();
        click(a, R.id.zoom_2);
        click(a, R.id.pro);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pro_panel).getVisibility());
        // The hand-over keeps the engine's zoom.
        assertEquals("2.0x", text(a, R.id.zoom_label));
        assertEquals(2f, request(CONTROL_ZOOM_RATIO), 0);
        drag(a, R.id.iso, 500);
        drag(a, R.id.shutter_speed, 500);
        drag(a, R.id.focus_distance, 500);
        click(a, R.id.awb_lock);
        assertEquals(1650, (int) request(SENSOR_SENSITIVITY));
        assertEquals(20_000_000L, request(SENSOR_EXPOSURE_TIME), 1);
        assertEquals(5f, request(LENS_FOCUS_DISTANCE), 1e-4f);
        assertTrue(request(CONTROL_AWB_LOCK));
        click(a, R.id.ae_priority);
        assertEquals(1, (int) request(CONTROL_AE_PRIORITY_MODE));
        click(a, R.id.wb_cct);
        drag(a, R.id.wb_temperature, 500);
        drag(a, R.id.wb_tint, 70);
        assertEquals(6000, (int) request(COLOR_CORRECTION_COLOR_TEMPERATURE));
        assertEquals(20, (int) request(COLOR_CORRECTION_COLOR_TINT));
        // The next photo is Camera2's, with the Pro values.
        click(a, R.id.shutter);
        assertEquals(1650, (int) Session.single.get(SENSOR_SENSITIVITY));
        Surface still = Session.single.getTargets().iterator().next();
        still.unlockCanvasAndPost(still.lockCanvas(null));
        settle();
        click(a, R.id.zoom_05);
        click(a, R.id.pro);
        assertEquals(View.VISIBLE, a.findViewById(R.id.preview_camerax).getVisibility());
        CameraTestHost.idle();
        // Giving the camera back hands the engine Camera2's zoom.
        assertEquals(R.drawable.camera_zoom_selected, shadowOf(a.findViewById(R.id.zoom_05).getBackground()).getCreatedFromResId());
        click(a, R.id.mode_scan);
        drag(a, R.id.ev, 18);
        assertEquals(6, (int) request(CONTROL_AE_EXPOSURE_COMPENSATION));
        drag(a, R.id.ev, 12);
        assertEquals(0, (int) request(CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test public void zoomPresetsLensPinchAndTapToFocusInScanMode() {
        CameraCharacteristics c = CameraTestHost.backCamera(REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
        shadowOf(c).set(LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, "2\u00003\u00004\u0000".getBytes());
        float[] focal = {2.7f, 5.4f, 27f};
        for (int i = 0; i < 3; i++) {
            CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(lens).set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focal[i]});
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("" + (i + 2), lens);
        }
        CameraActivity a = CameraTestHost.launch(new Intent(Intent.ACTION_MAIN), c).get();
        click(a, R.id.pro);
        assertEquals(a.getString(R.string.manual_unavailable), status(a));
        click(a, R.id.mode_scan);
        // 5x comes from the physical lenses.
        assertEquals(View.VISIBLE, a.findViewById(R.id.zoom_5).getVisibility());
        click(a, R.id.lens);
        assertEquals(2f, request(CONTROL_ZOOM_RATIO), 0);
        click(a, R.id.zoom_5);
        assertEquals(5f, request(CONTROL_ZOOM_RATIO), 0);
        View v = a.findViewById(R.id.preview_camera2);
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(v, MotionEvent.ACTION_DOWN, 100, 200);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 300, 200);
        touch(v, MotionEvent.ACTION_MOVE, 50, 200, 350, 200);
        touch(v, MotionEvent.ACTION_MOVE, -400, 200, 800, 200);
        assertEquals("8.0x", ((TextView) a.findViewById(R.id.zoom_label)).getText().toString());
        assertEquals(8f, request(CONTROL_ZOOM_RATIO), 0);
        // Upright (0.25, 0.25) is (0.25, 0.75) on a sensor turned 90 degrees.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 4f, v.getHeight() / 4f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 4f, v.getHeight() / 4f);
        var box = Session.single.get(CONTROL_AF_REGIONS)[0].getRect();
        assertEquals(1000, box.centerX(), 10);
        assertEquals(2250, box.centerY(), 10);
        // The tap's AUTO request repeats while the trigger's scan runs, until it locks.
        focusFrame(CONTROL_AF_STATE_ACTIVE_SCAN);
        assertEquals(CONTROL_AF_MODE_AUTO, (int) request(CONTROL_AF_MODE));
        assertEquals(box, request(CONTROL_AF_REGIONS)[0].getRect());
        focusFrame(CONTROL_AF_STATE_FOCUSED_LOCKED);
        assertEquals(a.getString(R.string.focus_locked), status(a));
        assertEquals(CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request(CONTROL_AF_MODE));
    }

    @Config(shadows = ExtensionDevice.class)
    @Test public void autoExtensionPreviewTakesZoomAndEvAndGivesWayToTheStandardSession() {
        ShadowCameraExtensionCharacteristics.SUPPORTED.add(CameraExtensionCharacteristics.EXTENSION_AUTOMATIC);
        Session.repeating = null;
        CameraActivity a = camera2(CameraTestHost.backCamera());
        click(a, R.id.zoom_2);
        drag(a, R.id.ev, 18);
        assertEquals(2f, Extension.repeating.get(CONTROL_ZOOM_RATIO), 0);
        assertEquals(6, (int) Extension.repeating.get(CONTROL_AE_EXPOSURE_COMPENSATION));
        // Close-focus assist turns the extension off: the standard session takes its zoom.
        click(a, R.id.macro_assist);
        assertEquals(0.5f, request(CONTROL_ZOOM_RATIO), 0);
    }

    @Test public void flashSwitchCameraAndTorchInScanMode() {
        CameraActivity a = camera2(CameraTestHost.backCamera());
        click(a, R.id.flash);
        assertTrue(a.findViewById(R.id.flash).isSelected());
        assertEquals(CONTROL_AE_MODE_ON_AUTO_FLASH, (int) request(CONTROL_AE_MODE));
        CameraCharacteristics front = CameraTestHost.backCamera();
        shadowOf(front).set(LENS_FACING, LENS_FACING_FRONT);
        shadowOf(front).set(SENSOR_ORIENTATION, 270);
        shadowOf(a.getSystemService(CameraManager.class)).addCamera("1", front);
        click(a, R.id.switch_camera);
        click(a, R.id.shutter);
        assertEquals(270, (int) Session.single.get(JPEG_ORIENTATION));
        click(a, R.id.mode_scan);
        click(a, R.id.flash);
        assertEquals(a.getString(R.string.scan_torch_on), a.findViewById(R.id.flash).getContentDescription().toString());
        assertEquals(FLASH_MODE_TORCH, (int) request(FLASH_MODE));
    }

    @Test public void timerCountsDownThreeAndTenSecondsThenCaptures() {
        CameraActivity a = CameraTestHost.launch().get();
        for (int seconds : new int[] {3, 10}) {
            click(a, R.id.timer);
            click(a, R.id.shutter);
            for (int left = seconds; left > 0; left--) {
                assertEquals(String.valueOf(left), status(a));
                assertFalse(a.findViewById(R.id.shutter).isEnabled());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            CameraTestHost.idle();
            assertEquals(a.getString(R.string.saved), status(a));
        }
    }

    @Test public void longExposureTakesTheChosenTimeWithAeOffAndTheFrameDurationCapped() {
        CameraCharacteristics c = CameraTestHost.backCamera(REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
        shadowOf(c).set(SENSOR_INFO_MAX_FRAME_DURATION, 3_000_000_000L);
        CameraActivity a = CameraTestHost.launch(new Intent(Intent.ACTION_MAIN), c).get();
        click(a, R.id.mode_long_exposure);
        click(a, R.id.long_exposure_time);
        click(a, R.id.shutter);
        assertEquals(4_000_000_000L, (long) Session.single.get(SENSOR_EXPOSURE_TIME));
        assertEquals(3_000_000_000L, (long) Session.single.get(SENSOR_FRAME_DURATION));
        assertEquals(CONTROL_AE_MODE_OFF, (int) Session.single.get(CONTROL_AE_MODE));
    }

    @Test public void aCameraThatListsNothingGetsTheControllersDefaults() {
        CameraCapabilities none = CameraCapabilities.from(ShadowCameraCharacteristics.newCameraCharacteristics());
        assertFalse(none.raw || none.manualSensor || none.maximumResolution || none.cctWhiteBalance);
        assertEquals("[100, 100] [10000000, 10000000] [0, 0] [5000, 5000] 0.0 1.0 1.0 [JPEG]", none.isoRange + " "
                + none.exposureTimeRange + " " + none.exposureCompensation + " " + none.colorTemperatureRange + " "
                + none.minFocusDistance + " " + none.minZoom + " " + none.maxZoom + " " + none.photoFormats);
    }

    /** The user moving a slider. */
    private static void drag(CameraActivity a, int id, int progress) {
        SeekBar s = a.findViewById(id);
        shadowOf(s).getOnSeekBarChangeListener().onProgressChanged(s, progress, true);
        settle();
    }

    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        var p = new MotionEvent.PointerProperties[n];
        var c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        settle();
    }

    private static void focusFrame(int afState) {
        Session.callback.onCaptureCompleted(null, null, TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AF_STATE, afState).build());
        settle();
    }

    private static <T> T request(CaptureRequest.Key<T> key) {
        return Session.repeating.get(key);
    }
}
