package com.norrito.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Test public void launchOpensTheCameraAndFillsTheScreen() {
        CameraActivity activity = CameraTestHost.launch().get();
        TextView status = activity.findViewById(R.id.status);
        List<String> modes = new ArrayList<>();
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.mode_strip)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View b = strip.getChildAt(i);
            if (b.getVisibility() == View.VISIBLE) modes.add(((Button) b).getText().toString());
        }
        System.out.println("status: \"" + status.getText() + "\"  modes: " + modes);

        assertEquals("", status.getText().toString());
        Button lens = activity.findViewById(R.id.lens);
        assertEquals("1.0x", lens.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoom_05).getVisibility());
        assertEquals("0.5×", ((Button) activity.findViewById(R.id.zoom_05)).getText().toString());
        assertEquals(activity.getColor(R.color.camera_blue), ((Button) activity.findViewById(R.id.mode_photo)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_camerax).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.preview_camera2).getVisibility());
        assertFalse(activity.findViewById(R.id.extension).isEnabled());
    }

    @Test public void moreAndSettingsToggleTheSettingsPanel() {
        CameraActivity activity = CameraTestHost.launch().get();
        View panel = activity.findViewById(R.id.settings_panel);
        activity.findViewById(R.id.mode_more).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.settings).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test public void deniedCameraPermissionSaysSo() {
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        CameraActivity activity = controller.get();
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_camera_required),
                ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertFalse(shadowOf(activity).getLastRequestedPermission() == null);
    }
}
