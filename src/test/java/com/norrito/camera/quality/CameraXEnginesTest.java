/*
 * Tests the CameraX photo and video engines, both through CameraActivity and directly through
 * CameraXQualityController and CameraXVideoController. Activity tests launch through
 * CameraTestHost, click a control and idle the camera threads and main looper. They then read the
 * result from the status text, the shadow content resolver's inserts and registered output
 * streams, the sent broadcasts, or the activity result. Controller tests build a bare Activity
 * with the host back camera and record each listener callback as a string, so the order of events
 * can be compared as a list.
 */
package com.norrito.camera.quality;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.norrito.camera.CameraTestHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.view.PreviewView;

import com.norrito.camera.CameraActivity;
import com.norrito.camera.CameraTestHost;
import com.norrito.camera.R;
import com.norrito.camera.video.VideoProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraXEnginesTest {
    /** The extensions the host's lens lists through Camera2. */
    @Implements(CameraExtensionCharacteristics.class)
    public static class LensExtensions {
        /**
         * This static list is shared across tests and has no resetter, so every test that applies
         * this shadow assigns it before launching; its default is empty.
         */
        static List<Integer> offered = List.of();
        @Implementation protected List<Integer> getSupportedExtensions() {return offered;}
    }

    /**
     * Unlike CameraTestHost.click, this runs idle(), which moves the main clock by 300 ms six
     * times (1.8 s), so delayed engine work such as saves and rebinds completes before the next
     * assertion.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        CameraTestHost.idle();
    }

    /**
     * The stream is bound to the collection URI with "/1" appended, so it only receives bytes when
     * the item written gets that id, as the first insert in each test does; register it before the
     * capture.
     */
    private static ByteArrayOutputStream mediaItem(Activity a, Uri collection) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(collection + "/1"), out);
        return out;
    }

    /**
     * A file in the app cache, handed to the capture intents as a file: URI in EXTRA_OUTPUT.
     */
    private static File callerFile(String name) {return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);}

    @Test public void shutterSavesTheCameraXPhotoThroughMediaStoreWriter() {
        CameraActivity a = CameraTestHost.launch().get();
        ByteArrayOutputStream saved = mediaItem(a, MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
        click(a, R.id.shutter);
        assertEquals(a.getString(R.string.saved), text(a, R.id.status));
        // FF D8 is the JPEG start-of-image marker, so the saved bytes begin as a JPEG.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(saved.toByteArray(), 2));
        // The first insert into the resolver is the photo's MediaStore row.
        ContentValues v = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The new-picture broadcast must be the first broadcast the application sent.
        assertEquals(Camera.ACTION_NEW_PICTURE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test public void imageContractWritesStraightToTheCallersUri() throws Exception {
        File out = callerFile("still.jpg");
        CameraActivity a = CameraTestHost.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)), CameraTestHost.backCamera()).get();
        click(a, R.id.shutter);
        // With an EXTRA_OUTPUT the capture finishes with RESULT_OK, the JPEG lands in the caller's
        // file and no MediaStore row is inserted.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals((byte) 0xD8, Files.readAllBytes(out.toPath())[1]);
        assertTrue(shadowOf(a.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test @Config(shadows = LensExtensions.class)
    public void nightBindsItsExtensionAndPhotoReturnsToAuto() {
        // Only night is offered, so the night mode button shows and the portrait button stays
        // hidden.
        LensExtensions.offered = List.of(CameraExtensionCharacteristics.EXTENSION_NIGHT);
        ActivityController<CameraActivity> c = CameraTestHost.launch();
        CameraActivity a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.mode_night).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.mode_portrait).getVisibility());
        click(a, R.id.mode_night);
        // A restarted engine reports what it is bound with.
        c.pause().resume();
        CameraTestHost.idle();
        assertEquals(a.getString(R.string.mode_night), text(a, R.id.extension));
        click(a, R.id.mode_photo);
        c.pause().resume();
        CameraTestHost.idle();
        assertEquals(a.getString(R.string.quality_auto), text(a, R.id.extension));
        click(a, R.id.mode_portrait);
        // performClick reaches the portrait button even though it is GONE; the message is compared
        // as a literal, not a resource, so changing its wording breaks this line.
        assertEquals("Portrait processing unavailable on this lens", text(a, R.id.status));
    }

    @Test public void videoEngineRecordsPausesAndSavesAnMp4() {
        CameraActivity a = CameraTestHost.launch().get();
        click(a, R.id.mode_video);
        assertEquals(text(a, R.id.video_profile), text(a, R.id.status));
        // The status must be the profile label, not a generic mode name.
        assertFalse("VIDEO".equals(text(a, R.id.status)));
        ByteArrayOutputStream saved = mediaItem(a, MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
        click(a, R.id.shutter);
        assertTrue(a.findViewById(R.id.pause_video).isEnabled());
        // A profile tap while recording waits for the end, with no still over the live preview.
        click(a, R.id.video_profile);
        // transitionFrame is read by reflection from a private field, so renaming that field fails
        // here at run time, not at compile time.
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(a, "transitionFrame")).getVisibility());
        click(a, R.id.pause_video);
        assertEquals(a.getString(R.string.resume_video), text(a, R.id.pause_video));
        click(a, R.id.pause_video);
        assertEquals(a.getString(R.string.pause_video), text(a, R.id.pause_video));
        click(a, R.id.shutter);
        assertEquals(a.getString(R.string.saved), text(a, R.id.status));
        // Bytes 4 to 7 of an MP4 file hold the "ftyp" box type, so the saved stream starts as an
        // MP4.
        assertEquals("ftyp", new String(saved.toByteArray(), 4, 4));
        Intent news = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Camera.ACTION_NEW_VIDEO, news.getAction());
    }

    /**
     * The contract asks for at most 1 second and 100 bytes; the file must end up exactly 100 bytes
     * long without a stop click.
     */
    @Test public void videoContractPassesItsLimitsAndUri() {
        File out = callerFile("clip.mp4");
        CameraActivity a = CameraTestHost.launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)).putExtra(MediaStore.EXTRA_DURATION_LIMIT, 1)
                .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 100L), CameraTestHost.backCamera()).get();
        // The contract's start runs the CameraX video engine, which takes the limits.
        click(a, R.id.shutter);
        // No stop: the one-second limit ends the recording, cut at the size limit.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals(100, out.length());
    }

    @Test public void videoContractEngineErrorCancels() {
        // Nothing is registered for this content URI, so writing the clip fails and the contract
        // ends with RESULT_CANCELED.
        CameraActivity a = CameraTestHost.launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://nowhere/clip.mp4")), CameraTestHost.backCamera()).get();
        click(a, R.id.mode_video);
        click(a, R.id.shutter);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test public void controlsReachTheLiveEngineAndAnErrorFallsBackToCamera2() {
        CameraActivity a = CameraTestHost.launch().get();
        click(a, R.id.flash);
        assertTrue(a.findViewById(R.id.flash).isSelected());
        click(a, R.id.zoom_05);
        assertEquals("0.5x", text(a, R.id.zoom_label));
        View preview = a.findViewById(R.id.preview_camerax);
        long t = SystemClock.uptimeMillis();
        // A DOWN then UP at the same point 10 ms apart is a tap, which the CameraX preview answers
        // with a focus request.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(a.getString(R.string.focusing), text(a, R.id.status));
        // The host has no front camera: binding it fails and Camera2 takes over, then CameraX
        // comes back on the back lens after Camera2's onReady.
        a.findViewById(R.id.switch_camera).performClick();
        assertEquals("Camera unavailable", text(a, R.id.status));
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.preview_camera2).getVisibility());
        CameraTestHost.idle();
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Camera2 failing to open for a hand-over gives the camera back to CameraX.
        shadowOf(a.getSystemService(CameraManager.class)).removeCamera(CameraTestHost.BACK_CAMERA);
        a.findViewById(R.id.shutter).performLongClick();
        assertEquals("Unable to open camera", text(a, R.id.status));
        assertEquals(View.VISIBLE, preview.getVisibility());
    }

    private static Activity hostWithBackCamera() {
        // A plain Activity, not CameraActivity, so the controllers are tested on their own with
        // the host back camera.
        Activity a = Robolectric.setupActivity(Activity.class);
        shadowOf(a.getSystemService(CameraManager.class)).addCamera(CameraTestHost.BACK_CAMERA, CameraTestHost.backCamera());
        return a;
    }

    @Test @Config(shadows = LensExtensions.class)
    public void qualityRulesStaleStartZoomRangeAndOneExtension() {
        LensExtensions.offered = List.of(CameraExtensionCharacteristics.EXTENSION_NIGHT, CameraExtensionCharacteristics.EXTENSION_BOKEH);
        Activity a = hostWithBackCamera();
        List<String> events = new ArrayList<>();
        CameraXQualityController q = new CameraXQualityController(a, new PreviewView(a, null), new CameraXQualityController.Listener() {
            @Override public void onReady(float min, float max, boolean night) {events.add("ready " + min + "-" + max + " " + night);}
            @Override public void onNightRecommendation(boolean on) {events.add("night " + on);}
            @Override public void onSaved(Uri uri, String mime) {events.add(mime);}
            @Override public void onError(String message, Throwable error) {events.add(message);}
        });
        // A restart before the provider arrives binds once, not once per start.
        q.start();
        q.stop();
        q.start();
        CameraTestHost.idle();
        // 0.5 to 8.0 is backCamera's zoom range; true follows from night being among the offered
        // extensions.
        assertEquals(List.of("ready 0.5-8.0 true"), events);
        // Zoom requests outside the range are clamped: 20 becomes 8 and 0.1 becomes 0.5.
        q.setZoomRatio(20f);
        assertEquals(8f, q.getZoomRatio(), 0f);
        q.setZoomRatio(0.1f);
        assertEquals(0.5f, q.getZoomRatio(), 0f);
        // Night and portrait exclude each other: enabling one turns the other off.
        q.setNightEnabled(true);
        q.setPortraitEnabled(true);
        assertFalse(q.isNightEnabled());
        q.setNightEnabled(true);
        assertFalse(q.isPortraitEnabled());
        assertTrue(q.isNightEnabled());
        q.close();
    }

    @Test public void videoRulesNewProfileWaitsForTheRecordingAndStopSavesIt() {
        Activity a = hostWithBackCamera();
        List<String> events = new ArrayList<>();
        CameraXVideoController v = new CameraXVideoController(a, new PreviewView(a, null), new CameraXVideoController.Listener() {
            @Override public void onReady(String label, boolean hdr, boolean stabilized, float min, float max) {events.add(label);}
            @Override public void onRecordingStarted() {events.add("started");}
            @Override public void onRecordingPaused(boolean paused) {events.add("paused " + paused);}
            @Override public void onSaved(Uri uri, String mime) {events.add(mime);}
            @Override public void onError(String message, Throwable error) {events.add(message);}
        });
        // The returned stream is not needed; registering it gives the recording somewhere to be
        // written, so the save succeeds.
        mediaItem(a, MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
        v.start();
        CameraTestHost.idle();
        v.startRecording(false, null, 0, 0);
        // A profile requested while recording waits; stop() saves the clip, and the next start
        // binds the new profile.
        v.setRequestedProfile(new VideoProfile(1920, 1080, 30, 16_000_000, 2, 0, 0, 3, 8, 0, "1080p30 AVC"));
        CameraTestHost.idle();
        assertTrue(v.isRecording());
        v.stop();
        CameraTestHost.idle();
        v.start();
        CameraTestHost.idle();
        // Events 0 to 3 are the first bound profile, the recording start, the saved clip and the
        // new profile after the restart.
        assertEquals(List.of("720p30 AVC", "started", "video/mp4", "1080p30 AVC"), events);
        // A profile chosen while the engine records is bound once that recording ends.
        v.startRecording(false, null, 0, 0);
        v.setRequestedProfile(new VideoProfile(3840, 2160, 30, 40_000_000, 2, 0, 0, 3, 8, 0, "2160p30 AVC"));
        v.stopRecording();
        CameraTestHost.idle();
        // Events 4 to 6 come from the second round: the 2160p profile is bound only after
        // stopRecording saves the clip.
        assertEquals(List.of("started", "video/mp4", "2160p30 AVC"), events.subList(4, events.size()));
        // A start right after a stop: the first Finalize leaves the second recording running, and
        // the new profile waits for the second's end.
        v.startRecording(false, null, 0, 0);
        v.setRequestedProfile(new VideoProfile(1280, 720, 30, 8_000_000, 2, 0, 0, 3, 8, 0, "720p30 AVC"));
        v.stopRecording();
        // This start comes right after a stop, before any idle, so the first recording's finalize
        // must not end this new recording.
        v.startRecording(false, null, 0, 0);
        CameraTestHost.idle();
        assertTrue(v.isRecording());
        v.stopRecording();
        CameraTestHost.idle();
        // Events 7 onward show two full recordings before the 720p profile is bound, so the
        // request waits for the end of the second one.
        assertEquals(List.of("started", "video/mp4", "started", "video/mp4", "720p30 AVC"), events.subList(7, events.size()));
        v.close();
    }
}
