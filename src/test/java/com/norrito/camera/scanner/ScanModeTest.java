package com.norrito.camera.scanner;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.norrito.camera.CameraActivity;
import com.norrito.camera.CameraTestHost;
import com.norrito.camera.R;
import com.norrito.camera.camera.CameraController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScanModeTest.YPlaneImage.class, ScanModeTest.SessionDevice.class})
public class ScanModeTest {
    /** The camera's frame: the analysis image's Y plane holds these bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class YPlaneImage extends ShadowImageReader.ShadowSurfaceImage {
        static byte[] y;
        @Implementation protected Image.Plane[] getPlanes() {
            int w = getWidth();
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() {return w;}
                @Override public int getPixelStride() {return 1;}
                @Override public ByteBuffer getBuffer() {return ByteBuffer.wrap(y);}
            }};
        }
    }

    /** Records the outputs of the last capture session. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class SessionDevice extends ShadowCameraDeviceImpl {
        static List<Surface> outputs;
        @Implementation @Override protected void createCaptureSession(List<Surface> o, CameraCaptureSession.StateCallback cb, Handler h)
                throws android.hardware.camera2.CameraAccessException {
            outputs = o;
            super.createCaptureSession(o, cb, h);
        }
    }

    static byte[] frame(BarcodeFormat format, String text, int w, int h) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, w, h, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] y = new byte[w * h];
        for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) y[r * w + c] = (byte) (m.get(c, r) ? 0 : 255);
        return y;
    }

    /** Feeds one frame to the analysis reader as the camera would and returns the dialog it led to. */
    static AlertDialog scan(ImageReader reader, BarcodeFormat format, String text) throws Exception {
        ShadowAlertDialog.reset();
        YPlaneImage.y = frame(format, text, reader.getWidth(), reader.getHeight());
        Surface s = reader.getSurface();
        s.unlockCanvasAndPost(s.lockCanvas(null));
        CameraTestHost.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void scanModeDecodesFramesAndOffersTheResult() throws Exception {
        CameraActivity a = CameraTestHost.launch().get();
        a.findViewById(R.id.mode_scan).performClick();
        CameraTestHost.idle();
        CameraController camera = ReflectionHelpers.getField(a, "camera");
        ImageReader reader = ReflectionHelpers.getField(camera, "analysisReader");
        ImageReader still = ReflectionHelpers.getField(camera, "imageReader");
        assertTrue(SessionDevice.outputs.contains(reader.getSurface()));
        assertFalse(SessionDevice.outputs.contains(still.getSurface()));
        Button flash = a.findViewById(R.id.flash);
        flash.performClick();
        assertTrue(camera.isTorchMode());
        assertEquals(a.getString(R.string.scan_torch_on), flash.getContentDescription());

        String raw = "Pay \u202Eto\u0007 Bob";
        AlertDialog d = scan(reader, BarcodeFormat.QR_CODE, raw);
        assertEquals("QR_CODE found", shadowOf(d).getTitle().toString());
        assertEquals("Pay to Bob", shadowOf(d).getMessage().toString());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        CameraTestHost.idle();
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals(raw, cm.getPrimaryClip().getItemAt(0).getText().toString());

        d = scan(reader, BarcodeFormat.QR_CODE, "https://example.com/menu");
        assertEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        d.dismiss();
        CameraTestHost.idle();

        // Code 128 is found only once the formats button has switched to all codes.
        assertNull(scan(reader, BarcodeFormat.CODE_128, "NORRITO-128"));
        a.findViewById(R.id.scan_formats).performClick();
        d = scan(reader, BarcodeFormat.CODE_128, "NORRITO-128");
        assertEquals("CODE_128 found", shadowOf(d).getTitle().toString());
        d.dismiss();

        a.findViewById(R.id.mode_photo).performClick();
        CameraTestHost.idle();
        assertFalse(camera.isTorchMode());
        assertNull(ReflectionHelpers.getField(camera, "analysisReader"));
    }

    @Test public void scanningGoesOnAfterACameraSwitchAndAPause() throws Exception {
        CameraCharacteristics front = CameraTestHost.backCamera();
        org.robolectric.Shadows.shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        ActivityController<CameraActivity> c = CameraTestHost.launch();
        CameraActivity a = c.get();
        org.robolectric.Shadows.shadowOf(a.getSystemService(CameraManager.class)).addCamera("1", front);
        a.findViewById(R.id.mode_scan).performClick();
        a.findViewById(R.id.switch_camera).performClick();
        CameraTestHost.idle();
        CameraController camera = ReflectionHelpers.getField(a, "camera");
        scan(ReflectionHelpers.getField(camera, "analysisReader"), BarcodeFormat.QR_CODE, "front").dismiss();
        c.pause().resume();
        CameraTestHost.idle();
        assertNotNull(scan(ReflectionHelpers.getField(camera, "analysisReader"), BarcodeFormat.QR_CODE, "resumed"));
    }

    private static ShadowAlertDialog shadowOf(AlertDialog d) {return org.robolectric.Shadows.shadowOf(d);}
}
