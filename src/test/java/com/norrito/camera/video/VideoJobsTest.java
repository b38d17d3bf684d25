/*
 * Robolectric tests for the video paths reached from CameraActivity: Camera2 recording with pause,
 * mic, audio zoom and stabilisation; hand-over between CameraX and Camera2 for quick video and
 * maximum-resolution stills; the video-capture and motion-photo intents; time lapse; profile
 * cycling including HLG; and the profile selectors and recorders used directly. Recorder shadows
 * MediaRecorder and keeps the values it is given. Profiles serves CamcorderProfile.getAll from a
 * static per-quality map that each test fills. Camera2JobsTest's shadows capture session requests.
 * Published items go into a SavingTest.Media provider.
 */
package com.norrito.camera.video;

import static android.hardware.camera2.CameraCharacteristics.*;
import static com.norrito.camera.CameraTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.media.MediaRecorder;
import android.media.MicrophoneDirection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import com.norrito.camera.CameraActivity;
import com.norrito.camera.R;
import com.norrito.camera.camera.Camera2JobsTest;
import com.norrito.camera.storage.SavingTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Video jobs driven from CameraActivity, and the profile rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoJobsTest.Recorder.class, VideoJobsTest.Profiles.class,
        Camera2JobsTest.Session.class, Camera2JobsTest.Jpeg.class})
