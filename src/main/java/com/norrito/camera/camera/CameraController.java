/*
 * Runs one Camera2 device behind a TextureView preview and keeps at most one capture session alive
 * at a time. The session can be the standard preview, a vendor extension, RAW, maximum resolution,
 * normal or HLG10 video, slow motion, time-lapse or motion photo. start() creates the worker
 * threads and opens the camera chosen by facing and a capability score. onOpened builds the
 * readers, the preview surface and the first session, then reports capabilities through
 * Listener.onReady. Setters store state and rebuild either the repeating request or the whole
 * session, and applyCommon folds the shared state into each standard request. cameraGeneration and
 * sessionGeneration are bumped on every close or rebuild, so callbacks and delayed tasks from an
 * earlier device or session drop out. captureBusy lets only one still capture run at a time, and
 * stop() or close() tears everything down.
 */
package com.norrito.camera.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraExtensionSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.hardware.camera2.params.ExtensionSessionConfiguration;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.EncoderProfiles;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.norrito.camera.model.AePriorityMode;
import com.norrito.camera.model.ExtensionMode;
import com.norrito.camera.model.PhotoFormat;
import com.norrito.camera.processing.BestShotSelector;
import com.norrito.camera.storage.DngWriter;
import com.norrito.camera.storage.MediaStoreWriter;
import com.norrito.camera.util.AudioZoomMath;
import com.norrito.camera.util.CameraMath;
import com.norrito.camera.util.LongExposureMath;
import com.norrito.camera.util.OrientationUtil;
import com.norrito.camera.util.PreviewCoordinateMapper;
import com.norrito.camera.video.HdrVideoRecorder;
import com.norrito.camera.video.HighSpeedProfile;
import com.norrito.camera.video.HighSpeedProfileSelector;
import com.norrito.camera.video.MotionPhotoRecorder;
import com.norrito.camera.video.SlowMotionRecorder;
import com.norrito.camera.video.TimeLapseRecorder;
import com.norrito.camera.video.VideoProfile;
import com.norrito.camera.video.VideoProfileSelector;
import com.norrito.camera.video.VideoRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;

/**
 * Each method that touches device, session, readers or recorders is called from the camera handler
 * thread or from the caller's thread; the generation counters, not locks, keep stale work from
 * touching newer state.
 */
