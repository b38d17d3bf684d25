/*
 * Robolectric tests that drive CameraActivity through its buttons and check the results: the grid
 * and level toggles, with the level tracking accelerometer gravity; the histogram, zebra and
 * peaking monitors, which route frames through the controller to ProMonitorOverlayView; and how
 * the preview stage measures in each mode. Each test launches the activity through CameraTestHost
 * and clicks views by id. Private fields (camera, monitorFrameListener, analysisReader) are read
 * by reflection, so renaming them breaks these tests. The monitor test draws the overlay into a
 * bitmap and checks single pixels.
 */
package com.norrito.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norrito.camera.CameraTestHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.Button;

import com.norrito.camera.CameraActivity;
import com.norrito.camera.CameraTestHost;
import com.norrito.camera.R;
import com.norrito.camera.camera.CameraController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels, which the overlay pixel checks
 * below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraUiTest {

    private static void click(CameraActivity a, int id) { a.findViewById(id).performClick(); }


    @Test public void gridAndLevelButtonsToggleOverlaysAndTheLevelFollowsGravity() {
        // The accelerometer is added to the shadow SensorManager before launch, so it already
        // exists when the activity starts.
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CameraActivity a = CameraTestHost.launch().get();
        GridOverlayView grid = a.findViewById(R.id.grid_overlay);
        LevelOverlayView level = a.findViewById(R.id.level_overlay);
        click(a, R.id.grid);
        assertTrue(grid.isGridEnabled());
        assertEquals(a.getString(R.string.grid_on), text(a, R.id.grid));
        click(a, R.id.grid);
        assertFalse(grid.isGridEnabled());
        assertEquals(a.getString(R.string.grid_off), text(a, R.id.grid));
        click(a, R.id.level);
        assertTrue(level.isLevelEnabled());
        assertEquals(a.getString(R.string.level_on), text(a, R.id.level));
        // Turned 30 degrees clockwise, then upright.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-4.905f, 8.496f, 0}).build());
        // The gravity vector is 9.81 split as x = -9.81·sin 30 = -4.905 and y = 9.81·cos 30 =
        // 8.496, so its angle from the y axis is -30 degrees, which rollDegrees must match within
        // 0.5.
        assertEquals(-30f, level.rollDegrees, 0.5f);
        // Gravity straight along y means no tilt, so the roll returns to 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.81f, 0}).build());
        assertEquals(0f, level.rollDegrees, 0.5f);
    }

    /**
     * Follows the activity's private camera controller to its monitorFrameListener; null means no
     * monitor is consuming frames.
     */
    private static CameraController.MonitorFrameListener monitorPath(CameraActivity a) throws Exception {
        Field camera = CameraActivity.class.getDeclaredField("camera");
        Field listener = CameraController.class.getDeclaredField("monitorFrameListener");
        camera.setAccessible(true);
        listener.setAccessible(true);
        return (CameraController.MonitorFrameListener) listener.get(camera.get(a));
    }

    /** Feeds the made frame as the camera's analysis reader would and waits for the overlay. */
    private static ProMonitorAnalyzer.Result feed(CameraActivity a, ProMonitorOverlayView overlay) throws Exception {
        // Settling first lets any pending camera hand-over finish, so the listener read next is
        // the current one.
        CameraTestHost.settle();
        monitorPath(a).onMonitorFrame(ProMonitorAnalyzerTest.halfWhite(), ProMonitorAnalyzerTest.W, ProMonitorAnalyzerTest.H);
        // The result comes back off the test thread, so this polls up to 250 × 20 ms, about 5
        // seconds, before the null check fails the test.
        for (int i = 0; i < 250 && overlay.result == null; i++) Thread.sleep(20);
        assertNotNull(overlay.result);
        return overlay.result;
    }

    @Test public void monitorButtonsAnalyseFramesOntoTheOverlayUntilOffOrScan() throws Exception {
        CameraActivity a = CameraTestHost.launch().get();
        ProMonitorOverlayView overlay = a.findViewById(R.id.pro_monitor_overlay);
        // With every monitor off, no frame listener is installed.
        assertNull(monitorPath(a));
        click(a, R.id.histogram);
        click(a, R.id.zebra);
        click(a, R.id.peaking);
        assertEquals(a.getString(R.string.peaking_on), text(a, R.id.peaking));
        // The monitors took the camera from the CameraX engine: Camera2 runs with an analysis reader.
        CameraTestHost.settle();
        // After settling, the Camera2 controller owns an analysis reader, the source of monitor
        // frames.
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(a, "camera"), "analysisReader"));
        ProMonitorAnalyzer.Result r = feed(a, overlay);
        // Half of the 240 × 180 frame is white, so 21,600 pixels land in bin 255.
        assertEquals(ProMonitorAnalyzerTest.W * ProMonitorAnalyzerTest.H / 2, r.histogram[255]);
        // The analyzer test's 32-column grid puts zebra on the right half only and peaking on
        // columns 15 and 16; columns / 2 = 16 lies at the border.
        assertTrue(r.zebra[r.columns - 1] && !r.zebra[0] && r.peaking[r.columns / 2] && !r.peaking[0]);

        // The landscape frame is shown turned on the portrait stage: its white right half is the
        // lower half (stripes), its border the middle row (peaking tint), histogram top-left.
        int w = overlay.getWidth(), h = overlay.getHeight();
        assertTrue(h > w);
        Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(shown));
        // The frame's 32 columns become 32 bands down the height, and h·31/64 is band 15.5, inside
        // the peaking cell 15. Three quarters across keeps the sample clear of the histogram.
        int peak = shown.getPixel(w * 3 / 4, h * 31 / 64);
        assertTrue(Color.alpha(peak) > 0 && Color.green(peak) > Color.red(peak));
        // A quarter down lies in the frame's black half, where nothing is drawn, so the pixel is
        // fully transparent.
        assertEquals(0, shown.getPixel(w * 3 / 4, h / 4));
        int striped = 0;
        for (int x = 0; x < w; x++) if (shown.getPixel(x, h * 7 / 8) != 0) striped++;
        // Stripes cover part of the row but not all of it: more than a tenth of the width and less
        // than the whole.
        assertTrue(striped > w / 10 && striped < w);
        // 12 dp converted to pixels reaches into the histogram drawn at the top-left corner.
        int corner = (int) (12 * a.getResources().getDisplayMetrics().density);
        assertTrue(Color.alpha(shown.getPixel(corner, corner)) > 0);

        click(a, R.id.histogram);
        click(a, R.id.zebra);
        click(a, R.id.peaking);
        assertEquals(a.getString(R.string.zebra_off), text(a, R.id.zebra));
        // Turning every monitor off clears the overlay, removes the listener and brings back the
        // CameraX preview.
        assertNull(overlay.result);
        assertNull(monitorPath(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.preview_camerax).getVisibility());

        // One monitor on its own is enough to reinstall the frame path.
        click(a, R.id.zebra);
        assertNotNull(feed(a, overlay).zebra);
        // Leaving for scan mode also tears the monitors down.
        click(a, R.id.mode_scan);
        assertNull(overlay.result);
        assertNull(monitorPath(a));
    }

    /**
     * Exact specs give the stage a fixed space. The result is compared as a "WxH" string, so a
     * failure shows both sides at once.
     */
    private static void assertMeasures(View stage, int width, int height, int expectedW, int expectedH) {
        stage.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        assertEquals(expectedW + "x" + expectedH, stage.getMeasuredWidth() + "x" + stage.getMeasuredHeight());
    }

    @Test public void photoModesMeasureTheStage4by3AndVideoLikeModes16by9() {
        CameraActivity a = CameraTestHost.launch().get();
        View stage = a.findViewById(R.id.preview_stage);
        // Portrait 1080 wide at 4:3 gives 1080 × 4/3 = 1440 high, which fits inside 2400.
        assertMeasures(stage, 1080, 2400, 1080, 1440);
        // A landscape space: the long side runs across and the height limits the box.
        assertMeasures(stage, 2400, 1080, 1440, 1080);
        click(a, R.id.mode_video);
        // Idling lets the mode change apply before measuring.
        CameraTestHost.idle();
        // 16:9 on 1080 wide gives 1080 × 16/9 = 1920 high.
        assertMeasures(stage, 1080, 2400, 1080, 1920);
    }
}
