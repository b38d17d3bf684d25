/*
 * Checks that the camera screen's about button opens AboutActivity, and that this screen shows the
 * installed package's version name in a tile whose copy control puts that version on the clipboard
 * under the about_version label.
 */
package com.norrito.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;

import com.brasarel.ui.BrasaRelDashboardTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test public void aboutButtonShowsTheCopyableVersion() throws Exception {
        CameraActivity camera = CameraTestHost.launch().get();
        camera.findViewById(R.id.about).performClick();
        // Robolectric records the intent from the click but does not start it, so the next step
        // builds AboutActivity from this same intent.
        Intent started = shadowOf(camera).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // If the version were empty, the later equality checks could pass even with an empty tile
        // or clip.
        assertFalse(version.isEmpty());
        BrasaRelDashboardTile tile = about.findViewById(R.id.about_version);
        assertEquals(version, tile.getValue().toString());

        ArrayList<View> copy = new ArrayList<>();
        // The copy control is found by its content description, not by an id; get(0) throws if the
        // tile has no view with that description.
        tile.findViewsWithText(copy, about.getString(R.string.sl_copy_value), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        copy.get(0).performClick();
        ClipData clip = about.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals(version, clip.getItemAt(0).getText().toString());
        assertEquals(about.getString(R.string.about_version), clip.getDescription().getLabel().toString());
    }
}