public final class CameraController implements AutoCloseable {
    /**
     * Host callbacks; onReady fires once per successful open with the preset zoom ratios and the
     * extension modes the opened camera supports, and many of the others are posted to the UI
     * thread.
     */
    public interface Listener {
        void onReady(CameraCapabilities capabilities, ExtensionCapabilities extensions,
                     List<Float> zoomPresets, List<ExtensionMode> modes, List<VideoProfile> videoProfiles);
        void onSaved(Uri uri, String mime);
        void onError(String message, Throwable error);
        void onFocusState(boolean active);
        void onNightRecommendation(boolean recommended);
        void onExtensionProgress(int percent, long estimatedDurationMs);
        void onExtensionPostview(byte[] jpeg);
    }
    /**
     * Receives a tightly packed luminance array of width times height bytes, copied from the
     * analysis reader's first plane and throttled by SCANNER_ANALYSIS_INTERVAL_NS.
     */
    public interface ScannerFrameListener { void onScannerFrame(byte[] y, int width, int height); }
    /**
     * Same packed luminance layout as the scanner listener, delivered at the slower
     * MONITOR_ANALYSIS_INTERVAL_NS rate and only while scanner analysis is off.
     */
    public interface MonitorFrameListener { void onMonitorFrame(byte[] y, int width, int height); }
    /**
     * A RAW capture fails if its image and its capture result have not both arrived within seven
     * seconds of the request.
     */
    private static final long RAW_TIMEOUT_MS = 7000L;
    /**
     * The motion photo still is requested 900 ms after the clip starts recording, and the clip
     * stops 1200 ms after that, 2100 ms from its start.
     */
    private static final long MOTION_PRE_ROLL_MS = 900L;
    private static final long MOTION_POST_ROLL_MS = 1200L;
    /**
     * The still's position inside the clip in microseconds: 900 ms times 1000 gives 900000, passed
     * to writeMotionPhoto.
     */
    private static final long MOTION_PRESENTATION_US = MOTION_PRE_ROLL_MS * 1000L;
    private final Activity activity;
    private final TextureView preview;
    private final Listener listener;
    private final CameraManager manager;
    private final MediaStoreWriter writer;
    private final DngWriter dngWriter;
    /**
     * Camera callbacks, session callbacks and delayed timeouts run on this thread's handler;
     * executor wraps the same handler for APIs that take an Executor.
     */
    private HandlerThread thread;
    private Handler handler;
    /**
     * Separate thread so scoring Best Shot JPEGs does not stall the camera handler; results are
     * posted back to handler before any shared field is touched.
     */
    private HandlerThread bestShotThread;
    /**
     * Analysis frames are copied on their own thread so the luminance copy and the frame listeners
     * do not delay camera callbacks.
     */
    private HandlerThread analysisThread;
    private Handler analysisHandler;
    private Handler bestShotHandler;
    private Executor executor;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CameraExtensionSession extensionSession;
    private ImageReader imageReader;
    private ImageReader rawReader;
    private ImageReader extensionReader;
    private ImageReader extensionPostviewReader;
    /**
     * Chosen in createExtensionSession as JPEG_R when the extension lists Ultra HDR sizes on API
     * 34 and up, otherwise JPEG; it also feeds the latency estimate in captureExtensionPhoto.
     */
    private int extensionOutputFormat = ImageFormat.JPEG;
    private Surface previewSurface;
    private SurfaceTexture previewTexture;
    /**
     * Placeholder until choosePreviewSize runs; the preview transform and tap-to-focus mapping
     * both read this size.
     */
    private Size previewSize = new Size(1920, 1080);
    private String cameraId;
    private CameraCharacteristics characteristics;
    private CameraCapabilities capabilities;
    private ExtensionCapabilities extensions;
    /**
     * Filled in onOpened; the first entry becomes the selected videoProfile, and
     * chooseMotionVideoProfile scans this list in order.
     */
    private List<VideoProfile> videoProfiles = Collections.emptyList();
    private List<HighSpeedProfile> highSpeedProfiles = Collections.emptyList();
    private TimeLapseRecorder timeLapseRecorder;
    private boolean timeLapseRecording;
    private SlowMotionRecorder slowMotionRecorder;
    private boolean slowMotionRecording;
    private int facing = CameraCharacteristics.LENS_FACING_BACK;
    private boolean flash;
    private boolean torchMode;
    private PhotoFormat format = PhotoFormat.JPEG;
    private ExtensionMode extensionMode = ExtensionMode.OFF;
    private VideoRecorder videoRecorder;
    private HdrVideoRecorder hdrVideoRecorder;
    private MotionPhotoRecorder motionRecorder;
    private VideoProfile videoProfile;
    /**
     * True only once a video or HLG10 recorder has started; updatePreview leaves the repeating
     * request alone while it is set.
     */
    private boolean recording;
    /**
     * Set while openCamera is pending so a second open() call before the callback does not open
     * the device twice.
     */
    private boolean opening;
    /**
     * Set by each still path before its request and cleared when the image is saved, the capture
     * fails, or the camera closes; capture entry points return early while it is set.
     */
    private boolean captureBusy;
    private float zoomRatio = 1f;
    private int exposureCompensation;
    /**
     * The RAW result and the RAW image arrive through different callbacks; tryFinishRaw writes the
     * DNG only when both fields are filled, whatever their arrival order.
     */
    private TotalCaptureResult pendingRawResult;
    private Image pendingRawImage;
    private Runnable rawTimeout;
    /**
     * Incremented by open() and by closeCamera(); a device callback compares its captured token so
     * a device from an earlier open is closed or ignored.
     */
    private int cameraGeneration;
    /**
     * Counts scheduled reopen attempts, capped at three, and reset to zero when a device opens.
     */
    private int reopenAttempts;
    /**
     * Incremented by closeSessions() and by each session build; session callbacks and delayed
     * motion, RAW and focus tasks carry the value they started with and do nothing once it
     * differs.
     */
    private int sessionGeneration;
    private boolean proMode;
    /**
     * Manual values survive a camera switch and are re-clamped to the new camera's ranges in
     * open().
     */
    private int manualIso = 100;
    private long manualExposureNs = 10_000_000L;
    /**
     * Lens focus distance in diopters as Camera2 defines it, so 0 means infinity and larger values
     * focus closer, up to minFocusDistance.
     */
    private float manualFocusDistance;
    private boolean awbLock;
    private AePriorityMode aePriorityMode = AePriorityMode.AUTO;
    private boolean manualCctEnabled;
    private int colorTemperatureKelvin = 5000;
    /**
     * Tint for CCT white balance, kept within -50 to 50 by setManualWhiteBalance.
     */
    private int colorTint;
    private int extensionStrength = 100;
    private boolean videoAudioEnabled = true;
    private boolean audioZoomEnabled = true;
    private int videoStabilizationMode = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
    /**
     * While set, the photo reader hands its JPEG to the motion photo assembly instead of saving it
     * on its own.
     */
    private boolean motionCaptureActive;
    private byte[] pendingMotionJpeg;
    private File pendingMotionVideo;
    private Runnable motionTimeout;
    private ImageReader maxResolutionReader;
    private ImageReader analysisReader;
    private boolean scannerAnalysisEnabled;
    private ScannerFrameListener scannerFrameListener;
    private boolean monitorAnalysisEnabled;
    private MonitorFrameListener monitorFrameListener;
    /**
     * Time of the last delivered analysis frame; 0 means the next frame is delivered at once,
     * which is why the enable methods reset it.
     */
    private long lastAnalysisNs;
    /**
     * At most one scanner frame every 120 ms, about eight per second.
     */
    private static final long SCANNER_ANALYSIS_INTERVAL_NS = 120_000_000L;
    /**
     * At most one monitor frame every 240 ms, about four per second.
     */
    private static final long MONITOR_ANALYSIS_INTERVAL_NS = 240_000_000L;
    /**
     * Long side over short side, so 4:3 is stored as 1.333 whichever way round the host gives it.
     */
    private float previewTargetRatio = 4f / 3f;
    private static final int BEST_SHOT_BURST_COUNT = 5;
    private static final long BEST_SHOT_TIMEOUT_MS = 6000L;
    private boolean bestShotActive;
    /**
     * Counts down once per burst frame, whether scored or failed; the burst finishes when it
     * reaches zero.
     */
    private int bestShotRemaining;
    private byte[] bestShotBestJpeg;
    /**
     * Negative infinity so the first scored frame always beats it.
     */
    private double bestShotBestScore = Double.NEGATIVE_INFINITY;
    private Runnable bestShotTimeout;
    /**
     * Only fetches the camera service and builds the writers; no thread starts and no camera opens
     * until start().
     */
    public CameraController(Activity activity, TextureView preview, Listener listener) {
        this.activity = activity;
        this.preview = preview;
        this.listener = listener;
        manager = (CameraManager) activity.getSystemService(Activity.CAMERA_SERVICE);
        writer = new MediaStoreWriter(activity);
        dngWriter = new DngWriter(activity);
    }
    /**
     * Creates the three worker threads once, while thread is null, and calls open() on the
     * caller's thread each time; after close() nulls the threads, a later start() creates them
     * again.
     */
    public void start() {
        if (thread == null) {
            thread = new HandlerThread("NorritoCamera");
            thread.start();
            handler = new Handler(thread.getLooper());
            // Posting to handler makes extension and SessionConfiguration callbacks run on the
            // same camera thread as the plain Handler-based callbacks.
            executor = command -> handler.post(command);
            bestShotThread = new HandlerThread("NorritoBestShot");
            bestShotThread.start();
            bestShotHandler = new Handler(bestShotThread.getLooper());
            analysisThread = new HandlerThread("NorritoCameraAnalysis");
            analysisThread.start();
            analysisHandler = new Handler(analysisThread.getLooper());
        }
        open();
    }
    /**
     * Clearing cameraId makes open() pick a camera for the new facing through findCamera; with
     * extensions reset to OFF, open() may choose AUTO or HDR again for the new camera.
     */
    public void setFacing(int selected) {
        facing = selected;
        cameraId = null;
        extensionMode = ExtensionMode.OFF;
        reopen();
    }
    /**
     * Only stores the ratio, for example 1080 by 1920 gives 1920 / 1080 = 1.778; it takes effect
     * the next time ensurePreviewSurface picks a preview size.
     */
    public void setPreviewAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) return;
        previewTargetRatio = Math.max(width, height) / (float) Math.min(width, height);
    }
    public int getFacing() {return facing;}
    public void toggleFlash() {flash = !flash; updatePreview();}
    public boolean isFlashEnabled() {return flash;}
    public boolean isTorchMode() {return torchMode;}
    /**
     * Torch needs a flash unit; before the camera opens characteristics are null and torch stays
     * off whatever is requested.
     */
    public void setTorchMode(boolean enabled) {
        Boolean available = characteristics == null ? null : characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        torchMode = enabled && Boolean.TRUE.equals(available);
        updatePreview();
    }
    public void setPhotoFormat(PhotoFormat selected) {
        if (selected == null) selected = PhotoFormat.JPEG;
        // Choosing the current format again only turns extensions off, with no reopen; a running
        // extension session gives way to the standard one.
        if (format == selected) { if (extensionMode.enabled()) setExtensionMode(ExtensionMode.OFF); return; }
        format = selected;
        // A new still format always returns to the standard capture session.
        extensionMode = ExtensionMode.OFF;
        // The photo reader's size and format are chosen only when the device opens, so a new still
        // format needs a full close and open.
        reopen();
    }
    public PhotoFormat getPhotoFormat() {return format;}
    public boolean isRecording() {return recording;}
    public boolean isCaptureBusy() {return captureBusy;}
    public float getZoomRatio() {return zoomRatio;}
    public int getExposureCompensation() {return exposureCompensation;}
    public VideoProfile getVideoProfile() {return videoProfile;}
    /**
     * Read-only view of the list built in onOpened for the current camera.
     */
    public List<HighSpeedProfile> getHighSpeedProfiles() {return Collections.unmodifiableList(highSpeedProfiles);}
    public boolean isTimeLapseRecording() {return timeLapseRecording;}
    public boolean isSlowMotionRecording() {return slowMotionRecording;}
    public ExtensionMode getExtensionMode() {return extensionMode;}
    public boolean isProMode() {return proMode;}
    public AePriorityMode getAePriorityMode() {return aePriorityMode;}
    public int getExtensionStrength() {return extensionStrength;}
    public boolean isVideoAudioEnabled() {return videoAudioEnabled;}
    public boolean isAudioZoomEnabled() {return audioZoomEnabled;}
    /**
     * Pushes the new value to a running recorder at once; with no recorder it only affects the
     * next recording.
     */
    public void setAudioZoomEnabled(boolean enabled) {
        audioZoomEnabled = enabled;
        updateRecorderAudioZoom();
    }
    public int getVideoStabilizationMode() {return videoStabilizationMode;}
    /**
     * OFF is placed first and always present; device modes follow in device order with OFF and
     * duplicates skipped, and before the camera opens only OFF is returned.
     */
    public List<Integer> getAvailableVideoStabilizationModes() {
        if (characteristics == null) return Collections.singletonList(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        List<Integer> out = new ArrayList<>();
        out.add(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        if (modes != null) for (int mode : modes) if (mode != CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF && !out.contains(mode)) out.add(mode);
        return out;
    }
    /**
     * Unsupported requests fall back to OFF. applyCommon sets the mode only on video requests, so
     * the updatePreview here leaves the photo preview request unchanged.
     */
    public void setVideoStabilizationMode(int requested) {
        if (!getAvailableVideoStabilizationModes().contains(requested)) requested = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
        videoStabilizationMode = requested;
        updatePreview();
    }
    /**
     * Picks preview stabilization, then standard stabilization, then OFF; no request is rebuilt,
     * so it takes effect on the next video session.
     */
    public void selectBestVideoStabilization() {
        List<Integer> modes = getAvailableVideoStabilizationModes();
        videoStabilizationMode = modes.contains(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION)
                ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION
                : modes.contains(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
                ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
                : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
    }
    /**
     * Needs a focusable lens (minimum focus distance above 0) and a zoom range that reaches below
     * 1x, for example 0.6x on a device with an ultra-wide lens.
     */
    public boolean hasCloseFocusAssist() {
        return capabilities != null && capabilities.minFocusDistance > 0f && capabilities.minZoom < 1f;
    }
    /**
     * Moves to the widest zoom with continuous autofocus by leaving extension and pro modes;
     * setZoomRatio already refreshes the preview request when the camera is open.
     */
    public void enableCloseFocusAssist() {
        if (!hasCloseFocusAssist()) return;
        if (extensionMode.enabled()) setExtensionMode(ExtensionMode.OFF);
        proMode = false;
        setZoomRatio(capabilities.minZoom);
        updatePreview();
    }
    /**
     * Scanner analysis excludes monitor analysis. While it is on, createPreviewSession leaves the
     * still reader out of the session outputs. The analysis reader is closed first so
     * prepareAnalysisReader sizes a new one for the 640x480 scanner target.
     */
    public void setScannerAnalysisEnabled(boolean enabled, ScannerFrameListener frameListener) {
        scannerAnalysisEnabled = enabled;
        scannerFrameListener = enabled ? frameListener : null;
        if (enabled) {
            monitorAnalysisEnabled = false;
            monitorFrameListener = null;
        }
        lastAnalysisNs = 0L;
        extensionMode = ExtensionMode.OFF;
        if (handler != null) handler.post(() -> { closeAnalysisReader(); if (device != null) createPreviewSession(); });
    }
    /**
     * Monitor analysis is refused while the scanner is on. In extension mode the flags change but
     * no session is rebuilt, because analysis outputs exist only in the standard session.
     */
    public void setMonitorAnalysisEnabled(boolean enabled, MonitorFrameListener frameListener) {
        monitorAnalysisEnabled = enabled && !scannerAnalysisEnabled;
        monitorFrameListener = monitorAnalysisEnabled ? frameListener : null;
        lastAnalysisNs = 0L;
        if (handler != null) handler.post(() -> {
            closeAnalysisReader();
            if (device != null && !extensionMode.enabled()) createPreviewSession();
        });
    }
    private boolean analysisEnabled() {return scannerAnalysisEnabled || monitorAnalysisEnabled;}
    /**
     * 0 when audio zoom is off or before the camera opens; otherwise the zoom ratio is mapped
     * within the camera's zoom range by AudioZoomMath.
     */
    private float audioZoomValue() {
        return capabilities == null || !audioZoomEnabled
                ? 0f
                : AudioZoomMath.fieldDimension(zoomRatio, capabilities.minZoom, capabilities.maxZoom);
    }
    private void updateRecorderAudioZoom() {
        if (videoRecorder != null) videoRecorder.updateAudioZoom(audioZoomValue());
    }
    public boolean isVideoPaused() {return videoRecorder != null && videoRecorder.isPaused();}
    public boolean isManualCctEnabled() {return manualCctEnabled;}
    public int getColorTemperatureKelvin() {return colorTemperatureKelvin;}
    public int getColorTint() {return colorTint;}
    /**
     * Ignored before the camera opens. A device with no reported zoom range pins the ratio to 1
     * and skips the request update.
     */
    public void setZoomRatio(float value) {
        if (characteristics == null) return;
        Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        if (range == null) { zoomRatio = 1f; return; }
        zoomRatio = CameraMath.clamp(value, range.getLower(), range.getUpper());
        updatePreview();
        updateRecorderAudioZoom();
    }
    /**
     * Clamped to the camera's AE compensation step range; pro mode requests do not carry this
     * value.
     */
    public void setExposureCompensation(int value) {
        if (capabilities == null) return;
        exposureCompensation = CameraMath.clamp(value,
                capabilities.exposureCompensation.getLower(),
                capabilities.exposureCompensation.getUpper());
        updatePreview();
    }
    /**
     * The profile is fixed for the length of a recording; null is ignored.
     */
    public void setVideoProfile(VideoProfile selected) {if (selected != null && !recording) videoProfile = selected;}
    /**
     * Enabling an extension drops pro mode and switches the still format to JPEG; with an open
     * device the current session is replaced right away, otherwise open() uses the stored mode.
     */
    public void setExtensionMode(ExtensionMode selected) {
        if (selected == null) selected = ExtensionMode.OFF;
        if (proMode && selected.enabled()) proMode = false;
        extensionMode = selected;
        if (selected.enabled()) format = PhotoFormat.JPEG;
        if (device != null) {
            closeSessions();
            if (selected.enabled()) createExtensionSession(); else createPreviewSession();
        }
    }
    /**
     * Pro mode needs manual sensor control and is forced off otherwise; leaving it resets AE
     * priority to AUTO, and an open device gets a fresh standard session.
     */
    public void setProMode(boolean enabled) {
        if (capabilities == null || !capabilities.manualSensor) enabled = false;
        proMode = enabled;
        if (enabled && extensionMode.enabled()) extensionMode = ExtensionMode.OFF;
        if (!enabled) aePriorityMode = AePriorityMode.AUTO;
        if (device != null) { closeSessions(); createPreviewSession(); }
    }
    public void setAePriorityMode(AePriorityMode selected) {
        if (selected == null) selected = AePriorityMode.AUTO;
        aePriorityMode = selected;
        // Any priority other than AUTO turns pro mode on; the session is rebuilt only when an
        // extension session gives way to the standard one, otherwise just the repeating request.
        if (selected != AePriorityMode.AUTO) {
            proMode = true;
            if (extensionMode.enabled()) setExtensionMode(ExtensionMode.OFF);
        }
        updatePreview();
    }
    /**
     * Ignored until capabilities exist; the ISO is clamped to the sensor's sensitivity range
     * before it reaches the request.
     */
    public void setManualIso(int value) {
        if (capabilities == null) return;
        manualIso = CameraMath.clamp(value, capabilities.isoRange.getLower(), capabilities.isoRange.getUpper());
        updatePreview();
    }
    /**
     * Exposure time in nanoseconds, clamped to the sensor's exposure range.
     */
    public void setManualExposureNs(long value) {
        if (capabilities == null) return;
        manualExposureNs = Math.max(capabilities.exposureTimeRange.getLower(),
                Math.min(capabilities.exposureTimeRange.getUpper(), value));
        updatePreview();
    }
    /**
     * Clamped between 0 (infinity) and the closest focus the lens supports.
     */
    public void setManualFocusDistance(float value) {
        if (capabilities == null) return;
        manualFocusDistance = CameraMath.clamp(value, 0f, capabilities.minFocusDistance);
        updatePreview();
    }
    /**
     * AWB lock and manual CCT exclude each other, so turning the lock on turns CCT off.
     */
    public void setAwbLock(boolean value) {awbLock = value; if (value) manualCctEnabled = false; updatePreview();}
    /**
     * CCT stays off unless the camera supports it; Kelvin is clamped to the reported range when
     * known, and tint to -50..50, so 80 becomes 50. Enabling CCT releases the AWB lock.
     */
    public void setManualWhiteBalance(boolean enabled, int kelvin, int tint) {
        manualCctEnabled = enabled && capabilities != null && capabilities.cctWhiteBalance;
        if (capabilities != null) colorTemperatureKelvin = CameraMath.clamp(kelvin,
                capabilities.colorTemperatureRange.getLower(),
                capabilities.colorTemperatureRange.getUpper());
        colorTint = CameraMath.clamp(tint, -50, 50);
        if (manualCctEnabled) awbLock = false;
        updatePreview();
    }
    /**
     * Clamped to 0..100, for example 130 becomes 100, and applied at once to the extension
     * repeating request when an extension is running.
     */
    public void setExtensionStrength(int value) {
        extensionStrength = CameraMath.clamp(value, 0, 100);
        if (extensionMode.enabled()) updateExtensionPreview();
    }
    /**
     * The audio choice is fixed while a recording runs.
     */
    public void setVideoAudioEnabled(boolean enabled) {
        if (!recording) videoAudioEnabled = enabled;
    }
    /**
     * Only the standard recorder pauses; a running HLG10 recording reports an error, and recorder
     * exceptions are reported instead of thrown.
     */
    public void toggleVideoPause() {
        if (!recording) return;
        if (hdrVideoRecorder != null) {
            listener.onError("Pause is unavailable during HLG10 recording", null);
            return;
        }
        if (videoRecorder == null) return;
        try {
            if (videoRecorder.isPaused()) videoRecorder.resume(); else videoRecorder.pause();
        } catch (RuntimeException error) {
            listener.onError("Unable to pause/resume recording", error);
        }
    }
    /**
     * Returns when a device is open or opening. If the texture is not ready, it installs a
     * listener that calls open() again once the texture appears.
     */
    private void open() {
        if (device != null || opening) return;
        if (!preview.isAvailable()) {
            // The surface listener re-enters open() when the texture arrives, refreshes the
            // transform when the view size changes, and closes the camera when the texture is
            // destroyed.
            preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {open();}
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {configurePreviewTransform();}
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {closeCamera(); return true;}
                @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
            });
            return;
        }
        // Without camera permission it returns silently; the host must obtain permission and call
        // start() again.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        // The token ties this open attempt to its callbacks; closeCamera() bumps cameraGeneration,
        // so a device that opens after a close is closed at once.
        final int token = ++cameraGeneration;
        try {
            opening = true;
            // The id is cached across reopens of the same facing; setFacing clears it so
            // findCamera runs again.
            if (cameraId == null) cameraId = findCamera();
            characteristics = manager.getCameraCharacteristics(cameraId);
            capabilities = CameraCapabilities.from(characteristics);
            extensions = ExtensionCapabilities.query(manager, cameraId);
            // Plain JPEG shooting outside pro mode defaults to the AUTO extension, or HDR when
            // AUTO is missing, unless a mode was already chosen.
            if (format == PhotoFormat.JPEG && !proMode && extensionMode == ExtensionMode.OFF) {
                if (isExtensionSupported(ExtensionMode.AUTO)) extensionMode = ExtensionMode.AUTO;
                else if (isExtensionSupported(ExtensionMode.HDR)) extensionMode = ExtensionMode.HDR;
            }
            // Carries manual ISO, exposure and focus into the new camera's ranges so pro requests
            // start valid.
            manualIso = CameraMath.clamp(manualIso, capabilities.isoRange.getLower(), capabilities.isoRange.getUpper());
            manualExposureNs = Math.max(capabilities.exposureTimeRange.getLower(),
                    Math.min(capabilities.exposureTimeRange.getUpper(), manualExposureNs));
            manualFocusDistance = CameraMath.clamp(manualFocusDistance, 0f, capabilities.minFocusDistance);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override public void onOpened(CameraDevice c) {
                        // A stale open, superseded by closeCamera or another open, closes the late
                        // device and leaves current state untouched.
                        if (token != cameraGeneration) { c.close(); return; }
                        opening = false;
                        reopenAttempts = 0;
                        device = c;
                        // Readers and the preview surface must exist before a session is created,
                        // because each session lists their surfaces as outputs.
                        configurePhotoReader();
                        configureRawReader();
                        ensurePreviewSurface();
                        videoProfiles = VideoProfileSelector.query(cameraId, characteristics);
                        // The first queried profile replaces any earlier selection each time a
                        // device opens.
                        videoProfile = videoProfiles.get(0);
                        highSpeedProfiles = HighSpeedProfileSelector.query(characteristics);
                        // A stored extension is used only if this camera still supports it;
                        // otherwise the mode falls back to OFF with a standard session.
                        if (extensionMode.enabled() && isExtensionSupported(extensionMode)) createExtensionSession(); else { extensionMode = ExtensionMode.OFF; createPreviewSession(); }
                        // Computed on the camera thread, then handed with the other values to
                        // onReady on the UI thread.
                        List<ExtensionMode> modes = availableExtensionModes();
                        activity.runOnUiThread(() -> listener.onReady(capabilities, extensions, zoomPresets(), modes, videoProfiles));
                    }
                    // A disconnect closes the device and schedules a delayed reopen, limited by
                    // scheduleReopen's attempt cap.
                    @Override public void onDisconnected(CameraDevice c) {
                        if (token != cameraGeneration) return;
                        opening = false;
                        c.close();
                        device = null;
                        scheduleReopen("Camera disconnected");
                    }
                    // Every error closes the device and is reported; only in-use, too-many-cameras
                    // and camera-service errors schedule a reopen, other codes leave the camera
                    // closed.
                    @Override public void onError(CameraDevice c, int code) {
                        if (token != cameraGeneration) return;
                        opening = false;
                        c.close();
                        device = null;
                        activity.runOnUiThread(() -> listener.onError("Camera error " + code, null));
                        if (code == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
                                || code == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
                                || code == CameraDevice.StateCallback.ERROR_CAMERA_SERVICE) {
                            scheduleReopen("Camera temporarily unavailable");
                        }
                    }
                }, handler);
        } catch (Exception e) {opening = false; listener.onError("Unable to open camera", e);}
    }
    /**
     * Backs off linearly: attempt 1 runs after 700 ms, attempt 2 after 1400 ms, attempt 3 after
     * 2100 ms, then no more until a successful open resets the count. Each delayed open runs only
     * if the camera is still closed and not opening.
     */
    private void scheduleReopen(String reason) {
        if (handler == null || activity.isFinishing() || reopenAttempts >= 3) return;
        final int attempt = ++reopenAttempts;
        activity.runOnUiThread(() -> listener.onError(reason + " \u2022 retry " + attempt + "/3", null));
        handler.postDelayed(() -> { if (device == null && !opening) open(); }, 700L * attempt);
    }
    /**
     * Scores each camera with the wanted facing: +1000 for a logical multi-camera, +100 when
     * backward compatible, +100 per physical camera up to eight, +200 for zoom below 0.99, +100
     * for zoom above 1.5 and +20 for FULL or LEVEL_3. For example, a logical camera with three
     * lenses, zoom 0.6..10 and LEVEL_3 scores 1000+100+300+200+100+20 = 1720. Ties keep the
     * earlier id; with no facing match the first listed camera is used.
     */
    private String findCamera() throws CameraAccessException {
        String fallback = null;
        String best = null;
        int bestScore = Integer.MIN_VALUE;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics c = manager.getCameraCharacteristics(id);
            Integer f = c.get(CameraCharacteristics.LENS_FACING);
            if (fallback == null) fallback = id;
            if (f != null && f == facing) {
                int score = 0;
                int[] caps = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (caps != null) for (int cap : caps) {
                    if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) score += 1000;
                    if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) score += 100;
                }
                try {
                    // Any failure reading physical ids only costs those points; it does not drop
                    // the camera.
                    Set<String> physical = c.getPhysicalCameraIds();
                    if (physical != null) score += Math.min(physical.size(), 8) * 100;
                } catch (Throwable ignored) {}
                Range<Float> zr = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (zr != null) {
                    if (zr.getLower() < 0.99f) score += 200; // ultra-wide request available
                    if (zr.getUpper() > 1.5f) score += 100;
                }
                Integer level = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                        || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3)) score += 20;
                if (best == null || score > bestScore) {best = id; bestScore = score;}
            }
        }
        if (best != null) return best;
        // An empty camera list is the one case that throws; open() catches it and reports it.
        if (fallback == null) throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera");
        return fallback;
    }
    /**
     * Builds zoom shortcuts from the focal lengths of the physical lenses relative to the main
     * lens, snapped by roundZoomAnchor. It adds 1x, the minimum ratio, 2x and 5x when reachable,
     * keeps values within the zoom range plus or minus 0.03, and compacts to four entries when
     * there are more.
     */
    private List<Float> zoomPresets() {
        Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        float min = range == null ? 1f : range.getLower();
        float max = range == null ? 1f : range.getUpper();
        TreeSet<Float> out = new TreeSet<>();
        try {
            float logicalFocal = firstFocalLength(characteristics);
            Set<String> physicalIds = characteristics.getPhysicalCameraIds();
            if (physicalIds != null && !physicalIds.isEmpty()) {
                ArrayList<Float> focals = new ArrayList<>();
                for (String physicalId : physicalIds) {
                    CameraCharacteristics pc = manager.getCameraCharacteristics(physicalId);
                    float f = firstFocalLength(pc);
                    if (f > 0f) focals.add(f);
                }
                if (!focals.isEmpty()) {
                    // The main lens is the physical focal closest to the logical camera's focal,
                    // or to the first physical focal when the logical one is unknown. For example,
                    // logical 5.6 mm with lenses of 2.2, 5.6 and 15 mm gives ratios 0.39, 1 and
                    // 2.68, snapped to 0.4, 1 and 2.7.
                    float main = logicalFocal > 0f ? logicalFocal : focals.get(0);
                    float bestDelta = Float.MAX_VALUE;
                    for (float f : focals) {
                        float d = Math.abs(f - (logicalFocal > 0f ? logicalFocal : focals.get(0)));
                        if (d < bestDelta) {bestDelta = d; main = f;}
                    }
                    for (float f : focals) {
                        float ratio = f / main;
                        if (ratio >= min - 0.03f && ratio <= max + 0.03f) out.add(roundZoomAnchor(ratio));
                    }
                }
            }
        } catch (Throwable ignored) { /* fall back to manufacturer ratio range */ }
        out.add(1f);
        if (min < 0.95f) out.add(roundZoomAnchor(min));
        if (max >= 2f) out.add(2f);
        // 5x is offered only when the range reaches 5 and a preset of at least 3.5x, meaning a
        // telephoto lens, was already found.
        if (max >= 5f && out.stream().anyMatch(v -> v >= 3.5f)) out.add(5f);
        ArrayList<Float> filtered = new ArrayList<>();
        for (float v : out) if (v >= min - 0.03f && v <= max + 0.03f) filtered.add(v);
        // The TreeSet keeps values sorted and unique, so four or fewer are returned in ascending
        // order as they stand.
        if (filtered.size() <= 4) return filtered;
        // With more than four, the widest, 1x, 2x if reachable and the longest survive; for
        // example 0.5, 1, 2, 3, 5 becomes 0.5, 1, 2, 5.
        LinkedHashSet<Float> compact = new LinkedHashSet<>();
        compact.add(filtered.get(0));
        compact.add(1f);
        if (max >= 2f) compact.add(2f);
        compact.add(filtered.get(filtered.size() - 1));
        ArrayList<Float> result = new ArrayList<>();
        for (float v : compact) if (v >= min - 0.03f && v <= max + 0.03f) result.add(v);
        Collections.sort(result);
        return result;
    }
    /**
     * 0 when the lens reports no focal lengths, which zoomPresets treats as unknown.
     */
    private float firstFocalLength(CameraCharacteristics c) {
        float[] values = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        return values == null || values.length == 0 ? 0f : values[0];
    }
    /**
     * The windows are tried in order, and the 0.5 and 0.6 windows overlap, so 0.58 becomes 0.5
     * while 0.62 becomes 0.6. 2.1 becomes 2 and 4.8 becomes 5, and anything else is rounded to one
     * decimal, such as 3.33 to 3.3.
     */
    private float roundZoomAnchor(float value) {
        if (Math.abs(value - 0.5f) < 0.09f) return 0.5f;
        if (Math.abs(value - 0.6f) < 0.09f) return 0.6f;
        if (Math.abs(value - 1f) < 0.12f) return 1f;
        if (Math.abs(value - 2f) < 0.18f) return 2f;
        if (Math.abs(value - 5f) < 0.35f) return 5f;
        return Math.round(value * 10f) / 10f;
    }
    /**
     * OFF first, then each enabled mode the camera supports, in enum order.
     */
    private List<ExtensionMode> availableExtensionModes() {
        ArrayList<ExtensionMode> out = new ArrayList<>();
        out.add(ExtensionMode.OFF);
        for (ExtensionMode m : ExtensionMode.values()) if (m.enabled() && isExtensionSupported(m)) out.add(m);
        return out;
    }
    /**
     * OFF counts as supported; any exception or error while querying extension support counts as
     * unsupported.
     */
    private boolean isExtensionSupported(ExtensionMode mode) {
        if (!mode.enabled()) return true;
        try {
            return manager.getCameraExtensionCharacteristics(cameraId)
                    .getSupportedExtensions().contains(mode.extension);
        } catch (Throwable ignored) {return false;}
    }
    /**
     * HEIC, Ultra HDR JPEG and Ultra HDR HEIC map to their ImageFormat values; JPEG and anything
     * else map to plain JPEG.
     */
    private int imageFormat() {
        switch (format) {
            case HEIC: return ImageFormat.HEIC;
            case JPEG_ULTRA_HDR: return ImageFormat.JPEG_R;
            case HEIC_ULTRA_HDR: return ImageFormat.HEIC_ULTRAHDR;
            default: return ImageFormat.JPEG;
        }
    }
    /**
     * Both HEIC variants are saved as image/heic with the heic extension; every other format,
     * Ultra HDR JPEG included, is saved as image/jpeg with jpg.
     */
    private String mime() {return format == PhotoFormat.HEIC || format == PhotoFormat.HEIC_ULTRA_HDR ? "image/heic" : "image/jpeg";}
    private String ext() {return format == PhotoFormat.HEIC || format == PhotoFormat.HEIC_ULTRA_HDR ? "heic" : "jpg";}
    /**
     * When the device lists no sizes for the chosen format, format itself is reset to JPEG so
     * mime() and ext() agree with the reader. The reader buffers up to six images.
     */
    private void configurePhotoReader() {
        if (imageReader != null) imageReader.close();
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int fmt = imageFormat();
        Size[] sizes = map == null ? null : map.getOutputSizes(fmt);
        if (sizes == null || sizes.length == 0) {
            format = PhotoFormat.JPEG;
            fmt = ImageFormat.JPEG;
            sizes = map == null ? null : map.getOutputSizes(fmt);
        }
        if (sizes == null || sizes.length == 0) throw new IllegalStateException("No still capture size");
        Size best = chooseHighQualityStillSize(sizes);
        imageReader = ImageReader.newInstance(best.getWidth(), best.getHeight(), fmt, 6);
        imageReader.setOnImageAvailableListener(r -> {
            try (Image image = r.acquireNextImage()) {
                // Still formats here deliver their compressed bytes in a single plane, so only
                // plane 0 is copied.
                ByteBuffer b = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[b.remaining()]; b.get(data);
                // Motion photo and Best Shot capture take the JPEG before any save, and each
                // clears captureBusy in its own completion path.
                if (motionCaptureActive) { pendingMotionJpeg = data; finishMotionIfReady(); return; }
                if (bestShotActive) { handleBestShotFrame(data); return; }
                Uri uri = writer.writeImage(data, mime(), ext(), format == PhotoFormat.JPEG);
                captureBusy = false;
                activity.runOnUiThread(() -> listener.onSaved(uri, mime()));
            } catch (Exception e) {
                captureBusy = false;
                if (bestShotActive) failBestShot("Best Shot processing failed", e);
                else if (motionCaptureActive) failMotion("Motion Photo still capture failed", e);
                else activity.runOnUiThread(() -> listener.onError("Save failed", e));
            }
        }, handler);
    }
    /**
     * Prefers the largest size within 0.025 of 4:3, and only falls back to the largest size
     * overall when no 4:3 size exists. For example, 8000x4500 (36 MP) loses to 4000x3000 (12 MP).
     */
    private Size chooseHighQualityStillSize(Size[] sizes) {
        Size bestFourThree = null;
        long bestFourThreePixels = -1L;
        Size bestAny = null;
        long bestAnyPixels = -1L;
        for (Size candidate : sizes) {
            long pixels = (long) candidate.getWidth() * candidate.getHeight();
            if (pixels > bestAnyPixels) {
                bestAny = candidate;
                bestAnyPixels = pixels;
            }
            float longEdge = Math.max(candidate.getWidth(), candidate.getHeight());
            // The floor of 1 keeps a degenerate size from dividing by zero.
            float shortEdge = Math.max(1, Math.min(candidate.getWidth(), candidate.getHeight()));
            float ratio = longEdge / shortEdge;
            if (Math.abs(ratio - (4f / 3f)) < 0.025f && pixels > bestFourThreePixels) {
                bestFourThree = candidate;
                bestFourThreePixels = pixels;
            }
        }
        return bestFourThree != null ? bestFourThree : bestAny;
    }
    /**
     * Same 4:3-first rule as chooseHighQualityStillSize, applied to the extension's size list;
     * null or empty input gives null so the caller can fall back.
     */
    private Size chooseBestExtensionStillSize(List<Size> sizes) {
        if (sizes == null || sizes.isEmpty()) return null;
        Size bestFourThree = null;
        long bestFourThreePixels = -1L;
        Size bestAny = null;
        long bestAnyPixels = -1L;
        for (Size candidate : sizes) {
            long pixels = (long) candidate.getWidth() * candidate.getHeight();
            if (pixels > bestAnyPixels) {
                bestAny = candidate;
                bestAnyPixels = pixels;
            }
            float longEdge = Math.max(candidate.getWidth(), candidate.getHeight());
            float shortEdge = Math.max(1, Math.min(candidate.getWidth(), candidate.getHeight()));
            float ratio = longEdge / shortEdge;
            if (Math.abs(ratio - (4f / 3f)) < 0.025f && pixels > bestFourThreePixels) {
                bestFourThree = candidate;
                bestFourThreePixels = pixels;
            }
        }
        return bestFourThree != null ? bestFourThree : bestAny;
    }
    /**
     * A RAW reader exists only when the camera advertises RAW; it takes the largest RAW_SENSOR
     * size by area and holds two images.
     */
    private void configureRawReader() {
        if (rawReader != null) rawReader.close();
        rawReader = null;
        if (!capabilities.raw) return;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.RAW_SENSOR);
        if (sizes == null || sizes.length == 0) return;
        Size best = Collections.max(Arrays.asList(sizes), Comparator.comparingLong(s -> (long) s.getWidth() * s.getHeight()));
        rawReader = ImageReader.newInstance(best.getWidth(), best.getHeight(), ImageFormat.RAW_SENSOR, 2);
        rawReader.setOnImageAvailableListener(r -> {
            Image next = null;
            try {
                next = r.acquireNextImage();
            } catch (Exception e) {
                listener.onError("RAW acquire failed", e);
            }
            // A new RAW image replaces and closes an unpaired older one, keeping the two-image
            // reader from filling; a failed acquire leaves the pending image null.
            if (pendingRawImage != null) pendingRawImage.close();
            pendingRawImage = next;
            tryFinishRaw();
        }, handler);
    }
    /**
     * Picks a preview size for the current camera and target ratio, and sets the texture buffer to
     * it on every call. A new Surface is made only when the texture itself changed.
     */
    private void ensurePreviewSurface() {
        SurfaceTexture t = preview.getSurfaceTexture();
        if (t == null) throw new IllegalStateException("Preview unavailable");
        previewSize = choosePreviewSize();
        t.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        if (previewSurface == null || previewTexture != t) {
            releasePreviewSurface();
            previewTexture = t;
            previewSurface = new Surface(t);
        }
        configurePreviewTransform();
    }

    /**
     * Same as ensurePreviewSurface() but with a fixed size, as slow motion needs; null falls back
     * to the normal choice.
     */
    private void ensurePreviewSurface(Size forced) {
        SurfaceTexture t = preview.getSurfaceTexture();
        if (t == null) throw new IllegalStateException("Preview unavailable");
        previewSize = forced == null ? choosePreviewSize() : forced;
        t.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        if (previewSurface == null || previewTexture != t) {
            releasePreviewSurface();
            previewTexture = t;
            previewSurface = new Surface(t);
        }
        configurePreviewTransform();
    }
    private Size choosePreviewSize() {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        // With no listed preview sizes, 1920x1080 is assumed.
        if (sizes == null || sizes.length == 0) return new Size(1920, 1080);
        return chooseClosestSize(Arrays.asList(sizes));
    }
    private Size chooseClosestSize(List<Size> sizes) {
        // Compare sizes as landscape: the target aspect ratio weighs most, then an area
        // near 1080p. Sizes with a long side above 2560 are skipped.
        float target = previewTargetRatio;
        Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Size candidate : sizes) {
            int longSide = Math.max(candidate.getWidth(), candidate.getHeight());
            int shortSide = Math.min(candidate.getWidth(), candidate.getHeight());
            if (longSide > 2560 || shortSide <= 0) continue;
            float ratio = (float) longSide / shortSide;
            double ratioPenalty = Math.abs(ratio - target) * 1_000_000d;
            long area = (long) candidate.getWidth() * candidate.getHeight();
            // With target 4:3: 1440x1080 scores 0 + |1555200 - 2073600| / 16 = 32400. 1920x1080
            // scores 0.444 x 1000000 = 444444 + 0, so the 4:3 size wins. 2073600 is 1920 x 1080.
            double areaPenalty = Math.abs(area - 2073600L) / 16d; // prefer near 1080p
            double score = ratioPenalty + areaPenalty;
            if (score < bestScore) { best = candidate; bestScore = score; }
        }
        // If every size exceeds 2560 on its long side, the first listed size is used.
        return best != null ? best : sizes.get(0);
    }
    /**
     * Skipped until the view has been measured; the matrix is built on the UI thread from the view
     * size, display rotation and preview buffer size.
     */
    private void configurePreviewTransform() {
        if (previewSize == null || preview.getWidth() == 0 || preview.getHeight() == 0) return;
        activity.runOnUiThread(() -> {
            int vw = preview.getWidth(),
                vh = preview.getHeight();
            int rotation = activity.getDisplay().getRotation();
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0, 0, vw, vh),
                  bufferRect = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                    ? new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth())
                    : new RectF(0, 0, previewSize.getWidth(), previewSize.getHeight());
            float cx = viewRect.centerX(), cy = viewRect.centerY();
            bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.CENTER);
            // Taking the larger of the two scales fills the whole view with the buffer and crops
            // the overflow instead of letterboxing.
            float scale = Math.max(vh / bufferRect.height(), vw / bufferRect.width());
            matrix.postScale(scale, scale, cx, cy);
            if (rotation == Surface.ROTATION_90)
                matrix.postRotate(-90, cx, cy);
            else if (rotation == Surface.ROTATION_270)
                matrix.postRotate(90, cx, cy);
            else if (rotation == Surface.ROTATION_180)
                matrix.postRotate(180, cx, cy);
            // Mirror the front camera preview horizontally.
            if (Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT)) {
                matrix.postScale(-1f, 1f, cx, cy);
            }
            preview.setTransform(matrix);
        });
    }
    /**
     * Needs an open device and the photo reader. Outputs are the preview, the analysis reader when
     * analysis is on, and the still reader unless scanner analysis is on. Once configured,
     * updatePreview starts the repeating request.
     */
    private void createPreviewSession() {
        if (device == null || imageReader == null) return;
        ensurePreviewSurface();
        closeSessions();
        // closeSessions already bumped the generation; this second increment gives the new session
        // its own token.
        final int token = ++sessionGeneration;
        try {
            List<Surface> outputs = new ArrayList<>();
            outputs.add(previewSurface);
            if (analysisEnabled()) {
                prepareAnalysisReader();
                if (analysisReader != null) outputs.add(analysisReader.getSurface());
            }
            if (!scannerAnalysisEnabled) {
                outputs.add(imageReader.getSurface());
            }
            device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    // A session configured after a newer build or a camera close is closed at
                    // once.
                    if (token != sessionGeneration || device == null) {s.close(); return;}
                    session = s;
                    updatePreview();
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) {
                    if (token == sessionGeneration) {
                        // A failed monitor combination is retried without the analysis output;
                        // monitor is now off, so a second failure only reports and does not loop.
                        if (monitorAnalysisEnabled) {
                            monitorAnalysisEnabled = false;
                            monitorFrameListener = null;
                            closeAnalysisReader();
                            listener.onError("Pro monitoring stream combination unavailable; using standard preview", null);
                            createPreviewSession();
                        } else {
                            listener.onError("Preview session failed", null);
                        }
                    }
                }
            }, handler);
        // A setup that closeCamera() cut short on another thread (the device is gone) is no error.
        } catch (Exception e) { if (device != null) listener.onError("Preview setup failed", e); }
    }
    /**
     * Reuses an open reader. Otherwise it picks the YUV size up to 1280 per side whose area is
     * nearest 640x480 for the scanner or 240x240 for the monitor. For example, the monitor prefers
     * 320x240 (off by 19200) over 176x144 (off by 32256). If every size is too large, the first
     * listed size is kept.
     */
    private void prepareAnalysisReader() {
        if (analysisReader != null) return;
        StreamConfigurationMap map = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || sizes.length == 0) return;
        long target = scannerAnalysisEnabled ? 640L * 480L : 240L * 240L;
        Size best = sizes[0];
        long bestScore = Long.MAX_VALUE;
        for (Size candidate : sizes) {
            if (candidate.getWidth() > 1280 || candidate.getHeight() > 1280) continue;
            long area = (long) candidate.getWidth() * candidate.getHeight();
            long score = Math.abs(area - target);
            if (score < bestScore) { best = candidate; bestScore = score; }
        }
        analysisReader = ImageReader.newInstance(best.getWidth(), best.getHeight(),
                ImageFormat.YUV_420_888, 2);
        analysisReader.setOnImageAvailableListener(reader -> {
            // acquireLatestImage drops older queued frames, so a slow listener sees the newest
            // frame, not a backlog.
            try (Image image = reader.acquireLatestImage()) {
                if (image == null || !analysisEnabled()) return;
                long now = SystemClock.elapsedRealtimeNanos();
                long interval = scannerAnalysisEnabled ? SCANNER_ANALYSIS_INTERVAL_NS
                        : MONITOR_ANALYSIS_INTERVAL_NS;
                // Frames closer than the interval to the last delivered one are dropped; the first
                // frame after a reset goes through at once.
                if (lastAnalysisNs != 0L && now - lastAnalysisNs < interval) return;
                lastAnalysisNs = now;
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int width = image.getWidth();
                int height = image.getHeight();
                int rowStride = plane.getRowStride();
                int pixelStride = plane.getPixelStride();
                byte[] y = new byte[width * height];
                // Tightly packed rows allow one bulk copy; otherwise each pixel is read through
                // the strides, so with width 320 and row stride 336, row 2 starts at base + 672.
                if (pixelStride == 1 && rowStride == width) {
                    buffer.get(y, 0, Math.min(y.length, buffer.remaining()));
                } else {
                    int base = buffer.position();
                    for (int row = 0; row < height; row++) {
                        int rowBase = base + row * rowStride;
                        for (int col = 0; col < width; col++) y[row * width + col] = buffer.get(rowBase + col * pixelStride);
                    }
                }
                if (scannerAnalysisEnabled && scannerFrameListener != null) scannerFrameListener.onScannerFrame(y, width, height);
                else if (monitorAnalysisEnabled && monitorFrameListener != null) monitorFrameListener.onMonitorFrame(y, width, height);
            } catch (Throwable ignored) { /* closed while analyzing */ }
        }, analysisHandler != null ? analysisHandler : handler);
    }
    private void closeAnalysisReader() {
        if (analysisReader != null) {
            analysisReader.close();
            analysisReader = null;
        }
    }
    /**
     * Builds an extension session with the preview and an extension still reader. It falls back to
     * OFF and a standard session when the extension lists no preview or still sizes, or when setup
     * throws. The still format prefers JPEG_R on API 34 and up.
     */
    private void createExtensionSession() {
        if (device == null || !extensionMode.enabled()) return;
        ensurePreviewSurface();
        closeSessions();
        final int token = ++sessionGeneration;
        try {
            CameraExtensionCharacteristics ec =
                    manager.getCameraExtensionCharacteristics(cameraId);
            List<Size> extensionPreviewSizes = ec.getExtensionSupportedSizes(
                    extensionMode.extension, SurfaceTexture.class);
            if (extensionPreviewSizes.isEmpty()) {
                extensionMode = ExtensionMode.OFF;
                createPreviewSession();
                return;
            }
            // The extension's own preview sizes are scored like standard ones; the buffer is
            // resized directly because ensurePreviewSurface above already created the surface.
            previewSize = chooseClosestSize(extensionPreviewSizes);
            if (previewTexture != null) previewTexture.setDefaultBufferSize(
                    previewSize.getWidth(), previewSize.getHeight());
            configurePreviewTransform();
            List<Size> still = Collections.emptyList();
            extensionOutputFormat = ImageFormat.JPEG;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    List<Size> ultra = ec.getExtensionSupportedSizes(
                            extensionMode.extension, ImageFormat.JPEG_R);
                    if (ultra != null && !ultra.isEmpty()) {
                        still = ultra;
                        extensionOutputFormat = ImageFormat.JPEG_R;
                    }
                } catch (Throwable ignored) {}
            }
            if (still.isEmpty()) {
                still = ec.getExtensionSupportedSizes(extensionMode.extension, ImageFormat.JPEG);
                extensionOutputFormat = ImageFormat.JPEG;
            }
            if (still.isEmpty()) { extensionMode = ExtensionMode.OFF; createPreviewSession(); return; }
            Size capture = chooseBestExtensionStillSize(still);
            if (capture == null) { extensionMode = ExtensionMode.OFF; createPreviewSession(); return; }
            if (extensionReader != null) extensionReader.close();
            extensionReader = ImageReader.newInstance(capture.getWidth(), capture.getHeight(),
                    extensionOutputFormat, 2);
            // Saves each extension still as image/jpeg, even when the stream is JPEG_R; the last
            // writeImage flag is true only for plain JPEG.
            extensionReader.setOnImageAvailableListener(r -> {
                try (Image image = r.acquireNextImage()) {
                    ByteBuffer b = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[b.remaining()]; b.get(data);
                    Uri uri = writer.writeImage(data, "image/jpeg", "jpg", extensionOutputFormat == ImageFormat.JPEG);
                    captureBusy = false;
                    activity.runOnUiThread(() -> listener.onSaved(uri, "image/jpeg"));
                } catch (Exception e) {captureBusy = false;
                    activity.runOnUiThread(() -> listener.onError("Extension save failed", e));}
            }, handler);
            ArrayList<OutputConfiguration> outputs =
                    new ArrayList<>();
            outputs.add(new OutputConfiguration(previewSurface));
            outputs.add(new OutputConfiguration(extensionReader.getSurface()));
            ExtensionSessionConfiguration cfg =
                    new ExtensionSessionConfiguration(
                            extensionMode.extension, outputs, executor,
                            new CameraExtensionSession.StateCallback() {
                                @Override public void onConfigured(
                                        CameraExtensionSession s) {
                                    // Stale sessions are closed; close() on an extension session
                                    // throws a checked exception, which is ignored.
                                    if (token != sessionGeneration || device == null) {
                                        try { s.close(); } catch (CameraAccessException ignored) {}
                                        return;
                                    }
                                    extensionSession = s; updateExtensionPreview();
                                }
                                @Override public void onConfigureFailed(
                                        CameraExtensionSession s) {
                                    // Only the current build falls back; a stale failure is
                                    // ignored so it cannot rebuild over a newer session.
                                    if (token == sessionGeneration) {
                                        extensionMode = ExtensionMode.OFF;
                                        listener.onError(
                                                "Extension session failed; using standard camera",
                                                null);
                                        createPreviewSession();
                                    }
                                }
                            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    // On API 34 and up, adds a postview output at the largest JPEG size allowed
                    // for the chosen capture size. Any error drops the postview reader, and the
                    // session runs without it.
                    if (ec.isPostviewAvailable(extensionMode.extension)) {
                        List<Size> pv = ec.getPostviewSupportedSizes(
                                extensionMode.extension, capture, ImageFormat.JPEG);
                        if (pv != null && !pv.isEmpty()) {
                            Size ps = Collections.max(pv, Comparator.comparingLong(
                                    x -> (long) x.getWidth() * x.getHeight()));
                            if (extensionPostviewReader != null) extensionPostviewReader.close();
                            extensionPostviewReader = ImageReader.newInstance(
                                    ps.getWidth(), ps.getHeight(), ImageFormat.JPEG, 2);
                            extensionPostviewReader.setOnImageAvailableListener(r -> {
                                try (Image image = r.acquireLatestImage()) {
                                    if (image == null) return;
                                    ByteBuffer pb = image.getPlanes()[0].getBuffer();
                                    byte[] data = new byte[pb.remaining()]; pb.get(data);
                                    activity.runOnUiThread(() -> listener.onExtensionPostview(data));
                                } catch (Throwable ignored) {}
                            }, handler);
                            cfg.setPostviewOutputConfiguration(
                                    new OutputConfiguration(
                                            extensionPostviewReader.getSurface()));
                        }
                    }
                } catch (Throwable ignored) {
                    if (extensionPostviewReader != null) { extensionPostviewReader.close(); extensionPostviewReader = null; }
                }
            }
            // Callbacks run through executor, so they land on the camera handler thread.
            device.createExtensionSession(cfg);
        } catch (Exception e) {
            extensionMode = ExtensionMode.OFF;
            listener.onError("Unable to start camera extension", e);
            createPreviewSession();
        }
    }
    /**
     * Writes the shared controls into a request. Pro settings apply only to photo requests on
     * cameras with manual sensor; video requests use continuous video AF and auto exposure. White
     * balance, zoom, the video frame rate range and video stabilization follow.
     */
    private void applyCommon(CaptureRequest.Builder b, boolean video) {
        if (proMode && !video && capabilities != null && capabilities.manualSensor) {
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            b.set(CaptureRequest.LENS_FOCUS_DISTANCE, manualFocusDistance);
            // On API 36+, a non-auto priority mode keeps AE on and fixes only the chosen
            // parameter: sensitivity priority holds ISO, exposure-time priority holds exposure
            // time. Otherwise AE is fully off, with both values set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA && aePriorityMode != AePriorityMode.AUTO) {
                b.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                if (aePriorityMode == AePriorityMode.ISO_PRIORITY) {
                    b.set(CaptureRequest.CONTROL_AE_PRIORITY_MODE,
                            CaptureRequest.CONTROL_AE_PRIORITY_MODE_SENSOR_SENSITIVITY_PRIORITY);
                    b.set(CaptureRequest.SENSOR_SENSITIVITY, manualIso);
                } else {
                    b.set(CaptureRequest.CONTROL_AE_PRIORITY_MODE,
                            CaptureRequest.CONTROL_AE_PRIORITY_MODE_SENSOR_EXPOSURE_TIME_PRIORITY);
                    b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, manualExposureNs);
                }
            } else {
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                b.set(CaptureRequest.SENSOR_SENSITIVITY, manualIso);
                b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, manualExposureNs);
            }
        } else {
            b.set(CaptureRequest.CONTROL_AF_MODE,
                video ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                    : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Torch keeps AE on and lights the flash continuously; otherwise flash selects
            // auto-flash AE. Exposure compensation applies only outside pro mode.
            if (torchMode) {
                b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                b.set(CaptureRequest.CONTROL_AE_MODE, flash
                    ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                    : CaptureRequest.CONTROL_AE_MODE_ON);
            }
            b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
        }
        // CCT white balance needs the capability and API 36; otherwise the AWB lock is written
        // only when the camera can lock.
        if (manualCctEnabled && capabilities != null && capabilities.cctWhiteBalance
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            b.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
            b.set(CaptureRequest.COLOR_CORRECTION_MODE,
                    CaptureRequest.COLOR_CORRECTION_MODE_CCT);
            b.set(CaptureRequest.COLOR_CORRECTION_COLOR_TEMPERATURE,
                    colorTemperatureKelvin);
            b.set(CaptureRequest.COLOR_CORRECTION_COLOR_TINT, colorTint);
        } else if (Boolean.TRUE.equals(characteristics.get(
                CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE))) {
            b.set(CaptureRequest.CONTROL_AWB_LOCK, awbLock);
        }
        // Set inside try so a failure on this key does not stop the video settings below.
        try {b.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);} catch (Throwable ignored) {}
        if (video && videoProfile != null) {
            Range<Integer>[] fpsRanges = characteristics.get(
                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fpsRanges != null) {
                Range<Integer> selected = null;
                // Among ranges containing the profile's fps, the lowest upper bound wins, then the
                // highest lower bound. For 30 fps with [15,30], [30,30], [24,60]: [15,30] is taken
                // first, [30,30] replaces it on the lower bound, and [24,60] is skipped, giving a
                // fixed 30 fps.
                for (Range<Integer> r : fpsRanges) {
                    if (r.contains(videoProfile.fps) && (selected == null
                            || r.getUpper() < selected.getUpper()
                            || r.getUpper().equals(selected.getUpper())
                            && r.getLower() > selected.getLower())) selected = r;
                }
                if (selected != null) b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selected);
            }
        }
        if (video && characteristics != null && getAvailableVideoStabilizationModes()
                .contains(videoStabilizationMode)) {
            b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, videoStabilizationMode);
        }
    }
    /**
     * Null arrays, meaning the camera lists no modes, count as not containing the mode.
     */
    private static boolean containsMode(int[] modes, int wanted) {
        if (modes == null) return false;
        for (int mode : modes) if (mode == wanted) return true;
        return false;
    }
    /**
     * JPEG quality 100 and ZSL are requested unconditionally; high-quality noise reduction, edges,
     * aberration correction and OIS only when listed. Each is in its own try so one failure does
     * not skip the rest.
     */
    private void applyStillQuality(CaptureRequest.Builder b) {
        if (characteristics == null) return;
        try {b.set(CaptureRequest.JPEG_QUALITY, (byte) 100);} catch (Throwable ignored) {}
        try {b.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);} catch (Throwable ignored) {}
        try {
            int[] modes = characteristics.get(
                    CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
            if (containsMode(modes, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY))
                b.set(CaptureRequest.NOISE_REDUCTION_MODE,
                        CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
        } catch (Throwable ignored) {}
        try {
            int[] modes = characteristics.get(
                    CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
            if (containsMode(modes, CaptureRequest.EDGE_MODE_HIGH_QUALITY))
                b.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
        } catch (Throwable ignored) {}
        try {
            int[] modes = characteristics.get(
                    CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES);
            if (containsMode(modes, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY))
                b.set(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                        CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
        } catch (Throwable ignored) {}
        try {
            int[] modes = characteristics.get(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
            if (containsMode(modes, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON))
                b.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                        CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
        } catch (Throwable ignored) {}
    }
    /**
     * Reports the night-mode indicator whenever a result carries it; results without the key, or
     * platforms that reject it, are ignored.
     */
    private final CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult result) {
            try {
                Integer indicator = result.get(CaptureResult.EXTENSION_NIGHT_MODE_INDICATOR);
                if (indicator != null) activity.runOnUiThread(() -> listener.onNightRecommendation(
                        indicator == CameraMetadata.EXTENSION_NIGHT_MODE_INDICATOR_ON));
            } catch (Throwable ignored) {}
        }
    };
    private void updatePreview() {
        // Skipped while recording or time-lapse recording, so a settings change cannot replace the
        // recording's repeating request; in extension mode the extension's request is rebuilt.
        // The session is read once: closeSessions() on another thread may null it meanwhile.
        if (extensionMode.enabled()) { updateExtensionPreview(); return; }
        CameraCaptureSession s = session;
        if (device == null || recording || timeLapseRecording || s == null) return;
        try {
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            b.addTarget(previewSurface);
            if (analysisEnabled() && analysisReader != null) b.addTarget(analysisReader.getSurface());
            applyCommon(b, false);
            s.setRepeatingRequest(b.build(), previewCallback, handler);
        } catch (Exception e) { if (s == session) listener.onError("Preview request failed", e); }
    }
    /**
     * Repeating preview for the extension session, targeting only the preview surface and
     * forwarding the night-mode indicator like previewCallback.
     */
    private void updateExtensionPreview() {
        if (device == null || extensionSession == null) return;
        try {
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            b.addTarget(previewSurface);
            applyExtensionControls(b);
            extensionSession.setRepeatingRequest(b.build(), executor,
                    new CameraExtensionSession.ExtensionCaptureCallback() {
                @Override public void onCaptureResultAvailable(
                        CameraExtensionSession s, CaptureRequest r,
                        TotalCaptureResult result) {
                    try {
                        Integer indicator = result.get(CaptureResult.EXTENSION_NIGHT_MODE_INDICATOR);
                        if (indicator != null) activity.runOnUiThread(() -> listener.onNightRecommendation(
                                indicator == CameraMetadata.EXTENSION_NIGHT_MODE_INDICATOR_ON));
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Exception e) { listener.onError("Extension preview failed", e); }
    }
    /**
     * Writes only the keys this extension accepts. Zoom is clamped to the extension's own range
     * when reported, and JPEG orientation comes from the display rotation, sensor orientation and
     * facing. An exception stops the remaining keys but keeps those already set.
     */
    private void applyExtensionControls(CaptureRequest.Builder b) {
        try {
            CameraExtensionCharacteristics ec =
                    manager.getCameraExtensionCharacteristics(cameraId);
            Set<CaptureRequest.Key> keys = ec.getAvailableCaptureRequestKeys(extensionMode.extension);
            if (keys.contains(CaptureRequest.CONTROL_ZOOM_RATIO)) {
                float requested = zoomRatio;
                try {
                    @SuppressWarnings("unchecked")
                    Range<Float> extRange = (Range<Float>) ec.get(extensionMode.extension,
                            CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                    if (extRange != null) requested = CameraMath.clamp(requested,
                            extRange.getLower(), extRange.getUpper());
                } catch (Throwable ignored) {}
                b.set(CaptureRequest.CONTROL_ZOOM_RATIO, requested);
            }
            if (keys.contains(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
                b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
            if (keys.contains(CaptureRequest.JPEG_QUALITY))
                b.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            if (keys.contains(CaptureRequest.EXTENSION_STRENGTH))
                b.set(CaptureRequest.EXTENSION_STRENGTH, extensionStrength);
            if (keys.contains(CaptureRequest.JPEG_ORIENTATION)) {
                Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                        CameraCharacteristics.LENS_FACING_FRONT);
                b.set(CaptureRequest.JPEG_ORIENTATION,
                        OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                        so == null ? 0 : so, front));
            }
        } catch (Throwable ignored) {}
    }
    /**
     * Works only in the standard session outside pro mode and extensions, and only when the camera
     * supports AF regions.
     */
    public void focusAt(float viewX, float viewY) {
        if (device == null || session == null || characteristics == null
                || extensionMode.enabled() || proMode) return;
        Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Integer max = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (sensor == null || max == null || max <= 0) return;
        Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                CameraCharacteristics.LENS_FACING_FRONT);
        int displayDegrees = OrientationUtil.displayRotationDegrees(
                activity.getDisplay().getRotation());
        // n holds the tap as fractions of the active array, scaled below into sensor pixels.
        float[] n = PreviewCoordinateMapper.map(viewX, viewY, preview.getWidth(), preview.getHeight(),
                previewSize.getWidth(), previewSize.getHeight(), displayDegrees,
                so == null ? 0 : so, front);
        int x = sensor.left + Math.round(n[0] * sensor.width());
        int y = sensor.top + Math.round(n[1] * sensor.height());
        // Half-width is a twentieth of the shorter sensor side, at least 40: a 4000x3000 array
        // gives 150. A center tap at (2000, 1500) meters 1850..2150 by 1350..1650, clipped to the
        // array.
        int half = Math.max(40, Math.min(sensor.width(), sensor.height()) / 20);
        Rect area = new Rect(Math.max(sensor.left, x - half), Math.max(sensor.top, y - half),
                Math.min(sensor.right, x + half), Math.min(sensor.bottom, y + half));
        try {
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            b.addTarget(previewSurface); applyCommon(b, false);
            if (analysisEnabled() && analysisReader != null) b.addTarget(analysisReader.getSurface());
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            b.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX)});
            b.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX)});
            // Outside a recording the tap's AUTO request repeats until the scan that the trigger
            // starts has locked, a few frames later; then the result is reported and the
            // repeating preview request is rebuilt, returning to continuous AF.
            final boolean hold = !recording && !timeLapseRecording;
            CameraCaptureSession.CaptureCallback watch = new CameraCaptureSession.CaptureCallback() {
                boolean done;
                @Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r,
                        TotalCaptureResult result) {
                    Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
                    // When holding, intermediate AF states are skipped until a locked state
                    // arrives; results without an AF state, or any result while recording, finish
                    // at once. done keeps the repeating and trigger callbacks from reporting
                    // twice.
                    if (done || hold && state != null && state != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            && state != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) return;
                    done = true;
                    boolean ok = state != null && (state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || state == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
                    // Success is a focused lock or a passive focus; updatePreview then replaces
                    // the AUTO repeat with the normal continuous-AF request.
                    activity.runOnUiThread(() -> listener.onFocusState(ok)); updatePreview();
                }
            };
            if (hold) session.setRepeatingRequest(b.build(), watch, handler);
            // The trigger is set after the repeating request was built, so only the single capture
            // starts the scan.
            b.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            session.capture(b.build(), watch, handler);
        } catch (Exception e) { listener.onError("Focus failed", e); }
    }
    /**
     * captureBusy is claimed before branching; the saved image arrives through the photo reader's
     * listener, which clears it, and a failed capture clears it here.
     */
    public void capturePhoto() {
        if (device == null || captureBusy) return;
        captureBusy = true;
        if (extensionMode.enabled()) { captureExtensionPhoto(); return; }
        if (session == null) { captureBusy = false; return; }
        try {
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(imageReader.getSurface()); applyCommon(b, false);
            applyStillQuality(b);
            Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT);
            b.set(CaptureRequest.JPEG_ORIENTATION,
                    OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                    so == null ? 0 : so, front));
            session.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) {
                    captureBusy = false; activity.runOnUiThread(() -> listener.onError("Capture failed", null));
                }
            }, handler);
        } catch (Exception e) { captureBusy = false; listener.onError("Capture failed", e); }
    }

    /**
     * Requires plain JPEG and the standard session. It sends five identical still requests as one
     * burst, each JPEG is scored, and the highest score is saved. A six-second timeout fails the
     * burst if frames stop arriving.
     */
    public void captureBestShot() {
        if (device == null || session == null || captureBusy) return;
        if (format != PhotoFormat.JPEG) {
            listener.onError("Best Shot requires Standard JPEG mode", null);
            return;
        }
        extensionMode = ExtensionMode.OFF;
        captureBusy = true;
        bestShotActive = true;
        bestShotRemaining = BEST_SHOT_BURST_COUNT;
        bestShotBestJpeg = null;
        bestShotBestScore = Double.NEGATIVE_INFINITY;
        if (bestShotTimeout != null) handler.removeCallbacks(bestShotTimeout);
        bestShotTimeout = () -> {
            if (bestShotActive) failBestShot("Best Shot timed out", null);
        };
        handler.postDelayed(bestShotTimeout, BEST_SHOT_TIMEOUT_MS);
        try {
            ArrayList<CaptureRequest> burst = new ArrayList<>();
            for (int i = 0; i < BEST_SHOT_BURST_COUNT; i++) {
                CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                b.addTarget(imageReader.getSurface());
                applyCommon(b, false);
                applyStillQuality(b);
                try {b.set(CaptureRequest.CONTROL_ENABLE_ZSL, true);} catch (Throwable ignored) {}
                Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                        CameraCharacteristics.LENS_FACING_FRONT);
                b.set(CaptureRequest.JPEG_ORIENTATION,
                        OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                        so == null ? 0 : so, front));
                burst.add(b.build());
            }
            // Failed frames count down like scored ones; an aborted sequence fails the whole
            // burst.
            session.captureBurst(burst, new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession s,
                                                      CaptureRequest r, CaptureFailure f) {
                    handleBestShotFailureFrame();
                }
                @Override public void onCaptureSequenceAborted(CameraCaptureSession s, int sequenceId) {
                    failBestShot("Best Shot burst aborted", null);
                }
            }, handler);
        } catch (Exception e) {
            failBestShot("Best Shot capture failed", e);
        }
    }
    /**
     * Scoring runs on the Best Shot thread; the comparison is posted back to handler so the
     * best-so-far fields change only on the camera thread.
     */
    private void handleBestShotFrame(byte[] jpeg) {
        if (!bestShotActive) return;
        Handler worker = bestShotHandler;
        if (worker == null) {
            handleBestShotFailureFrame();
            return;
        }
        worker.post(() -> {
            double score = BestShotSelector.scoreJpeg(jpeg);
            Handler cameraHandler = handler;
            if (cameraHandler == null) return;
            cameraHandler.post(() -> {
                if (!bestShotActive) return;
                // Only a strictly higher score replaces the holder, so with scores 3.2, 5.1, 5.1
                // the second frame is kept.
                if (bestShotBestJpeg == null || score > bestShotBestScore) {
                    bestShotBestJpeg = jpeg;
                    bestShotBestScore = score;
                }
                bestShotRemaining--;
                finishBestShotIfComplete();
            });
        });
    }
    private void handleBestShotFailureFrame() {
        if (!bestShotActive) return;
        bestShotRemaining--;
        finishBestShotIfComplete();
    }
    /**
     * Runs once every frame has been scored or failed; if all five failed there is no winner and
     * an error is reported.
     */
    private void finishBestShotIfComplete() {
        if (!bestShotActive || bestShotRemaining > 0) return;
        if (bestShotTimeout != null) handler.removeCallbacks(bestShotTimeout);
        bestShotTimeout = null;
        byte[] winner = bestShotBestJpeg;
        bestShotActive = false;
        bestShotBestJpeg = null;
        bestShotBestScore = Double.NEGATIVE_INFINITY;
        captureBusy = false;
        if (winner == null) {
            activity.runOnUiThread(() -> listener.onError("Best Shot produced no usable frame", null));
            return;
        }
        try {
            Uri uri = writer.writeImage(winner, "image/jpeg", "jpg", true);
            activity.runOnUiThread(() -> listener.onSaved(uri, "image/jpeg"));
        } catch (Exception e) {
            activity.runOnUiThread(() -> listener.onError("Best Shot save failed", e));
        }
    }
    /**
     * Clears all burst state so frames still in flight are ignored by handleBestShotFrame.
     */
    private void failBestShot(String message, Throwable error) {
        if (bestShotTimeout != null && handler != null) handler.removeCallbacks(bestShotTimeout);
        bestShotTimeout = null;
        bestShotActive = false;
        bestShotRemaining = 0;
        bestShotBestJpeg = null;
        bestShotBestScore = Double.NEGATIVE_INFINITY;
        captureBusy = false;
        activity.runOnUiThread(() -> listener.onError(message, error));
    }

    /**
     * Requires manual sensor, the standard session and plain JPEG. The result is saved through the
     * photo reader like any still.
     */
    public void captureLongExposure(long requestedNs) {
        if (device == null || session == null || captureBusy || capabilities == null || !capabilities.manualSensor) {
            listener.onError("Long Exposure requires manual sensor capability", null);
            return;
        }
        if (format != PhotoFormat.JPEG) {
            listener.onError("Long Exposure requires Standard JPEG mode", null);
            return;
        }
        extensionMode = ExtensionMode.OFF;
        captureBusy = true;
        try {
            long exposureNs = LongExposureMath.clampExposure(requestedNs,
                    capabilities.exposureTimeRange.getLower(),
                    capabilities.exposureTimeRange.getUpper());
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(imageReader.getSurface());
            applyCommon(b, false);
            // Set after applyCommon, so auto exposure is forced off and the long exposure replaces
            // any pro value.
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureNs);
            // Pro mode keeps its ISO; otherwise 100 or the sensor minimum if higher, so a 50..3200
            // sensor uses 100 and a 200..6400 sensor uses 200.
            int iso = CameraMath.clamp(proMode ? manualIso : Math.max(capabilities.isoRange.getLower(), 100),
                    capabilities.isoRange.getLower(), capabilities.isoRange.getUpper());
            b.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
            Long maxFrame = characteristics.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
            if (maxFrame != null) {
                // Frame duration is exposure plus 5 ms, capped at the sensor maximum; a 2 s
                // exposure asks for 2005000000 ns. Math.max keeps the exposure itself if the
                // addition overflows.
                b.set(CaptureRequest.SENSOR_FRAME_DURATION,
                        Math.min(maxFrame, Math.max(exposureNs, exposureNs + 5_000_000L)));
            }
            Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT);
            b.set(CaptureRequest.JPEG_ORIENTATION,
                    OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                    so == null ? 0 : so, front));
            session.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) {
                    captureBusy = false;
                    activity.runOnUiThread(() -> listener.onError("Long Exposure capture failed", null));
                }
            }, handler);
        } catch (Exception e) {
            captureBusy = false;
            listener.onError("Long Exposure capture failed", e);
        }
    }
    /**
     * Without a ready extension session and reader the busy flag is released and nothing is sent.
     */
    private void captureExtensionPhoto() {
        if (extensionSession == null || extensionReader == null) { captureBusy = false; return; }
        try {
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(extensionReader.getSurface());
            if (extensionPostviewReader != null) b.addTarget(extensionPostviewReader.getSurface());
            applyExtensionControls(b);
            // Uses the session's live capture plus processing latency when available, else the
            // upper end of the estimated range for this capture size and format. -1 means unknown
            // and is passed on as is.
            long latencyMs = -1L;
            try {
                CameraExtensionSession.StillCaptureLatency l =
                        extensionSession.getRealtimeStillCaptureLatency();
                if (l != null) latencyMs = Math.max(0L, l.getCaptureLatency()
                        + l.getProcessingLatency());
            } catch (Throwable ignored) {}
            if (latencyMs < 0L) {
                try {
                    CameraExtensionCharacteristics ec =
                            manager.getCameraExtensionCharacteristics(cameraId);
                    Range<Long> estimateRange = ec.getEstimatedCaptureLatencyRangeMillis(
                            extensionMode.extension,
                            new Size(extensionReader.getWidth(), extensionReader.getHeight()),
                            extensionOutputFormat);
                    if (estimateRange != null) latencyMs = estimateRange.getUpper();
                } catch (Throwable ignored) {}
            }
            final long estimate = latencyMs;
            activity.runOnUiThread(() -> listener.onExtensionProgress(0, estimate));
            extensionSession.capture(b.build(), executor,
                    new CameraExtensionSession.ExtensionCaptureCallback() {
                @Override public void onCaptureProcessProgressed(
                        CameraExtensionSession s, CaptureRequest r, int progress) {
                    activity.runOnUiThread(() -> listener.onExtensionProgress(progress, estimate));
                }
                @Override public void onCaptureFailed(
                        CameraExtensionSession s, CaptureRequest r) {
                    captureBusy = false;
                    activity.runOnUiThread(() -> listener.onError("Extension capture failed", null));
                }
            });
        } catch (Exception e) { captureBusy = false; listener.onError("Extension capture failed", e); }
    }

    /**
     * Builds a session whose only output is a JPEG reader at the largest maximum-resolution size.
     * The preview stops until createPreviewSession runs after the save or a failure.
     */
    public void captureMaximumResolution() {
        if (captureBusy || device == null || characteristics == null
                || capabilities == null || !capabilities.maximumResolution) {
            listener.onError("Maximum resolution is unavailable on this lens", null);
            return;
        }
        extensionMode = ExtensionMode.OFF;
        captureBusy = true;
        try {
            StreamConfigurationMap maxMap = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION);
            Size[] sizes = maxMap == null ? null : maxMap.getOutputSizes(ImageFormat.JPEG);
            if (sizes == null || sizes.length == 0) throw new IllegalStateException("No maximum-resolution JPEG stream");
            Size best = Collections.max(Arrays.asList(sizes),
                    Comparator.comparingLong(x -> (long) x.getWidth() * x.getHeight()));
            if (maxResolutionReader != null) maxResolutionReader.close();
            maxResolutionReader = ImageReader.newInstance(best.getWidth(), best.getHeight(),
                    ImageFormat.JPEG, 2);
            // The listener is attached before the session is built, so the single capture has
            // somewhere to land.
            maxResolutionReader.setOnImageAvailableListener(r -> {
                try (Image image = r.acquireNextImage()) {
                    ByteBuffer b = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[b.remaining()]; b.get(data);
                    Uri uri = writer.writeImage(data, "image/jpeg", "jpg", true);
                    captureBusy = false;
                    activity.runOnUiThread(() -> listener.onSaved(uri, "image/jpeg"));
                    createPreviewSession();
                } catch (Exception e) {
                    captureBusy = false;
                    activity.runOnUiThread(() -> listener.onError("Maximum-resolution save failed", e));
                    createPreviewSession();
                }
            }, handler);
            closeSessions();
            final int token = ++sessionGeneration;
            Surface target = maxResolutionReader.getSurface();
            OutputConfiguration oc =
                    new OutputConfiguration(target);
            // The output and the request must both name maximum-resolution pixel mode for the
            // sensor to use its full-resolution readout.
            oc.addSensorPixelModeUsed(
                    CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
            SessionConfiguration cfg =
                    new SessionConfiguration(
                            SessionConfiguration.SESSION_REGULAR,
                            Collections.singletonList(oc), executor,
                            new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession s) {
                            if (token != sessionGeneration) { s.close(); return; }
                            session = s;
                            try {
                                CaptureRequest.Builder b = device.createCaptureRequest(
                                        CameraDevice.TEMPLATE_STILL_CAPTURE);
                                b.addTarget(target);
                                b.set(CaptureRequest.SENSOR_PIXEL_MODE,
                                        CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION);
                                applyCommon(b, false);
                                applyStillQuality(b);
                                Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                                boolean front = Objects.equals(characteristics.get(
                                        CameraCharacteristics.LENS_FACING),
                                        CameraCharacteristics.LENS_FACING_FRONT);
                                b.set(CaptureRequest.JPEG_ORIENTATION,
                                        OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                                        so == null ? 0 : so, front));
                                s.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                                    @Override public void onCaptureFailed(
                                            CameraCaptureSession ss, CaptureRequest r, CaptureFailure f) {
                                        captureBusy = false;
                                        activity.runOnUiThread(() -> listener.onError(
                                                "Maximum-resolution capture failed", null));
                                        createPreviewSession();
                                    }
                                }, handler);
                            } catch (Exception e) {
                                captureBusy = false;
                                listener.onError("Maximum-resolution request failed", e);
                                createPreviewSession();
                            }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession s) {
                            captureBusy = false;
                            listener.onError("Maximum-resolution session unsupported", null);
                            createPreviewSession();
                        }
                    });
            device.createCaptureSession(cfg);
        } catch (Exception e) {
            captureBusy = false;
            listener.onError("Maximum-resolution capture failed", e);
            createPreviewSession();
        }
    }

    /**
     * Replaces the session with preview plus RAW and sends one RAW still. The standard preview is
     * rebuilt after the DNG is saved or the capture fails. The request targets only the RAW
     * surface, so the preview holds its last frame meanwhile.
     */
    public void captureRaw() {
        if (captureBusy) return;
        if (device == null || rawReader == null) {
            listener.onError("RAW is not supported by this lens", null);
            return;
        }
        extensionMode = ExtensionMode.OFF;
        try {
            captureBusy = true;
            // Drops any leftovers from an earlier attempt so a stale image or result cannot pair
            // with this capture.
            pendingRawResult = null;
            if (pendingRawImage != null) {
                pendingRawImage.close();
                pendingRawImage = null;
            }
            closeSessions();
            ensurePreviewSurface();
            final int token = ++sessionGeneration;
            final Surface rawSurface = rawReader.getSurface();
            device.createCaptureSession(Arrays.asList(previewSurface, rawSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession rawSession) {
                            if (token != sessionGeneration) { rawSession.close(); return; }
                            session = rawSession;
                            try {
                                CaptureRequest.Builder b = device.createCaptureRequest(
                                        CameraDevice.TEMPLATE_STILL_CAPTURE);
                                b.addTarget(rawSurface);
                                applyCommon(b, false);
                                // Lens shading map mode on makes the capture result carry the
                                // shading map alongside the RAW image.
                                b.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE,
                                        CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
                                scheduleRawTimeout(token);
                                rawSession.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                                    @Override public void onCaptureCompleted(
                                            CameraCaptureSession s, CaptureRequest request,
                                            TotalCaptureResult result) {
                                        if (token != sessionGeneration) return;
                                        pendingRawResult = result;
                                        tryFinishRaw();
                                    }
                                    @Override public void onCaptureFailed(
                                            CameraCaptureSession s, CaptureRequest r,
                                            CaptureFailure failure) {
                                        failRaw("RAW capture failed", null);
                                    }
                                }, handler);
                            } catch (Exception e) {
                                failRaw("RAW request failed", e);
                            }
                        }
                        @Override public void onConfigureFailed(
                                CameraCaptureSession s) {
                            failRaw("RAW stream combination unsupported", null);
                        }
                    }, handler);
        } catch (Exception e) {
            failRaw("RAW capture failed", e);
        }
    }

    /**
     * Only the timeout of the current session fires, and only while a capture is still busy.
     */
    private void scheduleRawTimeout(int token) {
        cancelRawTimeout();
        rawTimeout = () -> {
            if (token == sessionGeneration && captureBusy) failRaw("RAW capture timed out", null);
        };
        handler.postDelayed(rawTimeout, RAW_TIMEOUT_MS);
    }

    private void cancelRawTimeout() {
        if (handler != null && rawTimeout != null) handler.removeCallbacks(rawTimeout);
        rawTimeout = null;
    }

    /**
     * Releases the pending halves, frees the busy flag and brings back the standard preview.
     */
    private void failRaw(String message, Throwable t) {
        cancelRawTimeout();
        if (pendingRawImage != null) { pendingRawImage.close(); pendingRawImage = null; }
        pendingRawResult = null;
        captureBusy = false;
        activity.runOnUiThread(() -> listener.onError(message, t));
        createPreviewSession();
    }

    /**
     * Waits until both the result and the image are present; the try-with-resources closes the
     * image after the DNG write, whether it succeeds or fails.
     */
    private void tryFinishRaw() {
        if (pendingRawResult == null || pendingRawImage == null) return;
        cancelRawTimeout();
        TotalCaptureResult result = pendingRawResult;
        Image image = pendingRawImage;
        pendingRawResult = null;
        pendingRawImage = null;
        try (Image closeable = image) {
            Uri uri = dngWriter.write(characteristics, result, closeable);
            captureBusy = false;
            activity.runOnUiThread(() -> listener.onSaved(uri, "image/x-adobe-dng"));
            createPreviewSession();
        } catch (Exception e) {
            captureBusy = false;
            activity.runOnUiThread(() -> listener.onError("DNG save failed", e));
            createPreviewSession();
        }
    }
    /** A capture contract's duration and size limits, 0 for none, end the clip once reached. */
    public void startVideo(long durationLimitMs, long sizeLimitBytes) {
        // HDR profiles branch to the HLG10 path. Audio needs microphone permission. Extension and
        // pro modes are turned off because recording uses auto controls.
        if (recording || device == null || videoProfile == null) return;
        if (videoProfile.isHdr()) { startHdrVideo(); return; }
        if (videoAudioEnabled && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            listener.onError("Microphone permission required for video with audio", null);
            return;
        }
        extensionMode = ExtensionMode.OFF;
        proMode = false;
        try {
            closeSessions();
            videoRecorder = new VideoRecorder(activity);
            Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT);
            int orientation = OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                    so == null ? 0 : so, front);
            // stopVideo is passed as the callback for the recorder's limits, so hitting a limit
            // stops and publishes like a user stop.
            Surface record = videoRecorder.prepare(videoProfile, orientation, videoAudioEnabled,
                    durationLimitMs, sizeLimitBytes, this::stopVideo);
            videoRecorder.configureMicrophoneForCamera(front, audioZoomValue());
            ensurePreviewSurface();
            final int token = ++sessionGeneration;
            device.createCaptureSession(Arrays.asList(previewSurface, record),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession s) {
                            // A stale configuration aborts the recorder prepared for it and
                            // restores the standard preview.
                            if (token != sessionGeneration) { s.close(); cleanupVideoFailure(); return; }
                            session = s;
                            try {
                                CaptureRequest.Builder b = device.createCaptureRequest(
                                        CameraDevice.TEMPLATE_RECORD);
                                b.addTarget(previewSurface);
                                b.addTarget(record);
                                applyCommon(b, true);
                                s.setRepeatingRequest(b.build(), null, handler);
                                // The repeating request starts before the recorder, and recording
                                // is set only after both succeed, so updatePreview keeps working
                                // until then.
                                videoRecorder.start();
                                recording = true;
                            } catch (Exception e) {
                                listener.onError("Recording start failed", e);
                                cleanupVideoFailure();
                            }
                        }
                        @Override public void onConfigureFailed(
                                CameraCaptureSession s) {
                            listener.onError("Video session failed", null);
                            cleanupVideoFailure();
                        }
                    }, handler);
        } catch (Exception e) {
            listener.onError("Video prepare failed", e);
            cleanupVideoFailure();
        }
    }
    /**
     * Accepts only HEVC profiles with HLG transfer; the record output is tagged HLG10 so the
     * camera produces 10-bit HLG frames for it.
     */
    private void startHdrVideo() {
        if (videoProfile.hdrFormat != EncoderProfiles.VideoProfile.HDR_HLG
                || !videoProfile.isHevc()) {
            listener.onError("Only HEVC HLG10 profiles are currently supported", null);
            return;
        }
        extensionMode = ExtensionMode.OFF;
        proMode = false;
        try {
            closeSessions();
            hdrVideoRecorder = new HdrVideoRecorder(activity);
            Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT);
            int orientation = OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                    so == null ? 0 : so, front);
            Surface record = hdrVideoRecorder.prepare(videoProfile, orientation, videoAudioEnabled);
            ensurePreviewSurface();
            final int token = ++sessionGeneration;
            OutputConfiguration previewOut =
                    new OutputConfiguration(previewSurface);
            OutputConfiguration recordOut =
                    new OutputConfiguration(record);
            recordOut.setDynamicRangeProfile(DynamicRangeProfiles.HLG10);
            SessionConfiguration cfg =
                    new SessionConfiguration(
                            SessionConfiguration.SESSION_REGULAR,
                            Arrays.asList(previewOut, recordOut), executor,
                            new CameraCaptureSession.StateCallback() {
                                @Override public void onConfigured(CameraCaptureSession s) {
                                    if (token != sessionGeneration) { s.close(); cleanupVideoFailure(); return; }
                                    session = s;
                                    try {
                                        CaptureRequest.Builder b = device.createCaptureRequest(
                                                CameraDevice.TEMPLATE_RECORD);
                                        b.addTarget(previewSurface);
                                        b.addTarget(record);
                                        applyCommon(b, true);
                                        s.setRepeatingRequest(b.build(), null, handler);
                                        hdrVideoRecorder.start();
                                        recording = true;
                                    } catch (Exception e) {
                                        listener.onError("HLG10 recording start failed", e);
                                        cleanupVideoFailure();
                                    }
                                }
                                @Override public void onConfigureFailed(CameraCaptureSession s) {
                                    listener.onError("HLG10 camera session is unsupported for this profile", null);
                                    cleanupVideoFailure();
                                }
                            });
            device.createCaptureSession(cfg);
        } catch (Exception e) {
            listener.onError("HLG10 video prepare failed", e);
            cleanupVideoFailure();
        }
    }
    /**
     * Aborts whichever recorder was prepared and returns to the standard preview when a device
     * remains.
     */
    private void cleanupVideoFailure() {
        recording = false;
        if (videoRecorder != null) {videoRecorder.abort(); videoRecorder = null;}
        if (hdrVideoRecorder != null) {hdrVideoRecorder.abort(); hdrVideoRecorder = null;}
        if (device != null) createPreviewSession();
    }
    /**
     * HLG10 recordings close the session first and finalize on the camera thread. Standard
     * recordings finalize inline and report nothing when no Uri comes back; both then rebuild the
     * preview.
     */
    public void stopVideo() {
        if (!recording) return;
        recording = false;
        if (hdrVideoRecorder != null) {
            HdrVideoRecorder hdr = hdrVideoRecorder;
            hdrVideoRecorder = null;
            closeSessions();
            handler.post(() -> {
                Uri u = hdr.stopAndPublish();
                if (u != null) activity.runOnUiThread(() -> listener.onSaved(u, "video/mp4"));
                else activity.runOnUiThread(() -> listener.onError(
                        "HLG10 recording could not be finalized", null));
                if (device != null) createPreviewSession();
            });
            return;
        }
        Uri u = videoRecorder == null ? null : videoRecorder.stopAndPublish();
        videoRecorder = null;
        if (u != null) activity.runOnUiThread(() -> listener.onSaved(u, "video/mp4"));
        createPreviewSession();
    }

    /**
     * Uses a constrained high-speed session; the preview buffer takes the profile's frame size so
     * both outputs match. The fixed range [captureFps, captureFps] is split into a repeating
     * burst. applyCommon is not used, so zoom and exposure settings do not reach these requests.
     */
    public void startSlowMotion(HighSpeedProfile p) {
        if (p == null || recording || slowMotionRecording || timeLapseRecording || device == null) return;
        extensionMode = ExtensionMode.OFF;
        proMode = false;
        try {
            closeSessions();
            slowMotionRecorder = new SlowMotionRecorder(activity);
            Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT);
            int orientation = OrientationUtil.jpegOrientation(activity.getDisplay().getRotation(),
                    so == null ? 0 : so, front);
            Surface rec = slowMotionRecorder.prepare(p, orientation);
            ensurePreviewSurface(new Size(p.width, p.height));
            final SlowMotionRecorder prepared = slowMotionRecorder;
            final int token = ++sessionGeneration;
            device.createConstrainedHighSpeedCaptureSession(Arrays.asList(previewSurface, rec),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession base) {
                            // prepared, not the field, is aborted, because the field may already
                            // hold a newer recorder.
                            if (token != sessionGeneration) { base.close(); prepared.abort(); return; }
                            if (!(base instanceof CameraConstrainedHighSpeedCaptureSession)) {
                                failSlowMotion("High-speed session type unavailable", null);
                                return;
                            }
                            session = base;
                            try {
                                CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                b.addTarget(previewSurface); b.addTarget(rec);
                                b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                        new Range<>(p.captureFps, p.captureFps));
                                b.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                                CameraConstrainedHighSpeedCaptureSession hs =
                                        (CameraConstrainedHighSpeedCaptureSession) base;
                                hs.setRepeatingBurst(hs.createHighSpeedRequestList(b.build()),
                                        null, handler);
                                slowMotionRecorder.start(); slowMotionRecording = true;
                            } catch (Exception e) { failSlowMotion("Slow motion start failed", e); }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession s) {
                            failSlowMotion("Slow motion stream combination unsupported", null);
                        }
                    }, handler);
        } catch (Exception e) { failSlowMotion("Slow motion setup failed", e); }
    }
    /**
     * Finalizes the clip, reports the Uri or an error, and returns to the standard preview.
     */
    public void stopSlowMotion() {
        if (!slowMotionRecording) return;
        slowMotionRecording = false;
        Uri u = slowMotionRecorder == null ? null : slowMotionRecorder.stopAndPublish();
        slowMotionRecorder = null;
        if (u != null) activity.runOnUiThread(() -> listener.onSaved(u, "video/mp4"));
        else activity.runOnUiThread(() -> listener.onError("Slow motion could not be finalized", null));
        createPreviewSession();
    }
    private void failSlowMotion(String m, Throwable t) {
        slowMotionRecording = false;
        if (slowMotionRecorder != null) {slowMotionRecorder.abort(); slowMotionRecorder = null;}
        activity.runOnUiThread(() -> listener.onError(m, t));
        if (device != null) createPreviewSession();
    }

    /**
     * speed is handed to the recorder; the camera still runs a normal repeating record request at
     * the profile's frame rate range.
     */
    public void startTimeLapse(int speed) {
        if (recording || timeLapseRecording || device == null || videoProfile == null) return;
        extensionMode = ExtensionMode.OFF; proMode = false;
        try {
            closeSessions();
            timeLapseRecorder = new TimeLapseRecorder(activity);
            Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT);
            int orientation = OrientationUtil.jpegOrientation(
                    activity.getDisplay().getRotation(), so == null ? 0 : so, front);
            Surface rec = timeLapseRecorder.prepare(videoProfile, orientation, speed);
            ensurePreviewSurface();
            final TimeLapseRecorder prepared = timeLapseRecorder;
            final int token = ++sessionGeneration;
            device.createCaptureSession(Arrays.asList(previewSurface, rec),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession ss) {
                            // A stale configuration aborts only the recorder prepared for it.
                            if (token != sessionGeneration) { ss.close(); prepared.abort(); return; }
                            session = ss;
                            try {
                                CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                b.addTarget(previewSurface); b.addTarget(rec); applyCommon(b, true);
                                ss.setRepeatingRequest(b.build(), null, handler);
                                timeLapseRecorder.start(); timeLapseRecording = true;
                            } catch (Exception e) { failTimeLapse("Time lapse start failed", e); }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession ss) {
                            failTimeLapse("Time lapse session unsupported", null);
                        }
                    }, handler);
        } catch (Exception e) { failTimeLapse("Time lapse setup failed", e); }
    }
    public void stopTimeLapse() {
        if (!timeLapseRecording) return;
        timeLapseRecording = false;
        Uri u = timeLapseRecorder == null ? null : timeLapseRecorder.stopAndPublish();
        timeLapseRecorder = null;
        if (u != null) activity.runOnUiThread(() -> listener.onSaved(u, "video/mp4"));
        else activity.runOnUiThread(() -> listener.onError("Time lapse could not be finalized", null));
        createPreviewSession();
    }
    private void failTimeLapse(String m, Throwable t) {
        timeLapseRecording = false;
        if (timeLapseRecorder != null) {timeLapseRecorder.abort(); timeLapseRecorder = null;}
        activity.runOnUiThread(() -> listener.onError(m, t));
        if (device != null) createPreviewSession();
    }
    /**
     * Records a short clip and takes a JPEG still 900 ms in, then stops the clip 1200 ms later and
     * joins the two once both exist. An eight-second timeout fails the capture. Audio is recorded
     * only when enabled and permitted, otherwise the clip is silent.
     */
    public void captureMotionPhoto() {
        if (captureBusy || recording || device == null || imageReader == null) {
            listener.onError("Motion Photo is unavailable right now", null); return;
        }
        extensionMode = ExtensionMode.OFF; proMode = false;
        captureBusy = true; motionCaptureActive = true;
        pendingMotionJpeg = null; pendingMotionVideo = null;
        try {
            closeSessions();
            // The still reader must produce JPEG for the motion photo, so a different format is
            // switched and the reader rebuilt before the session lists its surface.
            if (format != PhotoFormat.JPEG) {format = PhotoFormat.JPEG; configurePhotoReader();} 
            VideoProfile p = chooseMotionVideoProfile();
            motionRecorder = new MotionPhotoRecorder(activity);
            Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT);
            int orientation = OrientationUtil.jpegOrientation(
                    activity.getDisplay().getRotation(), so == null ? 0 : so, front);
            boolean motionAudio = videoAudioEnabled && activity.checkSelfPermission(
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            Surface motion = motionRecorder.prepare(p, orientation, motionAudio);
            ensurePreviewSurface();
            final int token = ++sessionGeneration;
            device.createCaptureSession(Arrays.asList(
                    previewSurface, imageReader.getSurface(), motion),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession s) {
                            if (token != sessionGeneration) {s.close(); failMotion("Motion Photo session became stale", null); return;}
                            session = s;
                            try {
                                CaptureRequest.Builder repeat = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                repeat.addTarget(previewSurface); repeat.addTarget(motion); applyCommon(repeat, true);
                                s.setRepeatingRequest(repeat.build(), null, handler);
                                motionRecorder.start();
                                handler.postDelayed(() -> captureMotionStill(token), MOTION_PRE_ROLL_MS);
                                handler.postDelayed(() -> stopMotionClip(token), MOTION_PRE_ROLL_MS + MOTION_POST_ROLL_MS);
                                scheduleMotionTimeout(token);
                            } catch (Exception e) { failMotion("Motion Photo recording failed", e); }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession s) { failMotion("Motion Photo stream combination unsupported", null); }
                    }, handler);
        } catch (Exception e) { failMotion("Motion Photo setup failed", e); }
    }
    /**
     * Takes the first listed non-HDR profile no larger than 1920x1080 at 30 fps or less, else a
     * built-in 720p30 H.264 profile.
     */
    private VideoProfile chooseMotionVideoProfile() {
        for (VideoProfile p : videoProfiles) {
            if (!p.isHdr() && p.fps <= 30 && p.width <= 1920 && p.height <= 1080) return p;
        }
        return new VideoProfile(1280, 720, 30, 8_000_000, MediaRecorder.VideoEncoder.H264,
                0, EncoderProfiles.VideoProfile.HDR_NONE, MediaRecorder.AudioEncoder.AAC,
                8, EncoderProfiles.VideoProfile.YUV_420, "720p30 AVC");
    }
    /**
     * The JPEG arrives through the photo reader listener, which stores it while
     * motionCaptureActive is set.
     */
    private void captureMotionStill(int token) {
        if (token != sessionGeneration || !motionCaptureActive || session == null) return;
        try {
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(imageReader.getSurface()); applyCommon(b, false); applyStillQuality(b);
            Integer so = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean front = Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING),
                    CameraCharacteristics.LENS_FACING_FRONT);
            b.set(CaptureRequest.JPEG_ORIENTATION, OrientationUtil.jpegOrientation(
                    activity.getDisplay().getRotation(), so == null ? 0 : so, front));
            session.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) { failMotion("Motion Photo still capture failed", null); }
            }, handler);
        } catch (Exception e) { failMotion("Motion Photo still request failed", e); }
    }
    /**
     * stop() returns the clip file; finishing still waits for the JPEG if it has not arrived.
     */
    private void stopMotionClip(int token) {
        if (token != sessionGeneration || !motionCaptureActive) return;
        try {
            pendingMotionVideo = motionRecorder == null ? null : motionRecorder.stop();
            motionRecorder = null; finishMotionIfReady();
        } catch (Exception e) { failMotion("Motion Photo clip failed", e); }
    }
    private void scheduleMotionTimeout(int token) {
        cancelMotionTimeout();
        motionTimeout = () -> { if (token == sessionGeneration && motionCaptureActive) failMotion("Motion Photo capture timed out", null); };
        handler.postDelayed(motionTimeout, 8000L);
    }
    private void cancelMotionTimeout() {
        if (handler != null && motionTimeout != null) handler.removeCallbacks(motionTimeout);
        motionTimeout = null;
    }
    /**
     * Runs from whichever half arrives second; the temporary clip is deleted after the writer has
     * combined it with the JPEG.
     */
    private void finishMotionIfReady() {
        if (!motionCaptureActive || pendingMotionJpeg == null || pendingMotionVideo == null) return;
        cancelMotionTimeout();
        try {
            Uri uri = writer.writeMotionPhoto(pendingMotionJpeg,
                    pendingMotionVideo, MOTION_PRESENTATION_US);
            pendingMotionVideo.delete();
            clearMotionState();
            activity.runOnUiThread(() -> listener.onSaved(uri, "image/jpeg"));
            createPreviewSession();
        } catch (Exception e) { failMotion("Motion Photo assembly failed", e); }
    }
    /**
     * Aborts the recorder, deletes any clip file, clears state and returns to the standard
     * preview.
     */
    private void failMotion(String message, Throwable t) {
        cancelMotionTimeout();
        if (motionRecorder != null) {motionRecorder.abort(); motionRecorder = null;}
        if (pendingMotionVideo != null) pendingMotionVideo.delete();
        clearMotionState(); activity.runOnUiThread(() -> listener.onError(message, t));
        if (device != null) createPreviewSession();
    }
    private void clearMotionState() {
        motionCaptureActive = false; pendingMotionJpeg = null;
        pendingMotionVideo = null; captureBusy = false;
    }
    private void reopen() {closeCamera(); open();}
    /**
     * The generation is bumped first so callbacks for sessions still configuring see themselves as
     * stale. Only the extension readers close here; the photo, RAW and analysis readers live until
     * closeCamera.
     */
    private void closeSessions() {
        sessionGeneration++;
        try {if (session != null) session.close();} catch (Exception ignored) {}
        session = null;
        try {if (extensionSession != null) extensionSession.close();} catch (Exception ignored) {}
        extensionSession = null;
        if (extensionReader != null) { extensionReader.close(); extensionReader = null; }
        if (extensionPostviewReader != null) { extensionPostviewReader.close(); extensionPostviewReader = null; }
    }
    private void releasePreviewSurface() {
        if (previewSurface != null) {previewSurface.release(); previewSurface = null;}
        previewTexture = null;
    }
    /**
     * Bumping cameraGeneration makes a device still opening close itself in onOpened. All
     * sessions, readers, recorders and pending captures are released, and the analysis flags are
     * reset, so the host must enable analysis again.
     */
    private void closeCamera() {
        cameraGeneration++;
        cancelRawTimeout();
        if (bestShotTimeout != null && handler != null) handler.removeCallbacks(bestShotTimeout);
        bestShotTimeout = null;
        bestShotActive = false;
        bestShotRemaining = 0;
        bestShotBestJpeg = null;
        bestShotBestScore = Double.NEGATIVE_INFINITY;
        closeSessions();
        try {if (device != null) device.close();} catch (Exception ignored) {}
        device = null;
        if (imageReader != null) { imageReader.close(); imageReader = null; }
        if (rawReader != null) { rawReader.close(); rawReader = null; }
        if (maxResolutionReader != null) { maxResolutionReader.close(); maxResolutionReader = null; }
        closeAnalysisReader();
        scannerAnalysisEnabled = false;
        scannerFrameListener = null;
        monitorAnalysisEnabled = false;
        monitorFrameListener = null;
        if (pendingRawImage != null) { pendingRawImage.close(); pendingRawImage = null; }
        pendingRawResult = null;
        if (videoRecorder != null) {videoRecorder.abort(); videoRecorder=null;}
        if (hdrVideoRecorder != null) {hdrVideoRecorder.abort(); hdrVideoRecorder=null;}
        if (timeLapseRecorder != null) {timeLapseRecorder.abort(); timeLapseRecorder=null;}
        timeLapseRecording = false;
        if (slowMotionRecorder != null) {slowMotionRecorder.abort(); slowMotionRecorder=null;}
        slowMotionRecording = false;
        cancelMotionTimeout();
        if (motionRecorder != null) {motionRecorder.abort(); motionRecorder = null;}
        if (pendingMotionVideo != null) pendingMotionVideo.delete();
        clearMotionState();
        releasePreviewSurface(); recording = false; opening = false; captureBusy = false;
    }
    /**
     * Closes the camera but keeps the worker threads, so start() can open it again.
     */
    public void stop() {closeCamera();}
    /**
     * Pending posts are removed before the threads quit; start() creates fresh threads afterwards
     * because thread is null again.
     */
    @Override public void close() {
        closeCamera();
        if (analysisHandler != null) analysisHandler.removeCallbacksAndMessages(null);
        if (bestShotHandler != null) bestShotHandler.removeCallbacksAndMessages(null);
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (analysisThread != null) {analysisThread.quitSafely(); analysisThread=null; analysisHandler=null;}
        if (bestShotThread != null) {bestShotThread.quitSafely(); bestShotThread=null; bestShotHandler=null;}
        if (thread != null) {thread.quitSafely(); thread=null; handler=null; executor=null;}
    }
}