public class VideoJobsTest {
    /** The host's MediaRecorder, keeping what the framework recorder would be told. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Each constructor overwrites this, so it always holds the most recently built recorder. A
         * second recording replaces it.
         */
        static Recorder last;
        double captureRate;
        boolean paused;
        /**
         * NaN and -1 mark values the app never set.
         */
        float field = Float.NaN;
        int direction = -1;
        @Implementation protected void __constructor__(Context c) { last = this; }
        @Implementation protected void setCaptureRate(double fps) { captureRate = fps; }
        @Implementation protected void pause() { paused = true; }
        @Implementation protected void resume() { paused = false; }
        /**
         * Returning true reports success to the caller.
         */
        @Implementation protected boolean setPreferredMicrophoneDirection(int d) { direction = d; return true; }
        @Implementation protected boolean setPreferredMicrophoneFieldDimension(float f) { field = f; return true; }
    }

    /** The device's camcorder profiles by quality. */
    @Implements(CamcorderProfile.class)
    public static class Profiles {
        /**
         * Static and keyed by CamcorderProfile quality; a quality that is absent returns null. It
         * is cleared before every test.
         */
        static final Map<Integer, EncoderProfiles> all = new HashMap<>();
        @Implementation protected static EncoderProfiles getAll(String cameraId, int quality) { return all.get(quality); }
    }

    /** The stream map's high-speed sizes, each at 120 and 240 fps and one variable range. */
    @Implements(StreamConfigurationMap.class)
    public static class HighSpeedMap {
        @Implementation protected Size[] getHighSpeedVideoSizes() { return new Size[] {new Size(1280, 720), new Size(1920, 1080)}; }
        @SuppressWarnings("unchecked")
        @Implementation protected Range<Integer>[] getHighSpeedVideoFpsRangesFor(Size s) {
            // Only the fixed 120 and 240 ranges qualify as high-speed profiles; the variable
            // 30–240 range and the fixed 60 do not.
            return new Range[] {new Range<>(30, 240), new Range<>(60, 60), new Range<>(120, 120), new Range<>(240, 240)};
        }
    }

    // Registered under the "media" authority, so MediaStore inserts land in items.
    private final SavingTest.Media media = Robolectric.setupContentProvider(SavingTest.Media.class, "media");

    // Profiles.all is static, so entries would otherwise leak from one test into the next.
    @Before public void noProfiles() { Profiles.all.clear(); }

    @Test public void camera2VideoRecordsPausesAndPublishesWithMicAudioZoomAndStabilisation() {
        CameraCharacteristics c = backCamera();
        // The camera lists modes 0, 1 and 2.
        shadowOf(c).set(CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[] {0, 1, 2});
        CameraActivity a = camera2(c);
        // The first click turns stabilisation off, so it starts on; the second turns it on again.
        click(a, R.id.stabilization);
        assertEquals(a.getString(R.string.stabilization_off), text(a, R.id.stabilization));
        click(a, R.id.stabilization);
        assertEquals(a.getString(R.string.stabilization_on), text(a, R.id.stabilization));
        // A long press on the shutter starts a quick video.
        a.findViewById(R.id.shutter).performLongClick();
        settle();
        assertEquals(a.getString(R.string.quick_video_started), status(a));
        Recorder r = Recorder.last;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, r.getAudioSource());
        // The back camera records with the microphone aimed away from the user.
        assertEquals(MicrophoneDirection.MIC_DIRECTION_AWAY_FROM_USER, r.direction);
        // Mode 1 is CONTROL_VIDEO_STABILIZATION_MODE_ON.
        assertEquals(1, (int) Camera2JobsTest.Session.repeating.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
        click(a, R.id.lens);
        // The expected ln 2 / ln 8 = 1/3 is the log-scaled field dimension for a 2x zoom on an 8x
        // maximum, so the lens button is expected to reach 2x.
        assertEquals(Math.log(2) / Math.log(8), r.field, 1e-4);
        click(a, R.id.audio_zoom);
        // With audio zoom off, the field dimension is set back to 0.
        assertEquals(0f, r.field, 0);
        click(a, R.id.mic);
        assertEquals(a.getString(R.string.mic_on), text(a, R.id.mic));
        click(a, R.id.pause_video);
        assertTrue(r.paused);
        assertEquals(a.getString(R.string.resume_video), text(a, R.id.pause_video));
        click(a, R.id.pause_video);
        // A second pause click resumes the recorder.
        assertEquals(false, r.paused);
        click(a, R.id.shutter);
        // A short press stops the clip and publishes it.
        assertEquals(a.getString(R.string.saved), status(a));
        ContentValues item = media.items.values().iterator().next();
        assertEquals("video/mp4", item.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // IS_PENDING 0 means the clip was published, not left pending.
        assertEquals(0, (int) item.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        click(a, R.id.mic);
        a.findViewById(R.id.shutter).performLongClick();
        idle();
        // With the mic toggled again, the next recording builds a new recorder that uses the
        // DEFAULT source.
        assertEquals(MediaRecorder.AudioSource.DEFAULT, Recorder.last.getAudioSource());
    }

    @Test public void quickVideoAndMaximumResolutionTakeTheCameraFromCameraX() {
        // Ultra-high-resolution and manual-sensor capabilities, plus an 8000 × 6000 JPEG size in
        // the maximum-resolution map.
        CameraCharacteristics c = backCamera(REQUEST_AVAILABLE_CAPABILITIES_ULTRA_HIGH_RESOLUTION_SENSOR,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
        shadowOf(c).set(SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_BLOB, new Size(8000, 6000)).build());
        shadowOf(c).set(CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[] {0, 1});
        Profiles.all.put(CamcorderProfile.QUALITY_720P, sdr(1280, 720));
        Profiles.all.put(CamcorderProfile.QUALITY_1080P, sdr(1920, 1080));
        CameraActivity a = launch(new Intent(Intent.ACTION_MAIN), c).get();
        // One click moves from the first profile, 1080p, to 720p.
        click(a, R.id.video_profile);
        // Only modes 0 and 1 exist; this click turns stabilisation off, so the repeating request
        // must carry 0.
        click(a, R.id.stabilization);
        a.findViewById(R.id.shutter).performLongClick();
        idle();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Recorder.last.getState());
        // The chosen profile and stabilisation carry over the hand-over.
        assertEquals("720p30 AVC", text(a, R.id.video_profile));
        assertEquals(720, Recorder.last.getVideoHeight());
        assertEquals(0, (int) Camera2JobsTest.Session.repeating.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
        click(a, R.id.shutter);
        ContentValues clip = media.items.values().iterator().next();
        // The clip must be MP4 and no longer pending; both are checked in one string.
        assertEquals("video/mp4 0", clip.getAsString(MediaStore.MediaColumns.MIME_TYPE) + " " + clip.get(MediaStore.MediaColumns.IS_PENDING));
        // The end of the quick video gives the camera back to the CameraX photo engine.
        assertEquals(View.VISIBLE, a.findViewById(R.id.preview_camerax).getVisibility());
        click(a, R.id.max_resolution);
        // The maximum-resolution button issues a single capture in maximum-resolution pixel mode.
        CaptureRequest still = Camera2JobsTest.Session.single;
        assertEquals(CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION, (int) still.get(CaptureRequest.SENSOR_PIXEL_MODE));
        Surface target = still.getTargets().iterator().next();
        // Posting a canvas to the capture's target surface delivers a frame to its reader, so the
        // save can complete.
        target.unlockCanvasAndPost(target.lockCanvas(null));
        settle();
        assertEquals(a.getString(R.string.saved), status(a));
        // The clip plus the still.
        assertEquals(2, media.items.size());
        // A profile chosen while Pro holds the camera is the one the video engine binds after Pro.
        click(a, R.id.mode_video);
        click(a, R.id.pro);
        click(a, R.id.video_profile);
        click(a, R.id.pro);
        assertEquals(View.VISIBLE, a.findViewById(R.id.preview_camerax).getVisibility());
        assertEquals("1080p30 AVC", text(a, R.id.video_profile));
        // The status line also shows the chosen profile's label.
        assertEquals("1080p30 AVC", status(a));
    }

    @Test public void videoContractOnCamera2EndsTheClipAtTheCallersLimit() {
        // A 15-second limit and a 5,000,000-byte limit come with the capture intent.
        CameraActivity a = launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15)
                .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 5_000_000L), backCamera(REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)).get();
        // Pro moves recording onto Camera2.
        click(a, R.id.pro);
        click(a, R.id.shutter);
        Recorder r = Recorder.last;
        // Seconds are converted to milliseconds: 15 × 1000 = 15,000.
        assertEquals(15_000 + " " + 5_000_000L, r.getMaxDuration() + " " + r.getMaxFileSize());
        // Sends the recorder's max-duration info event, which must end the clip and return the
        // result.
        r.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(0, (int) media.items.values().iterator().next().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test public void timeLapseSpeedCyclesAndRecordsAtFpsOverSpeed() {
        CameraActivity a = launch().get();
        click(a, R.id.mode_timelapse);
        List<String> speeds = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            click(a, R.id.timelapse_speed);
            speeds.add(text(a, R.id.timelapse_speed));
        }
        // Four clicks cycle 30x, 120x, 5x, 10x, so the cycle starts at 10x.
        assertEquals(List.of("30x", "120x", "5x", "10x"), speeds);
        click(a, R.id.timelapse_speed);
        // Two more clicks go from 10x to 30x to 120x.
        click(a, R.id.timelapse_speed);
        click(a, R.id.shutter);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Recorder.last.getState());
        // The camera captures at 30 / 120 = 0.25 fps and plays back at 30 fps.
        assertEquals(30 / 120.0, Recorder.last.captureRate, 1e-9);
        assertEquals(30, Recorder.last.getVideoFrameRate());
        // A zoom tap while recording leaves the recorder's request in place.
        click(a, R.id.zoom_2);
        // The repeating request keeps its two targets, the preview and the recorder's surface.
        assertEquals(2, Camera2JobsTest.Session.repeating.getTargets().size());
        click(a, R.id.shutter);
        assertEquals(a.getString(R.string.saved), status(a));
    }

    @Test public void motionPhotoContractWritesStillAndClipToTheCallersUri() throws Exception {
        File out = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "motion.jpg");
        String action = "android.provider.action.MOTION_PHOTO_CAPTURE";
        // The caller's output is a file Uri in the cache directory.
        CameraActivity a = launch(new Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)), backCamera()).get();
        click(a, R.id.shutter);
        idle();
        Surface still = Camera2JobsTest.Session.single.getTargets().iterator().next();
        still.unlockCanvasAndPost(still.lockCanvas(null));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String written = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so the check finds the JPEG start bytes FF D8 and
        // the motion-photo XMP flag.
        assertTrue(written.startsWith("\u00ff\u00d8") && written.contains("GCamera:MotionPhoto=\"1\""));

        // Clears the back camera from the shadow CameraManager before the second launch passes its
        // characteristics again.
        shadowOf(a.getSystemService(CameraManager.class)).removeCamera(BACK_CAMERA);
        CameraActivity noOutput = launch(new Intent(action), backCamera()).get();
        // Without EXTRA_OUTPUT, the activity finishes at once with RESULT_CANCELED.
        assertTrue(noOutput.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noOutput).getResultCode());
    }

    @Test public void profileButtonCyclesTheCamerasProfilesAndHlgIsReady() {
        Profiles.all.put(CamcorderProfile.QUALITY_720P, sdr(1280, 720));
        Profiles.all.put(CamcorderProfile.QUALITY_1080P, sdr(1920, 1080));
        CameraActivity a = launch(new Intent(Intent.ACTION_MAIN), hlgCamera()).get();
        List<String> labels = new ArrayList<>(List.of(text(a, R.id.video_profile)));
        for (int i = 0; i < 3; i++) {
            click(a, R.id.video_profile);
            labels.add(text(a, R.id.video_profile));
        }
        // The AVC profiles are listed first and the HLG10 ones follow, each set from largest to
        // smallest.
        assertEquals(List.of("1080p30 AVC", "720p30 AVC", "1080p30 HLG10", "720p30 HLG10"), labels);
        assertEquals(a.getString(R.string.hdr_video_ready), status(a));

        shadowOf(a.getSystemService(CameraManager.class)).removeCamera(BACK_CAMERA);
        CameraActivity contract = launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0), hlgCamera()).get();
        assertEquals("720p30 AVC", text(contract, R.id.video_profile));
    }

    @Test public void profileSelectorFallsBackAndListsHlgOnlyWhenTheCameraDoes() {
        List<VideoProfile> none = VideoProfileSelector.query("0", backCamera());
        // With no device profiles, the selector falls back to one 720p30 AVC entry.
        assertEquals(1, none.size());
        assertEquals("720p30 AVC", none.get(0).label);
        Profiles.all.put(CamcorderProfile.QUALITY_2160P, sdr(3840, 2160));
        // A single 2160p profile replaces the fallback, so there is still one entry.
        assertEquals(1, VideoProfileSelector.query("0", backCamera()).size());
        List<VideoProfile> hlg = VideoProfileSelector.query("0", hlgCamera());
        assertEquals("2160p30 HLG10", hlg.get(1).label);
        // An HLG entry counts as both HDR and HEVC.
        assertTrue(hlg.get(1).isHdr() && hlg.get(1).isHevc());
    }

    @Config(shadows = HighSpeedMap.class)
    @Test public void highSpeedProfilesNeedTheCapabilityAndAFixedRateOf120OrMore() {
        // Without the constrained high-speed capability, no profiles are listed.
        assertTrue(HighSpeedProfileSelector.query(backCamera()).isEmpty());
        List<String> labels = new ArrayList<>();
        for (HighSpeedProfile p : HighSpeedProfileSelector.query(backCamera(REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO)))
            labels.add(p.label);
        // Two sizes at two rates give four profiles: 240 fps before 120, then larger before
        // smaller.
        assertEquals(List.of("1080p240", "720p240", "1080p120", "720p120"), labels);
    }

    @Test public void slowMotionAndHdrRecordersPrepareOnTheHost() throws Exception {
        Activity a = Robolectric.setupActivity(Activity.class);
        SlowMotionRecorder slow = new SlowMotionRecorder(a);
        // 1080p at 240 fps, with 90 passed as the orientation.
        slow.prepare(new HighSpeedProfile(1920, 1080, 240), 90);
        assertEquals(240.0, Recorder.last.captureRate, 0);
        // Frames captured at 240 are written at 30 fps, which slows playback eightfold.
        assertEquals(30, Recorder.last.getVideoFrameRate());
        assertEquals(MediaRecorder.AudioSource.DEFAULT, Recorder.last.getAudioSource());
        slow.abort();
        HdrVideoRecorder hdr = new HdrVideoRecorder(a);
        hdr.prepare(VideoProfileSelector.query("0", hlgCamera()).get(0), 90, false);
        // Preparing the HDR recorder inserts a pending media item; aborting it removes that item.
        assertEquals(1, (int) media.items.values().iterator().next().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        hdr.abort();
        assertTrue(media.items.isEmpty());
    }

    private static CameraCharacteristics hlgCamera() {
        CameraCharacteristics c = backCamera();
        shadowOf(c).set(REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES, new DynamicRangeProfiles(
                new long[] {DynamicRangeProfiles.HLG10, 0, 0}));
        return c;
    }

    /** An H.264 30 fps profile with AAC audio, as a device lists it. */
    private static EncoderProfiles sdr(int w, int h) {
        // Hidden constructors are called by reflection with H.264, the given size, 30 fps, a
        // 10,000,000 bit rate and a final 1.
        EncoderProfiles.VideoProfile video = ReflectionHelpers.callConstructor(EncoderProfiles.VideoProfile.class,
                ClassParameter.from(int.class, MediaRecorder.VideoEncoder.H264), ClassParameter.from(int.class, w),
                ClassParameter.from(int.class, h), ClassParameter.from(int.class, 30),
                ClassParameter.from(int.class, 10_000_000), ClassParameter.from(int.class, 1));
        // A 30-second duration, MPEG-4 output, the one video profile and no audio profiles.
        return ReflectionHelpers.callConstructor(EncoderProfiles.class, ClassParameter.from(int.class, 30),
                ClassParameter.from(int.class, MediaRecorder.OutputFormat.MPEG_4),
                ClassParameter.from(EncoderProfiles.VideoProfile[].class, new EncoderProfiles.VideoProfile[] {video}),
                ClassParameter.from(EncoderProfiles.AudioProfile[].class, new EncoderProfiles.AudioProfile[0]));
    }
}
