/*
 * Robolectric tests of CameraActivity's first screen. They cover what a normal launch shows and
 * selects, the settings panel toggles, which controls start hidden or disabled, the flash button's
 * selected look, and the status after a denied camera permission. Most tests launch through
 * CameraTestHost, which grants permissions, installs a back camera with a 0.5–8 zoom range and
 * idles the loopers. Two tests build the activity directly with setup(), so they get neither that
 * camera nor the granted permissions.
 */
package com.norrito.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Test public void launchOpensTheCameraAndFillsTheScreen() {
        ActivityController<CameraActivity> controller = CameraTestHost.launch();
        CameraActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.status);
        List<String> modes = new ArrayList<>();
        // The mode buttons sit in the first child of mode_strip, not in mode_strip itself; both
        // casts throw if that layout changes.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.mode_strip)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View b = strip.getChildAt(i);
            // Each child is cast to Button, so a child of any other type would throw here; hidden
            // modes are left out of the printed list.
            if (b.getVisibility() == View.VISIBLE) modes.add(((Button) b).getText().toString());
        }
        // This print only helps diagnose a failure; it asserts nothing.
        System.out.println("status: \"" + status.getText() + "\"  modes: " + modes);

        assertEquals("", status.getText().toString());
        Button lens = activity.findViewById(R.id.lens);
        // The lens label uses a plain "x" while the 0.5 preset below uses the multiplication sign
        // "×"; the strings are compared exactly, so the two characters must not be swapped.
        assertEquals("1.0x", lens.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoom_05).getVisibility());
        assertEquals("0.5×", ((Button) activity.findViewById(R.id.zoom_05)).getText().toString());
        assertEquals(activity.getColor(R.color.camera_blue), ((Button) activity.findViewById(R.id.mode_photo)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_camerax).getVisibility());
        // The Camera2 TextureView stays GONE even though CameraTestHost handed it a SurfaceTexture
        // before the launch finished.
        assertEquals(View.GONE, activity.findViewById(R.id.preview_camera2).getVisibility());
        assertFalse(activity.findViewById(R.id.extension).isEnabled());
        // Closing the app lets go of its thermal listener.
        ShadowPowerManager power = shadowOf(activity.getSystemService(PowerManager.class));
        // Counting before the teardown, rather than expecting zero after it, keeps listeners the
        // activity does not own out of the check; the teardown must remove exactly one.
        int listeners = power.getThermalStatusListeners().size();
        controller.pause().stop().destroy();
        assertEquals(listeners - 1, power.getThermalStatusListeners().size());
    }

    @Test public void moreAndSettingsToggleTheSettingsPanel() {
        CameraActivity activity = CameraTestHost.launch().get();
        View panel = activity.findViewById(R.id.settings_panel);
        activity.findViewById(R.id.mode_more).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.settings).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test public void evShowsOutsideProAndConditionalControlsStartHiddenOrDisabled() {
        // Built without CameraTestHost, so no camera permission is granted and no camera is
        // installed; setup() still attaches the window, which isShown needs.
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        View proPanel = a.findViewById(R.id.pro_panel);
        assertTrue(a.findViewById(R.id.ev).isShown());
        // findViewById on pro_panel searches only that subtree, so null proves the EV and strength
        // controls live outside the Pro panel.
        assertNull(proPanel.findViewById(R.id.ev));
        assertNull(proPanel.findViewById(R.id.extension_strength));
        for (int id : new int[] {R.id.timelapse_speed, R.id.scan_formats, R.id.mode_night, R.id.mode_portrait}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        assertFalse(a.findViewById(R.id.pause_video).isEnabled());
        // The flash button looks different once a tap has selected it.
        View flash = a.findViewById(R.id.flash);
        // getCurrent returns the drawable for the background's current state; it is compared by
        // identity after the click.
        Drawable off = flash.getBackground().getCurrent();
        flash.performClick();
        assertTrue(flash.isSelected());
        assertNotSame(off, flash.getBackground().getCurrent());
    }

    @Test public void deniedCameraPermissionSaysSo() {
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        CameraActivity activity = controller.get();
        // The test calls the permission callback itself with a denial; it passes request code 100
        // directly instead of going through a dialog.
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_camera_required),
                ((TextView) activity.findViewById(R.id.status)).getText().toString());
        // A non-null last requested permission shows the activity asked for a permission while it
        // was being set up without grants.
        assertFalse(shadowOf(activity).getLastRequestedPermission() == null);
    }
}
