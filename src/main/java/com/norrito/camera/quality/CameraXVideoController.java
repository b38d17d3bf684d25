package com.norrito.camera.quality;

import android.app.Activity;
import android.content.ContentValues;
import android.media.EncoderProfiles;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Range;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.Preview;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileDescriptorOutputOptions;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapabilities;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;

import com.norrito.camera.storage.MediaStoreWriter;
import com.norrito.camera.video.VideoProfile;

import java.io.FileNotFoundException;
import java.io.IOException;

/** The CameraX video engine: the requested profile's quality, HLG when the lens has it, pause and limits. */
public class CameraXVideoController extends CameraXEngine {
    public interface Listener {
        void onReady(String label, boolean hdr, boolean stabilized, float minZoom, float maxZoom);
        void onRecordingStarted();
        void onRecordingPaused(boolean paused);
        void onSaved(Uri uri, String mime);
        void onError(String message, Throwable error);
    }

    private final Listener listener;
    private VideoProfile profile = new VideoProfile(1280, 720, 30, 8_000_000, MediaRecorder.VideoEncoder.H264, 0,
            EncoderProfiles.VideoProfile.HDR_NONE, MediaRecorder.AudioEncoder.AAC, 8, EncoderProfiles.VideoProfile.YUV_420,
            "720p30 AVC");
    private VideoProfile boundProfile;
    private Preview preview;
    private VideoCapture<Recorder> videoCapture;
    private boolean hdr, stabilized, paused;
    private Recording recording;
    private ParcelFileDescriptor callerFile;
    private Uri callerUri;

    public CameraXVideoController(Activity activity, PreviewView previewView, Listener listener) {
        super(activity, previewView);
        this.listener = listener;
    }

    /** Applied at once unless a recording runs; then when that recording ends. */
    public void setRequestedProfile(VideoProfile profile) {
        this.profile = profile;
        if (recording == null) rebind();
    }

    @Override Camera bind(CameraSelector selector, int rotation) {
        VideoCapabilities caps = Recorder.getVideoCapabilities(provider.getCameraInfo(selector));
        boundProfile = profile;
        hdr = profile.isHdr() && caps.getSupportedDynamicRanges().contains(DynamicRange.HLG_10_BIT);
        stabilized = caps.isStabilizationSupported();
        int shortSide = Math.min(profile.width, profile.height);
        Quality quality = shortSide >= 2160 ? Quality.UHD : shortSide >= 1080 ? Quality.FHD : shortSide >= 720 ? Quality.HD : Quality.SD;
        Recorder recorder = new Recorder.Builder()
                .setQualitySelector(QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(quality))).build();
        videoCapture = new VideoCapture.Builder<>(recorder)
                .setDynamicRange(hdr ? DynamicRange.HLG_10_BIT : DynamicRange.SDR)
                .setVideoStabilizationEnabled(stabilized)
                .setTargetFrameRate(new Range<>(profile.fps, profile.fps))
                .setTargetRotation(rotation).build();
        preview = new Preview.Builder().setTargetRotation(rotation).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        return bind(selector, preview, videoCapture);
    }

    @Override void ready(float minZoom, float maxZoom) {listener.onReady(profile.label, hdr, stabilized, minZoom, maxZoom);}

    @Override void fail(String message, Throwable error) {listener.onError(message, error);}

    /** Limits of 0 mean none; a caller's Uri is written directly, else a new MediaStore video. */
    public void startRecording(boolean audio, Uri directOutput, long durationLimitMs, long sizeLimitBytes) {
        if (camera == null || recording != null) return;
        try {
            PendingRecording pending;
            if (directOutput != null) {
                callerFile = activity.getContentResolver().openFileDescriptor(directOutput, "rwt");
                if (callerFile == null) throw new FileNotFoundException(directOutput.toString());
                callerUri = directOutput;
                pending = videoCapture.getOutput().prepareRecording(activity, new FileDescriptorOutputOptions.Builder(callerFile)
                        .setDurationLimitMillis(durationLimitMs).setFileSizeLimit(sizeLimitBytes).build());
            } else {
                ContentValues values = MediaStoreWriter.newItem("VID_", "mp4", "video/mp4");
                pending = videoCapture.getOutput().prepareRecording(activity, new MediaStoreOutputOptions.Builder(
                        activity.getContentResolver(), MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))
                        .setContentValues(values).setDurationLimitMillis(durationLimitMs).setFileSizeLimit(sizeLimitBytes).build());
            }
            if (audio) pending = pending.withAudioEnabled();
            paused = false;
            Recording[] own = new Recording[1];
            recording = own[0] = pending.start(activity.getMainExecutor(), event -> onEvent(event, own[0]));
        } catch (IOException | RuntimeException e) {
            closeCallerFile();
            fail("Recording failed", e);
        }
    }

    private void onEvent(VideoRecordEvent event, Recording source) {
        if (event instanceof VideoRecordEvent.Start) listener.onRecordingStarted();
        else if (event instanceof VideoRecordEvent.Pause) listener.onRecordingPaused(true);
        else if (event instanceof VideoRecordEvent.Resume) listener.onRecordingPaused(false);
        else if (event instanceof VideoRecordEvent.Finalize f) {
            // A Finalize ends only its own recording: another may have started since its stop.
            if (recording == source) { recording = null; paused = false; }
            Uri uri = callerUri != null ? callerUri : f.getOutputResults().getOutputUri();
            closeCallerFile();
            // Reaching a limit ends the recording normally: the clip is complete.
            int error = f.getError();
            if (error == VideoRecordEvent.ERROR_NONE || error == VideoRecordEvent.ERROR_DURATION_LIMIT_REACHED
                    || error == VideoRecordEvent.ERROR_FILE_SIZE_LIMIT_REACHED) listener.onSaved(uri, "video/mp4");
            else fail("Recording failed", f.getCause());
            if (recording == null && profile != boundProfile) rebind();
        }
    }

    private void closeCallerFile() {
        if (callerFile != null) try {callerFile.close();} catch (IOException ignored) {}
        callerFile = null;
        callerUri = null;
    }

    public void stopRecording() {
        if (recording != null) recording.stop();
        recording = null;
    }

    public void togglePause() {
        if (recording == null) return;
        if (paused) recording.resume(); else recording.pause();
        paused = !paused;
    }

    public boolean isRecording() {return recording != null;}

    /** A recording still running is stopped and saved first. */
    @Override public void stop() {
        stopRecording();
        super.stop();
    }

    public void updateTargetRotation() {
        int rotation = rotation();
        if (preview != null) preview.setTargetRotation(rotation);
        if (videoCapture != null) videoCapture.setTargetRotation(rotation);
    }
}
