/*
 * Runs the camera screen and decides which engine holds the camera: the Camera2 CameraController,
 * or one of two CameraX engines, one for photo and one for video. The flags qualityPhotoActive and
 * qualityVideoActive, together with the pending camera2Action, record which engine owns the
 * camera, and every button, pinch or tap is routed by those flags. The launching intent is read
 * once in onCreate to set secure mode, the capture contract, limits and the caller's output Uri;
 * onSaved later uses them to return a result or to announce new media. Control starts at
 * ensureCameraPermission, which starts Camera2. onReady then publishes capabilities and either
 * runs a waiting Camera2 action or schedules the CameraX engine for the current mode.
 */
package com.norrito.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.Observer;

import com.norrito.camera.camera.CameraCapabilities;
import com.norrito.camera.camera.CameraController;
import com.norrito.camera.camera.ExtensionCapabilities;
import com.norrito.camera.integration.GalleryIntegration;
import com.norrito.camera.model.AePriorityMode;
import com.norrito.camera.model.CaptureMode;
import com.norrito.camera.model.ExtensionMode;
import com.norrito.camera.model.PhotoFormat;
import com.norrito.camera.quality.CameraXQualityController;
import com.norrito.camera.quality.CameraXVideoController;
import com.norrito.camera.scanner.BarcodeAnalysisPipeline;
import com.norrito.camera.scanner.BarcodeResultPolicy;
import com.norrito.camera.scanner.OfflineBarcodeScanner;
import com.norrito.camera.storage.MetadataPrivacy;
import com.norrito.camera.system.StorageGuard;
import com.norrito.camera.system.ThermalGuard;
import com.norrito.camera.ui.CameraPreviewFrame;
import com.norrito.camera.ui.GridOverlayView;
import com.norrito.camera.ui.LevelOverlayView;
import com.norrito.camera.ui.ProMonitorAnalyzer;
import com.norrito.camera.ui.ProMonitorOverlayView;
import com.norrito.camera.ui.ScannerOverlayView;
import com.norrito.camera.video.HighSpeedProfile;
import com.norrito.camera.video.VideoProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the CameraController listener, receiving capabilities, saves, errors, focus and
 * extension progress. It also listens to the accelerometer, whose readings drive the level
 * overlay.
 */
public class CameraActivity extends Activity implements CameraController.Listener, SensorEventListener {
    /**
     * The three request codes lead to different continuations in onRequestPermissionsResult. A
     * camera grant starts Camera2. An audio grant starts video, and a denial does nothing. The
     * motion-photo code captures either way, with audio following the grant.
     */
    private static final int REQ_CAMERA = 100;
    private static final int REQ_AUDIO = 101;
    private static final int REQ_MOTION_AUDIO = 102;
    /**
     * For a capture contract, onCreate keeps the shutter disabled for this many milliseconds after
     * launch before enabling it.
     */
    private static final long CAPTURE_INTENT_ARM_DELAY_MS = 600;

    private CameraController camera;
    private CameraXQualityController qualityCamera;
    private CameraXVideoController qualityVideo;
    /**
     * Set while the CameraX photo or video engine owns the camera. Activating one engine stops the
     * other first, and zoom, focus and flash check the photo flag before the video flag, then fall
     * back to Camera2.
     */
    private boolean qualityPhotoActive;
    private boolean qualityVideoActive;
    private CaptureMode mode = CaptureMode.PHOTO;
    /**
     * The most recent saved item, as reported by onSaved; the gallery button opens it.
     */
    private Uri lastUri; private String lastMime;
    private Button shutter, format, raw, motion, flash, lens, timer, grid, extension, pro, videoQuality, awbLock, maxResolution, aePriority;
    private Button level, histogram, zebra, peaking, mic, pauseVideo, wbCct, slowMotion, timeLapse, timeLapseSpeed;
    private Button audioZoom, stabilization, macroAssist, scanMode, scanFormats, bestShot, longExposure, longExposureTime;
    private Button zoom05, zoom1, zoom2, zoom5, modeNight, modePortrait, modeMore, metadataPrivacy;
    private ImageButton gallery;
    private ImageView transitionFrame;
    private TextView status, zoomLabel, evLabel, isoLabel, shutterLabel, focusLabel, wbTemperatureLabel;
    private SeekBar ev, iso, shutterSpeed, focusDistance, wbTemperature, wbTint, extensionStrength;
    private LinearLayout proPanel;
    private ScrollView settingsPanel;
    private GridOverlayView gridOverlay;
    private LevelOverlayView levelOverlay;
    private ProMonitorOverlayView proMonitorOverlay;
    private ProMonitorAnalyzer proMonitorAnalyzer;
    private ScannerOverlayView scannerOverlay;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BarcodeAnalysisPipeline barcodePipeline;
    /**
     * When scanAllFormats is false, the scanner is limited to QR codes. scannerDialogOpen drops
     * new results while a result dialog is up. lastScannerFocusMs limits centre refocusing to once
     * every two seconds.
     */
    private boolean scanAllFormats;
    private boolean scannerDialogOpen;
    private long lastScannerFocusMs;
    private TextureView camera2PreviewView;
    private PreviewView cameraXPreviewView;
    /**
     * Mirrors the CameraX PreviewView stream state. It is cleared as soon as the CameraX preview
     * is hidden.
     */
    private boolean cameraXStreaming;
    private Observer<PreviewView.StreamState> cameraXStreamObserver;
    private CameraPreviewFrame previewStage;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private PowerManager.OnThermalStatusChangedListener thermalListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private CameraCapabilities capabilities;
    /**
     * These defaults are replaced in onReady. They stay non-empty where it matters, so cycleLens
     * and selectBestAutomaticPhotoExtension work before capabilities arrive.
     */
    private List<Float> zoomPresets = Collections.singletonList(1f);
    private List<ExtensionMode> extensionModes = Collections.singletonList(ExtensionMode.OFF);
    private List<VideoProfile> videoProfiles = Collections.emptyList();
    /**
     * timeLapseSpeedValue starts at 10 and cycles through 5, 10, 30 and 120. thermalStatus holds
     * the latest PowerManager thermal status, which onShutter and the max-resolution button
     * consult.
     */
    private int lensIndex, extensionIndex, videoProfileIndex, timerSeconds, timeLapseSpeedValue = 10, slowMotionIndex, thermalStatus;
    /**
     * True after Photo or the quality button is chosen, and false after Night or Portrait. While
     * it is true, entering photo mode reselects the best automatic extension, and reactivating the
     * CameraX photo engine returns it from night or portrait.
     */
    private boolean automaticPhotoQuality = true;
    private long lastAutoQualitySwitchMs;
    private long nightRecommendedSinceMs;
    private long nightClearSinceMs;
    /**
     * Starts at 2 s. When the lens has manual sensor control, onReady clamps it into the lens's
     * exposure range, and cycleLongExposure steps it through the choices.
     */
    private long longExposureNs = 2_000_000_000L;
    private boolean secureMode;
    /**
     * Derived from the intent action in onCreate. captureIntent is true when any of the three
     * contracts applies, and each contract locks the screen to one mode in setMode.
     */
    private boolean captureIntent;
    private boolean imageCaptureContract;
    private boolean videoCaptureContract;
    private boolean motionCaptureContract;
    private boolean awbLocked;
    /**
     * True when the engine saved straight into callerOutput. In that case finishCaptureContract
     * skips copying into the caller's Uri.
     */
    private boolean directCallerOutputWritten;
    /**
     * -1 means the caller asked for no quality. Zero duration and size limits are passed on
     * unchanged to the video engines.
     */
    private int requestedVideoQuality = -1;
    private long videoDurationLimitMs;
    private long videoSizeLimitBytes;
    private int aePriorityIndex;
    /**
     * Taken from EXTRA_OUTPUT, or else from the first ClipData item. A motion-photo contract
     * without it ends at once.
     */
    private Uri callerOutput;
    private boolean micEnabled = true;
    private boolean manualCct;
    private boolean audioZoomEnabled = true;
    /**
     * Set by a long press in photo mode. The next shutter tap stops that Camera2 recording and
     * gives the camera back to CameraX.
     */
    private boolean quickVideoActive;
    // A Camera2 control used while a CameraX engine held the camera: it runs when Camera2 is ready.
    private Runnable camera2Action;
    /**
     * A position in the list of stabilization modes the lens reports; the stabilization button
     * advances it.
     */
    private int stabilizationIndex;

    /**
     * Reads the intent first, so the contract flags exist before any view or engine is configured.
     * It then builds the transition overlay and the three engines, binds views and listeners, and
     * applies the contract restrictions. A motion contract without an output finishes here, before
     * the permission request.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_camera);
        barcodePipeline = new BarcodeAnalysisPipeline(mainHandler);
        String action = getIntent().getAction();
        // Secure launches show over the lock screen and wake the display. The same flag hides the
        // gallery button, skips thumbnails and postviews, and keeps Scan disabled.
        secureMode = MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)
                || "android.provider.action.MOTION_PHOTO_CAPTURE_SECURE".equals(action);
        imageCaptureContract = MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action);
        motionCaptureContract = "android.provider.action.MOTION_PHOTO_CAPTURE".equals(action)
                || "android.provider.action.MOTION_PHOTO_CAPTURE_SECURE".equals(action);
        videoCaptureContract = MediaStore.ACTION_VIDEO_CAPTURE.equals(action);
        captureIntent = imageCaptureContract || motionCaptureContract || videoCaptureContract;
        // Example: EXTRA_DURATION_LIMIT 15 becomes 15000 ms. A negative or missing value becomes
        // 0, and a negative size limit is clamped to 0.
        if (videoCaptureContract) {
            requestedVideoQuality = getIntent().getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1);
            int durationSeconds = Math.max(0, getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
            videoDurationLimitMs = durationSeconds > 0 ? durationSeconds * 1000L : 0L;
            videoSizeLimitBytes = Math.max(0L, getIntent().getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0L));
        }
        // A caller that passes its target only through ClipData still gets its output used; the
        // first item's Uri is taken.
        callerOutput = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (callerOutput == null && getIntent().getClipData() != null && getIntent().getClipData().getItemCount() > 0) {
            callerOutput = getIntent().getClipData().getItemAt(0).getUri();
        }
        if (secureMode) { setShowWhenLocked(true); setTurnScreenOn(true); }

        previewStage = findViewById(R.id.preview_stage);
        camera2PreviewView = findViewById(R.id.preview_camera2);
        cameraXPreviewView = findViewById(R.id.preview_camerax);
        cameraXPreviewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        // When CameraX reports STREAMING, the frozen transition frame fades out. observeForever is
        // not tied to a lifecycle, so onDestroy removes this observer.
        cameraXStreamObserver = streamState -> {
            cameraXStreaming = streamState == PreviewView.StreamState.STREAMING;
            if (cameraXStreaming) finishPreviewTransition();
        };
        cameraXPreviewView.getPreviewStreamState().observeForever(cameraXStreamObserver);
        // An overlay that holds the last CameraX frame while engines or modes switch, so the
        // preview does not flash blank. It is added after the previews and starts hidden.
        transitionFrame = new ImageView(this);
        transitionFrame.setScaleType(ImageView.ScaleType.CENTER_CROP);
        transitionFrame.setVisibility(View.GONE);
        transitionFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        previewStage.addView(transitionFrame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        camera = new CameraController(this, camera2PreviewView, this);
        // CameraX photo callbacks. onReady marks the engine active and fits the zoom buttons and
        // Night and Portrait to what it reports. onError shows the message and hands the camera
        // back to Camera2.
        qualityCamera = new CameraXQualityController(this, cameraXPreviewView, new CameraXQualityController.Listener() {
            @Override public void onReady(float minZoom, float maxZoom, boolean nightAvailable) {
                runOnUiThread(() -> {
                    qualityPhotoActive = true;
                    configureQualityZoomButtons(minZoom, maxZoom);
                    modeNight.setVisibility(nightAvailable ? View.VISIBLE : View.GONE);
                    modePortrait.setVisibility(qualityCamera.isPortraitAvailable() ? View.VISIBLE : View.GONE);
                    // The quality button only shows the CameraX engine's state. It is disabled
                    // because the engine picks the processing itself.
                    extension.setText(qualityCamera.isNightEnabled() ? getString(R.string.mode_night) : getString(R.string.quality_auto));
                    extension.setEnabled(false);
                    flash.setSelected(qualityCamera.isFlashEnabled());
                    status.setText("");
                });
            }
            @Override public void onNightRecommendation(boolean recommended) { runOnUiThread(() -> applyCameraXAutomaticNight(recommended)); }
            @Override public void onSaved(Uri uri, String mime) { CameraActivity.this.onSaved(uri, mime); }
            @Override public void onError(String message, Throwable error) {
                runOnUiThread(() -> {
                    status.setText(message);
                    fallbackToCamera2Photo();
                });
            }
        });
        // CameraX video callbacks. A video-capture contract that fails is cancelled and finished;
        // otherwise recording falls back to the Camera2 controller.
        qualityVideo = new CameraXVideoController(this, cameraXPreviewView, new CameraXVideoController.Listener() {
            @Override public void onReady(String label, boolean hdr, boolean stabilized,
                                          float minZoom, float maxZoom) {
                runOnUiThread(() -> {
                    qualityVideoActive = true;
                    videoQuality.setText(label);
                    stabilization.setText(stabilized ? R.string.stabilization_on : R.string.stabilization_off);
                    configureVideoZoomButtons(minZoom, maxZoom);
                    status.setText(label);
                });
            }

            @Override public void onRecordingStarted() {
                runOnUiThread(() -> {
                    pauseVideo.setEnabled(true);
                    shutter.setText("");
                });
            }

            @Override public void onRecordingPaused(boolean paused) {
                runOnUiThread(() -> pauseVideo.setText(paused
                        ? R.string.resume_video : R.string.pause_video));
            }

            @Override public void onSaved(Uri uri, String mime) { CameraActivity.this.onSaved(uri, mime); }

            @Override public void onError(String message, Throwable error) {
                runOnUiThread(() -> {
                    status.setText(message);
                    if (videoCaptureContract) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        fallbackToCamera2Video();
                    }
                });
            }
        });
        status=findViewById(R.id.status); shutter=findViewById(R.id.shutter); format=findViewById(R.id.format); raw=findViewById(R.id.mode_raw);
        motion=findViewById(R.id.mode_motion); flash=findViewById(R.id.flash); lens=findViewById(R.id.lens); timer=findViewById(R.id.timer);
        grid=findViewById(R.id.grid); gallery=findViewById(R.id.gallery); extension=findViewById(R.id.extension); pro=findViewById(R.id.pro);
        videoQuality=findViewById(R.id.video_profile); awbLock=findViewById(R.id.awb_lock); maxResolution=findViewById(R.id.max_resolution); aePriority=findViewById(R.id.ae_priority); level=findViewById(R.id.level);
        histogram=findViewById(R.id.histogram); zebra=findViewById(R.id.zebra); peaking=findViewById(R.id.peaking); mic=findViewById(R.id.mic);
        pauseVideo=findViewById(R.id.pause_video); wbCct=findViewById(R.id.wb_cct); slowMotion=findViewById(R.id.mode_slow_motion); timeLapse=findViewById(R.id.mode_timelapse);
        timeLapseSpeed=findViewById(R.id.timelapse_speed); audioZoom=findViewById(R.id.audio_zoom); stabilization=findViewById(R.id.stabilization);
        macroAssist=findViewById(R.id.macro_assist); scanMode=findViewById(R.id.mode_scan); scanFormats=findViewById(R.id.scan_formats);
        bestShot=findViewById(R.id.mode_best_shot); longExposure=findViewById(R.id.mode_long_exposure);
        longExposureTime=findViewById(R.id.long_exposure_time);
        zoomLabel=findViewById(R.id.zoom_label); evLabel=findViewById(R.id.ev_label); isoLabel=findViewById(R.id.iso_label); shutterLabel=findViewById(R.id.shutter_label);
        focusLabel=findViewById(R.id.focus_label); wbTemperatureLabel=findViewById(R.id.wb_temperature_label); ev=findViewById(R.id.ev); iso=findViewById(R.id.iso);
        shutterSpeed=findViewById(R.id.shutter_speed); focusDistance=findViewById(R.id.focus_distance); wbTemperature=findViewById(R.id.wb_temperature);
        wbTint=findViewById(R.id.wb_tint); extensionStrength=findViewById(R.id.extension_strength); proPanel=findViewById(R.id.pro_panel);
        settingsPanel=findViewById(R.id.settings_panel);
        gridOverlay=findViewById(R.id.grid_overlay); levelOverlay=findViewById(R.id.level_overlay);
        proMonitorOverlay=findViewById(R.id.pro_monitor_overlay); scannerOverlay=findViewById(R.id.scanner_overlay);
        zoom05=findViewById(R.id.zoom_05); zoom1=findViewById(R.id.zoom_1); zoom2=findViewById(R.id.zoom_2); zoom5=findViewById(R.id.zoom_5);
        modeNight=findViewById(R.id.mode_night); modePortrait=findViewById(R.id.mode_portrait);
        modeMore=findViewById(R.id.mode_more);
        metadataPrivacy=findViewById(R.id.metadata_privacy); updateMetadataPrivacyButton();
        // Histogram, zebra and peaking results go straight to the overlay. The null check covers
        // results that arrive before the overlay is bound or after it is gone.
        proMonitorAnalyzer=new ProMonitorAnalyzer(result -> { if (proMonitorOverlay != null) proMonitorOverlay.submitResult(result); });
        sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
        accelerometer=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);
        thermalStatus=pm.getCurrentThermalStatus();
        // Each thermal change is stored for onShutter and the max-resolution button to check. The
        // status line warns only when ThermalGuard says heavy capture is blocked. onDestroy
        // removes this listener.
        pm.addThermalStatusListener(thermalListener=s->runOnUiThread(()->{thermalStatus=s;if(ThermalGuard.blocksHeavyCapture(s))status.setText("Camera limited • thermal "+ThermalGuard.label(s));}));

        // Choosing Photo re-enables automatic quality, so night or portrait processing is dropped
        // when the CameraX engine is reactivated.
        findViewById(R.id.mode_photo).setOnClickListener(v -> {
            automaticPhotoQuality = true;
            setMode(CaptureMode.PHOTO); activateQualityPhotoEngine(); centerSelectedMode(findViewById(R.id.mode_photo));
        });
        // Night and Portrait switch to photo and start the CameraX engine, then check availability
        // 250 ms later. If the engine does not report the mode then, only a status message
        // appears. The frozen frame covers the switch.
        modeNight.setOnClickListener(v -> {
            automaticPhotoQuality = false;
            setMode(CaptureMode.PHOTO); activateQualityPhotoEngine();
            mainHandler.postDelayed(() -> {
                if (qualityCamera != null && qualityCamera.isNightAvailable()) {
                    beginPreviewTransition();
                    qualityCamera.setNightEnabled(true); extension.setText(R.string.mode_night); updatePrimaryModeColors("night");
                } else status.setText(R.string.night_recommended);
            }, 250);
        });
        modePortrait.setOnClickListener(v -> {
            automaticPhotoQuality = false;
            setMode(CaptureMode.PHOTO); activateQualityPhotoEngine();
            mainHandler.postDelayed(() -> {
                if (qualityCamera != null && qualityCamera.isPortraitAvailable()) {
                    beginPreviewTransition();
                    qualityCamera.setPortraitEnabled(true); extension.setText(ExtensionMode.PORTRAIT.label); updatePrimaryModeColors("portrait");
                } else status.setText("Portrait processing unavailable on this lens");
            }, 250);
        });
        modeMore.setOnClickListener(v -> toggleSettingsPanel());
        metadataPrivacy.setOnClickListener(v -> {
            MetadataPrivacy.setEnabled(this, !MetadataPrivacy.isEnabled(this));
            updateMetadataPrivacyButton();
            status.setText(MetadataPrivacy.isEnabled(this)
                    ? R.string.metadata_privacy_enabled : R.string.metadata_privacy_disabled);
        });
        // Each preset button carries its ratio as a Float tag, set by configureZoomPresetButtons.
        // Buttons with no tag do nothing.
        zoom05.setOnClickListener(v -> setZoomFromPresetButton(zoom05));
        zoom1.setOnClickListener(v -> setZoomFromPresetButton(zoom1));
        zoom2.setOnClickListener(v -> setZoomFromPresetButton(zoom2));
        zoom5.setOnClickListener(v -> setZoomFromPresetButton(zoom5));
        // Best Shot and Long Exposure turn extensions off and force JPEG before changing mode, so
        // Camera2 captures them as plain frames.
        bestShot.setOnClickListener(v -> { camera.setExtensionMode(ExtensionMode.OFF); camera.setPhotoFormat(PhotoFormat.JPEG); format.setText(R.string.format_standard); setMode(CaptureMode.BEST_SHOT); });
        longExposure.setOnClickListener(v -> { camera.setExtensionMode(ExtensionMode.OFF); camera.setPhotoFormat(PhotoFormat.JPEG); format.setText(R.string.format_standard); setMode(CaptureMode.LONG_EXPOSURE); });
        longExposureTime.setOnClickListener(v -> cycleLongExposure());
        motion.setOnClickListener(v -> setMode(CaptureMode.MOTION));
        findViewById(R.id.mode_video).setOnClickListener(v -> {
            setMode(CaptureMode.VIDEO); activateQualityVideoEngine();
            centerSelectedMode(findViewById(R.id.mode_video));
        });
        slowMotion.setOnClickListener(v -> setMode(CaptureMode.SLOW_MOTION));
        timeLapse.setOnClickListener(v -> setMode(CaptureMode.TIMELAPSE));
        raw.setOnClickListener(v -> setMode(CaptureMode.RAW));
        scanMode.setOnClickListener(v -> setMode(CaptureMode.SCAN));
        scanFormats.setOnClickListener(v -> {
            scanAllFormats = !scanAllFormats;
            if (barcodePipeline != null) barcodePipeline.setAllFormats(scanAllFormats);
            scanFormats.setText(scanAllFormats ? R.string.scan_all_codes : R.string.scan_qr_only);
            status.setText(scanAllFormats ? R.string.scan_ready_all : R.string.scan_ready);
        });
        // Cycles 5, 10, 30, 120 and back to 5; any value outside the list also maps to 5.
        timeLapseSpeed.setOnClickListener(v -> { timeLapseSpeedValue = timeLapseSpeedValue==5?10:timeLapseSpeedValue==10?30:timeLapseSpeedValue==30?120:5; timeLapseSpeed.setText(timeLapseSpeedValue + "x"); });
        // The same button controls the torch in Scan, the CameraX flash while that engine holds
        // the camera, and otherwise the Camera2 flash. The selected state and spoken description
        // follow whichever one changed.
        flash.setOnClickListener(v -> {
            if (mode == CaptureMode.SCAN) {
                camera.setTorchMode(!camera.isTorchMode());
                flash.setSelected(camera.isTorchMode());
                flash.setContentDescription(getText(camera.isTorchMode()
                        ? R.string.scan_torch_on : R.string.scan_torch_off));
            } else if (qualityPhotoActive && qualityCamera != null) {
                qualityCamera.toggleFlash();
                flash.setSelected(qualityCamera.isFlashEnabled());
                flash.setContentDescription(getText(qualityCamera.isFlashEnabled()
                        ? R.string.flash_auto : R.string.flash_off));
            } else {
                camera.toggleFlash();
                flash.setSelected(camera.isFlashEnabled());
                flash.setContentDescription(getText(camera.isFlashEnabled()
                        ? R.string.flash_auto : R.string.flash_off));
            }
        });
        // Flips facing on the engine that holds the camera. CameraX video is flipped only when it
        // is not recording. The Camera2 path switches between back and front and then re-arms the
        // scanner or monitors.
        findViewById(R.id.switch_camera).setOnClickListener(v -> {
            if (qualityPhotoActive && qualityCamera != null) {
                qualityCamera.setFacing(!qualityCamera.isFrontFacing());
            } else if (qualityVideoActive && qualityVideo != null && !qualityVideo.isRecording()) {
                qualityVideo.setFacing(!qualityVideo.isFrontFacing());
            } else {
                camera.setFacing(camera.getFacing() == CameraCharacteristics.LENS_FACING_BACK
                        ? CameraCharacteristics.LENS_FACING_FRONT
                        : CameraCharacteristics.LENS_FACING_BACK);
                restoreAnalysis();
            }
        });
        lens.setOnClickListener(v -> cycleLens());
        format.setEnabled(false); format.setVisibility(View.GONE);
        // The quality button restores automatic processing and reselects the best extension from
        // the current lens's list.
        extension.setOnClickListener(v -> {
            automaticPhotoQuality = true;
            selectBestAutomaticPhotoExtension();
            status.setText(R.string.quality_auto);
        });
        pro.setOnClickListener(v -> togglePro());
        videoQuality.setOnClickListener(v -> cycleVideoProfile());
        timer.setOnClickListener(v -> cycleTimer());
        grid.setOnClickListener(v -> { gridOverlay.setGridEnabled(!gridOverlay.isGridEnabled()); grid.setText(gridOverlay.isGridEnabled()?R.string.grid_on:R.string.grid_off); });
        level.setOnClickListener(v -> { levelOverlay.setLevelEnabled(!levelOverlay.isLevelEnabled()); level.setText(levelOverlay.isLevelEnabled()?R.string.level_on:R.string.level_off); });
        // Each monitor toggle calls monitorsChanged afterwards. Turning any monitor on moves the
        // camera to Camera2, and turning the last one off returns it to CameraX.
        histogram.setOnClickListener(v -> { proMonitorOverlay.setHistogramEnabled(!proMonitorOverlay.isHistogramEnabled()); histogram.setText(proMonitorOverlay.isHistogramEnabled()?R.string.histogram_on:R.string.histogram_off); monitorsChanged(); });
        zebra.setOnClickListener(v -> { proMonitorOverlay.setZebraEnabled(!proMonitorOverlay.isZebraEnabled()); zebra.setText(proMonitorOverlay.isZebraEnabled()?R.string.zebra_on:R.string.zebra_off); monitorsChanged(); });
        peaking.setOnClickListener(v -> { proMonitorOverlay.setPeakingEnabled(!proMonitorOverlay.isPeakingEnabled()); peaking.setText(proMonitorOverlay.isPeakingEnabled()?R.string.peaking_on:R.string.peaking_off); monitorsChanged(); });
        // The microphone cannot change during a recording in either engine. The new choice applies
        // to the next start, and audio permission is asked for only when the mic is on.
        mic.setOnClickListener(v -> {
            boolean busy = qualityVideoActive && qualityVideo != null && qualityVideo.isRecording()
                    || camera.isRecording();
            if (busy) return;
            micEnabled = !micEnabled; camera.setVideoAudioEnabled(micEnabled); mic.setText(micEnabled?R.string.mic_on:R.string.mic_off);
        });
        // Pause goes to CameraX while it is recording. That engine updates the label through
        // onRecordingPaused; the Camera2 path updates it here.
        pauseVideo.setOnClickListener(v -> {
            if (qualityVideoActive && qualityVideo != null && qualityVideo.isRecording()) {
                qualityVideo.togglePause();
            } else {
                camera.toggleVideoPause();
                pauseVideo.setText(camera.isVideoPaused()?R.string.resume_video:R.string.pause_video);
            }
        });
        audioZoom.setOnClickListener(v -> { audioZoomEnabled=!audioZoomEnabled; camera.setAudioZoomEnabled(audioZoomEnabled); audioZoom.setText(audioZoomEnabled?R.string.audio_zoom_on:R.string.audio_zoom_off); });
        // The index wraps over the modes the lens reports; OFF is labelled off and any other mode
        // on.
        stabilization.setOnClickListener(v -> { List<Integer> modes=camera.getAvailableVideoStabilizationModes(); if(modes.isEmpty()) return; stabilizationIndex=(stabilizationIndex+1)%modes.size(); int selected=modes.get(stabilizationIndex); camera.setVideoStabilizationMode(selected); stabilization.setText(selected==CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF?R.string.stabilization_off:R.string.stabilization_on); });
        // Close-focus assist is a Camera2 control. When CameraX holds the camera, the action waits
        // in camera2Action until Camera2 is ready.
        macroAssist.setOnClickListener(v -> { if(!camera.hasCloseFocusAssist()) { status.setText(R.string.macro_unavailable); return; } useCamera2(() -> { camera.enableCloseFocusAssist(); zoomLabel.setText(String.format(Locale.US, "%.1fx",camera.getZoomRatio())); status.setText(R.string.macro_assist); }); });
        // The thermal and storage checks come before the hand-over, so a blocked capture never
        // stops the CameraX engine.
        maxResolution.setOnClickListener(v -> {
            if (capabilities != null && capabilities.maximumResolution) {
                if (ThermalGuard.blocksHeavyCapture(thermalStatus)) { status.setText(R.string.thermal_blocked); return; }
                if (!StorageGuard.enoughForPhoto(this)) { status.setText(R.string.storage_low); return; }
                useCamera2(camera::captureMaximumResolution);
            }
            else status.setText(R.string.max_resolution_unavailable);
        });
        aePriority.setOnClickListener(v -> cycleAePriority());
        // In secure mode the button is invisible and the click does nothing, so media cannot be
        // browsed from the lock screen.
        gallery.setOnClickListener(v -> {
            if (!secureMode && !GalleryIntegration.open(this, lastUri, lastMime)) status.setText(R.string.no_recent_media);
        });
        gallery.setVisibility(secureMode ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.settings).setOnClickListener(v -> toggleSettingsPanel());
        findViewById(R.id.about).setOnClickListener(v -> showInfo());
        shutter.setOnClickListener(v -> onShutter());
        // A long press in plain photo mode, outside a contract, starts a quick Camera2 video.
        // Returning true consumes the press so the normal shutter click does not also fire.
        shutter.setOnLongClickListener(v -> {
            if (mode == CaptureMode.PHOTO && !camera.isRecording() && !captureIntent) {
                quickVideoActive = true;
                useCamera2(() -> { ensureAudioAndStartVideo(); status.setText(R.string.quick_video_started); });
                return true;
            }
            return false;
        });
        // The delayed enable is skipped if the activity is already finishing.
        if (captureIntent) {
            shutter.setEnabled(false);
            shutter.postDelayed(() -> { if (!isFinishing()) shutter.setEnabled(true); }, CAPTURE_INTENT_ARM_DELAY_MS);
        }
        // EV progress is an offset from the lowest step. onReady sets max to upper minus lower and
        // progress to minus lower, so with a range of -12..12 the bar runs 0..24 and starts at 12,
        // which is EV 0.
        ev.setOnSeekBarChangeListener(simpleSeek((s,p)->{ if(capabilities==null) return; int value=capabilities.exposureCompensation.getLower()+p; camera.setExposureCompensation(value); evLabel.setText("EV "+value); }));
        // ISO is linear over a 0..1000 bar. Example: range 100..3200 at progress 500 gives 100 +
        // round(3100 × 0.5) = 1650.
        iso.setOnSeekBarChangeListener(simpleSeek((s,p)->{ if(capabilities==null) return; int value=capabilities.isoRange.getLower()+Math.round((capabilities.isoRange.getUpper()-capabilities.isoRange.getLower())*(p/1000f)); camera.setManualIso(value); isoLabel.setText("ISO "+value); }));
        // The exposure time is interpolated on a log scale, so each part of the bar covers the
        // same ratio. Example: range 100 µs..1 s at progress 500 gives exp of the mean of the
        // logs, 10 ms, shown as Shutter 1/100.
        shutterSpeed.setOnSeekBarChangeListener(simpleSeek((s,p)->{ if(capabilities==null) return; double lo=Math.log(capabilities.exposureTimeRange.getLower()), hi=Math.log(capabilities.exposureTimeRange.getUpper()); long ns=Math.max(1,Math.round(Math.exp(lo+(hi-lo)*(p/1000.0)))); camera.setManualExposureNs(ns); shutterLabel.setText(formatExposure(ns)); }));
        // The distance is in diopters. Progress 0 gives 0, which is infinity, and progress 1000
        // gives the lens's minimum focus distance, the closest focus.
        focusDistance.setOnSeekBarChangeListener(simpleSeek((s,p)->{ if(capabilities==null) return; float d=capabilities.minFocusDistance*(p/1000f); camera.setManualFocusDistance(d); focusLabel.setText(p==0?"Focus ∞":String.format(Locale.US, "Focus %.2fD",d)); }));
        // Toggling the AWB lock also leaves manual colour temperature, so the two white-balance
        // controls never stay on together.
        awbLock.setOnClickListener(v->{awbLocked=!awbLocked; manualCct=false; camera.setAwbLock(awbLocked); wbCct.setText(R.string.wb_cct_off); awbLock.setText(awbLocked?R.string.awb_locked:R.string.awb_auto); });
        // Manual CCT starts from the controller's current temperature and tint and clears the AWB
        // lock. Lenses without CCT support only show a message.
        wbCct.setOnClickListener(v->{ if(capabilities==null||!capabilities.cctWhiteBalance){status.setText("CCT white balance unavailable on this lens"); return;} manualCct=!manualCct; awbLocked=false; camera.setManualWhiteBalance(manualCct, camera.getColorTemperatureKelvin(), camera.getColorTint()); wbCct.setText(manualCct?R.string.wb_cct_on:R.string.wb_cct_off); awbLock.setText(R.string.awb_auto); });
        // Temperature is linear over 0..1000 between the lens limits. Example: 2000..8000 K at
        // progress 500 gives 5000K. The tint is kept.
        wbTemperature.setOnSeekBarChangeListener(simpleSeek((s,p)->{ if(capabilities==null) return; int lo=capabilities.colorTemperatureRange.getLower(), hi=capabilities.colorTemperatureRange.getUpper(); int k=lo+Math.round((hi-lo)*(p/1000f)); camera.setManualWhiteBalance(manualCct,k,camera.getColorTint()); wbTemperatureLabel.setText(k+"K"); }));
        // Progress 50 maps to tint 0; lower progress gives a negative tint. The current
        // temperature is kept.
        wbTint.setOnSeekBarChangeListener(simpleSeek((s,p)->camera.setManualWhiteBalance(manualCct,camera.getColorTemperatureKelvin(),p-50)));
        extensionStrength.setOnSeekBarChangeListener(simpleSeek((s,p)->camera.setExtensionStrength(p)));
        // Pinch zoom multiplies the holding engine's current ratio by the gesture's scale factor.
        // The label shows the ratio read back from the engine after the call, not the requested
        // product.
        scaleDetector=new ScaleGestureDetector(this,new ScaleGestureDetector.SimpleOnScaleGestureListener(){ @Override public boolean onScale(ScaleGestureDetector d){ float current = qualityPhotoActive && qualityCamera != null ? qualityCamera.getZoomRatio() : (qualityVideoActive && qualityVideo != null ? qualityVideo.getZoomRatio() : camera.getZoomRatio()); float next=current*d.getScaleFactor(); if (qualityPhotoActive && qualityCamera != null) qualityCamera.setZoomRatio(next); else if (qualityVideoActive && qualityVideo != null) qualityVideo.setZoomRatio(next); else camera.setZoomRatio(next); float shown = qualityPhotoActive && qualityCamera != null ? qualityCamera.getZoomRatio() : (qualityVideoActive && qualityVideo != null ? qualityVideo.getZoomRatio() : camera.getZoomRatio()); zoomLabel.setText(String.format(Locale.US, "%.1fx", shown)); return true; }});
        gestureDetector=new GestureDetector(this,new GestureDetector.SimpleOnGestureListener(){ @Override public boolean onSingleTapUp(MotionEvent e){ if(qualityPhotoActive && qualityCamera != null) qualityCamera.focusAt(e.getX(), e.getY()); else if(qualityVideoActive && qualityVideo != null) qualityVideo.focusAt(e.getX(), e.getY()); else camera.focusAt(e.getX(),e.getY()); status.setText(R.string.focusing); return true; }});
        // Both previews share one listener that feeds pinch and tap detection and always returns
        // true, so every touch sequence reaches the detectors.
        View.OnTouchListener previewTouch = (v,e)->{scaleDetector.onTouchEvent(e);gestureDetector.onTouchEvent(e);return true;};
        camera2PreviewView.setOnTouchListener(previewTouch);
        cameraXPreviewView.setOnTouchListener(previewTouch);
        // The image and motion contracts lock out processing and capture modes whose output the
        // contract cannot return.
        if (imageCaptureContract || motionCaptureContract) {
            format.setEnabled(false); extension.setEnabled(false); pro.setEnabled(false);
            raw.setEnabled(false); maxResolution.setEnabled(false); bestShot.setEnabled(false); longExposure.setEnabled(false);
        }
        // INTENT_ACTION_VIDEO_CAMERA opens in video without the contract flags, so the user can
        // still change modes.
        if (MediaStore.ACTION_VIDEO_CAPTURE.equals(action) || MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(action)) setMode(CaptureMode.VIDEO);
        else if (motionCaptureContract) setMode(CaptureMode.MOTION);
        // The motion contract needs a destination Uri. Without one it is cancelled here, before
        // the camera is ever opened.
        if (motionCaptureContract && callerOutput == null) {
            setResult(RESULT_CANCELED); status.setText(R.string.motion_output_required); finish(); return;
        }
        ensureCameraPermission();
    }

    /**
     * Only changes made by the user reach the handler. onReady's setMax and setProgress calls
     * therefore update the bars without pushing values to the camera.
     */
    private SeekBar.OnSeekBarChangeListener simpleSeek(SeekHandler h){return new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u)h.onProgress(s,p);} public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){}};}
    private interface SeekHandler{void onProgress(SeekBar s,int p);}
    /**
     * Exposures of one second or more show seconds; shorter ones show a rounded reciprocal.
     * Example: 2.5 s gives Shutter 2.5s and 10 ms gives Shutter 1/100. The denominator is at least
     * 1.
     */
    private String formatExposure(long ns){double sec=ns/1e9; if(sec>=1)return String.format(Locale.US, "Shutter %.1fs",sec); long denom=Math.max(1,Math.round(1.0/sec)); return "Shutter 1/"+denom;}

    private void ensureCameraPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.start();
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
    }
    /**
     * Audio permission is needed only when the mic is on. If it is missing, recording resumes in
     * onRequestPermissionsResult after a grant.
     */
    private void ensureAudioAndStartVideo() {
        if (!micEnabled || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startVideoNow();
        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
    }
    /**
     * The permission state is read again rather than taken from results, so the current grant
     * decides. A denied REQ_AUDIO leaves recording unstarted without a message.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == REQ_CAMERA) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.start();
            else status.setText(R.string.permission_camera_required);
        } else if (code == REQ_AUDIO && checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED) startVideoNow();
        else if (code == REQ_MOTION_AUDIO) {
            boolean granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED;
            camera.setVideoAudioEnabled(granted);
            camera.captureMotionPhoto();
        }
    }
    /**
     * Changing mode is refused during any Camera2 recording and outside the contract's single
     * mode. RAW, Slow Motion and Long Exposure need capabilities and report when they are missing.
     * Photo and video each stop the other CameraX engine; every other mode stops both and starts
     * Camera2.
     */
    private void setMode(CaptureMode m) {
        if (camera.isRecording() || camera.isTimeLapseRecording() || camera.isSlowMotionRecording()) return;
        if (imageCaptureContract && m != CaptureMode.PHOTO) return;
        if (videoCaptureContract && m != CaptureMode.VIDEO) return;
        if (motionCaptureContract && m != CaptureMode.MOTION) return;
        if(m==CaptureMode.RAW&&(capabilities==null||!capabilities.raw)){status.setText(R.string.raw_unavailable);return;}
        if(m==CaptureMode.SLOW_MOTION&&camera.getHighSpeedProfiles().isEmpty()){status.setText(R.string.slow_motion_unavailable);return;}
        // Long Exposure also needs manual sensor control and a longest exposure of at least 250
        // ms, which is the shortest choice longExposureChoices offers.
        if(m==CaptureMode.LONG_EXPOSURE&&(capabilities==null||!capabilities.manualSensor||capabilities.exposureTimeRange.getUpper()<250_000_000L)){status.setText(R.string.long_exposure_unavailable);return;}
        // Computed before mode is overwritten, because the scan teardown below depends on the
        // previous mode.
        boolean leavingScan=mode==CaptureMode.SCAN&&m!=CaptureMode.SCAN;
        // The preview is frozen only when a CameraX engine is live and the move is into photo or
        // video. Other moves hide the CameraX view anyway.
        if((qualityPhotoActive || qualityVideoActive) && m!=mode && (m==CaptureMode.PHOTO||m==CaptureMode.VIDEO)) beginPreviewTransition();
        mode=m; updatePreviewAspectRatio();
        if(m==CaptureMode.PHOTO) stopQualityVideoEngine(false);
        else if(m==CaptureMode.VIDEO) stopQualityPhotoEngine(false);
        else {
            stopQualityPhotoEngine(false);
            stopQualityVideoEngine(false);
            showCameraXPreview(false);
            // Start failures are ignored here; the status line and the controller's onError report
            // camera problems.
            try { camera.start(); } catch (Throwable ignored) {}
        }
        if(m==CaptureMode.PHOTO && !captureIntent && automaticPhotoQuality) selectBestAutomaticPhotoExtension();
        // Leaving Scan turns off scanner analysis and the torch, sets the flash button from the
        // flash state, and turns the monitors back on if any are enabled.
        if(leavingScan){
            camera.setScannerAnalysisEnabled(false,null);
            camera.setTorchMode(false); flash.setSelected(camera.isFlashEnabled()); flash.setContentDescription(getText(camera.isFlashEnabled()?R.string.flash_auto:R.string.flash_off));
            updateMonitorAnalysisState();
        }
        // Scan turns off monitors, extensions and pro mode so frames go only to the barcode
        // pipeline. The shutter stays disabled because results come from analysis.
        if(m==CaptureMode.SCAN){
            camera.setMonitorAnalysisEnabled(false,null);
            if(proMonitorOverlay!=null) proMonitorOverlay.clear();
            camera.setExtensionMode(ExtensionMode.OFF); camera.setProMode(false);
            camera.setScannerAnalysisEnabled(true,this::onScannerFrame);
            if(barcodePipeline!=null) barcodePipeline.setAllFormats(scanAllFormats);
            proPanel.setVisibility(View.GONE); scannerOverlay.setScannerEnabled(true);
            scanFormats.setVisibility(View.VISIBLE); shutter.setEnabled(false);
            status.setText(scanAllFormats?R.string.scan_ready_all:R.string.scan_ready);
            flash.setSelected(camera.isTorchMode());
            flash.setContentDescription(getText(camera.isTorchMode()?R.string.scan_torch_on:R.string.scan_torch_off));
        }else{
            scannerOverlay.setScannerEnabled(false); scanFormats.setVisibility(View.GONE); shutter.setEnabled(true);
        }
        boolean rec=m==CaptureMode.VIDEO||m==CaptureMode.SLOW_MOTION||m==CaptureMode.TIMELAPSE;
        shutter.setText(""); shutter.setContentDescription(getText(rec?R.string.record:R.string.shutter)); shutter.setBackgroundResource(rec?R.drawable.camera_shutter_video:R.drawable.camera_shutter_photo);
        updatePrimaryModeColors(rec ? "video" : "photo");
        timeLapseSpeed.setVisibility(m==CaptureMode.TIMELAPSE?View.VISIBLE:View.GONE);
        longExposureTime.setVisibility(m==CaptureMode.LONG_EXPOSURE?View.VISIBLE:View.GONE);
        if(m!=CaptureMode.SCAN){
            // Video, Slow Motion, Time Lapse and RAW fall back to the enum name as their status
            // text.
            CharSequence modeText=m==CaptureMode.MOTION?getText(R.string.mode_motion):m==CaptureMode.BEST_SHOT?getText(R.string.mode_best_shot):m==CaptureMode.LONG_EXPOSURE?getText(R.string.mode_long_exposure):m.name();
            status.setText(modeText);
        }
    }

    /**
     * Video-like modes, Motion included, use 16:9; everything else uses 4:3. The stage and the
     * Camera2 preview get the same ratio so their framing matches.
     */
    private void updatePreviewAspectRatio() {
        if (previewStage == null) return;
        boolean videoLike = mode == CaptureMode.VIDEO || mode == CaptureMode.SLOW_MOTION
                || mode == CaptureMode.TIMELAPSE || mode == CaptureMode.MOTION;
        int width = videoLike ? 16 : 4;
        int height = videoLike ? 9 : 3;
        previewStage.setAspectRatio(width, height);
        if (camera != null) camera.setPreviewAspectRatio(width, height);
    }

    /**
     * Only one preview is visible at a time. Hiding CameraX also clears cameraXStreaming.
     */
    private void showCameraXPreview(boolean show) {
        if (!show) cameraXStreaming = false;
        if (cameraXPreviewView != null) cameraXPreviewView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (camera2PreviewView != null) camera2PreviewView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Freezes the current CameraX frame over the stage until the next STREAMING state. With no
     * frame available, or on any error, the live preview simply stays uncovered.
     */
    private void beginPreviewTransition() {
        if (transitionFrame == null || cameraXPreviewView == null) return;
        try {
            Bitmap frame = cameraXPreviewView.getBitmap();
            if (frame == null) return;
            transitionFrame.animate().cancel();
            transitionFrame.setImageBitmap(frame);
            transitionFrame.setAlpha(1f);
            transitionFrame.setVisibility(View.VISIBLE);
            transitionFrame.bringToFront();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fades over 120 ms. Alpha is reset afterwards, so the next beginPreviewTransition starts
     * fully opaque.
     */
    private void finishPreviewTransition() {
        if (transitionFrame == null || transitionFrame.getVisibility() != View.VISIBLE) return;
        transitionFrame.animate().cancel();
        transitionFrame.animate()
                .alpha(0f)
                .setDuration(120)
                .withEndAction(() -> {
                    transitionFrame.setVisibility(View.GONE);
                    transitionFrame.setImageDrawable(null);
                    transitionFrame.setAlpha(1f);
                })
                .start();
    }

    /**
     * A running quick video is stopped first, so thermal and storage checks can never block it.
     * Thermal limits apply to heavy modes, not Time Lapse. The video-size storage check also
     * covers RAW and Motion, while plain photos go unchecked here.
     */
    private void onShutter(){
        if(quickVideoActive && camera.isRecording()){
            camera.stopVideo(); quickVideoActive=false; shutter.setText(""); pauseVideo.setEnabled(false); resumeCameraXEngine(); return;
        }
        if(ThermalGuard.blocksHeavyCapture(thermalStatus)&&(mode==CaptureMode.VIDEO||mode==CaptureMode.MOTION||mode==CaptureMode.RAW||mode==CaptureMode.SLOW_MOTION||mode==CaptureMode.BEST_SHOT||mode==CaptureMode.LONG_EXPOSURE)){status.setText(R.string.thermal_blocked);return;}
        if((mode==CaptureMode.VIDEO||mode==CaptureMode.MOTION||mode==CaptureMode.RAW||mode==CaptureMode.SLOW_MOTION||mode==CaptureMode.TIMELAPSE)&&!StorageGuard.enoughForVideo(this)){status.setText(R.string.storage_low);return;}
        // Video toggles recording on whichever engine holds the camera. Stopping disables the
        // pause button and resets its label.
        if(mode==CaptureMode.VIDEO){if(qualityVideoActive && qualityVideo != null){ if(qualityVideo.isRecording()){qualityVideo.stopRecording();pauseVideo.setEnabled(false);pauseVideo.setText(R.string.pause_video);} else ensureAudioAndStartVideo(); } else if(camera.isRecording()){camera.stopVideo();pauseVideo.setEnabled(false);pauseVideo.setText(R.string.pause_video);} else ensureAudioAndStartVideo(); return;}
        if(mode==CaptureMode.TIMELAPSE){if(camera.isTimeLapseRecording()){camera.stopTimeLapse();shutter.setText("");}else{camera.startTimeLapse(timeLapseSpeedValue);shutter.setText("");}return;}
        // The Slow Motion profile index is clamped to the last profile reported when recording
        // starts.
        if(mode==CaptureMode.SLOW_MOTION){if(camera.isSlowMotionRecording()){camera.stopSlowMotion();shutter.setText("");}else{List<HighSpeedProfile> hs=camera.getHighSpeedProfiles(); if(hs.isEmpty()){status.setText(R.string.slow_motion_unavailable);return;}HighSpeedProfile p=hs.get(Math.min(slowMotionIndex,hs.size()-1));camera.startSlowMotion(p);status.setText(p.label);shutter.setText("");}return;}
        if((mode==CaptureMode.BEST_SHOT||mode==CaptureMode.LONG_EXPOSURE)&&!StorageGuard.enoughForPhoto(this)){status.setText(R.string.storage_low);return;}
        // With a timer, the shutter stays disabled until the countdown fires.
        if(timerSeconds>0){shutter.setEnabled(false);countdown(timerSeconds);}else captureNow();
    }
    /**
     * Counts down once a second on the shutter's queue. Example: 3 shows 3, 2 and 1, then
     * re-enables the shutter and captures on reaching 0.
     */
    private void countdown(int left){if(left<=0){shutter.setEnabled(true);captureNow();return;}status.setText(getString(R.string.timer_countdown,left));shutter.postDelayed(()->countdown(left-1),1000);}
    /**
     * CameraX photo takes priority in photo mode; an image contract with an output hands the
     * caller's Uri to the engine directly. A Motion photo without audio permission asks for it and
     * returns, and onRequestPermissionsResult finishes the capture.
     */
    private void captureNow(){if(mode==CaptureMode.PHOTO&&qualityPhotoActive&&qualityCamera!=null){directCallerOutputWritten=imageCaptureContract&&callerOutput!=null;qualityCamera.capture(directCallerOutputWritten?callerOutput:null);return;}if(mode==CaptureMode.RAW)camera.captureRaw();else if(mode==CaptureMode.BEST_SHOT)camera.captureBestShot();else if(mode==CaptureMode.LONG_EXPOSURE)camera.captureLongExposure(longExposureNs);else if(mode==CaptureMode.MOTION){if(micEnabled&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},REQ_MOTION_AUDIO);return;}camera.setVideoAudioEnabled(micEnabled);camera.captureMotionPhoto();}else camera.capturePhoto();}
    /**
     * CameraX recording writes into the caller's Uri only for a video contract.
     * directCallerOutputWritten starts false and is set in onSaved when the saved Uri matches. On
     * Camera2, pausing is allowed unless the active profile is HDR.
     */
    private void startVideoNow(){if(qualityVideoActive && qualityVideo != null){Uri directOutput=videoCaptureContract?callerOutput:null;directCallerOutputWritten=false;qualityVideo.startRecording(micEnabled,directOutput,videoDurationLimitMs,videoSizeLimitBytes);shutter.setText("");return;}camera.setVideoAudioEnabled(micEnabled);camera.setAudioZoomEnabled(audioZoomEnabled);camera.startVideo(videoDurationLimitMs,videoSizeLimitBytes);shutter.setText("");VideoProfile p=camera.getVideoProfile();pauseVideo.setEnabled(p==null||!p.isHdr());}
    /**
     * Prefers AUTO, then HDR, then OFF. Example: with [OFF, HDR, NIGHT], HDR is chosen and
     * extensionIndex becomes 1; OFF missing from the list still gives index 0.
     */
    private void selectBestAutomaticPhotoExtension(){
        if(captureIntent) return;
        ExtensionMode best=extensionModes.contains(ExtensionMode.AUTO)?ExtensionMode.AUTO
                :extensionModes.contains(ExtensionMode.HDR)?ExtensionMode.HDR:ExtensionMode.OFF;
        extensionIndex=Math.max(0,extensionModes.indexOf(best));
        camera.setExtensionMode(best);
        extension.setText(R.string.quality_auto);
    }

    /**
     * Takes effect only for automatic quality in photo mode outside a contract, and then only
     * resets the label.
     */
    private void applyAutomaticNightRecommendation(boolean recommended) {
        if (!automaticPhotoQuality || mode != CaptureMode.PHOTO || captureIntent) return;
        extension.setText(R.string.quality_auto);
    }

    /**
     * Posted so widths are measured before use. Example: left 300, width 100 and a 400-wide strip
     * scroll to 300 + 50 − 200 = 150; negative targets are clamped to 0.
     */
    private void centerSelectedMode(View selected) {
        HorizontalScrollView strip = findViewById(R.id.mode_strip);
        if (strip == null || selected == null) return;
        strip.post(() -> {
            int target = selected.getLeft() + selected.getWidth() / 2 - strip.getWidth() / 2;
            strip.smoothScrollTo(Math.max(0, target), 0);
        });
    }

    /**
     * Every button is hidden and untagged first, so presets from an earlier lens cannot linger. At
     * most four presets get a button, in list order, and extra ones are dropped.
     */
    private void configureZoomPresetButtons(List<Float> presets) {
        Button[] buttons = {zoom05, zoom1, zoom2, zoom5};
        for (Button b : buttons) {
            b.setVisibility(View.GONE);
            b.setTag(null);
        }
        if (presets == null) return;
        for (int i = 0; i < Math.min(buttons.length, presets.size()); i++) {
            float value = presets.get(i);
            Button b = buttons[i];
            b.setTag(value);
            b.setVisibility(View.VISIBLE);
            b.setText(formatZoomPreset(value));
        }
        updateZoomButtons(camera.getZoomRatio());
    }

    /**
     * Values within 0.04 of a whole number show as integers. Example: 1.97 gives 2× and 0.5 gives
     * 0.5×.
     */
    private String formatZoomPreset(float value) {
        if (Math.abs(value - Math.round(value)) < 0.04f) {
            return String.format(Locale.US, "%d×", Math.round(value));
        }
        return String.format(Locale.US, "%.1f×", value);
    }

    private void setZoomFromPresetButton(Button button) {
        Object tag = button == null ? null : button.getTag();
        if (!(tag instanceof Float)) return;
        setDirectZoom((Float) tag);
    }

    /**
     * The CameraX engines get the raw request and the label shows the ratio read back. Camera2
     * needs capabilities and clamps the request itself. Example: with a 1..10 range, 0.5 is set as
     * 1.
     */
    private void setDirectZoom(float requested) {
        float z;
        if (qualityPhotoActive && qualityCamera != null) {
            qualityCamera.setZoomRatio(requested);
            z = qualityCamera.getZoomRatio();
            zoomLabel.setText(String.format(Locale.US, "%.1fx", z));
            updateZoomButtons(z);
            return;
        }
        if (qualityVideoActive && qualityVideo != null) {
            qualityVideo.setZoomRatio(requested);
            z = qualityVideo.getZoomRatio();
            zoomLabel.setText(String.format(Locale.US, "%.1fx", z));
            updateZoomButtons(z);
            return;
        }
        if (capabilities == null) return;
        float min = capabilities.minZoom;
        float max = capabilities.maxZoom;
        float target = Math.max(min, Math.min(max, requested));
        camera.setZoomRatio(target);
        zoomLabel.setText(String.format(Locale.US, "%.1fx", target));
        updateZoomButtons(target);
    }

    /**
     * A preset is highlighted within 0.12 of the current ratio. Example: 1.9 highlights 2×, but
     * 1.85 does not.
     */
    private void updateZoomButtons(float current) {
        Button[] buttons = {zoom05, zoom1, zoom2, zoom5};
        for (Button b : buttons) {
            if (b == null || b.getVisibility() != View.VISIBLE) continue;
            Object tag = b.getTag();
            if (!(tag instanceof Float)) continue;
            float value = (Float) tag;
            b.setBackgroundResource(Math.abs(current - value) < 0.12f
                    ? R.drawable.camera_zoom_selected : R.drawable.camera_zoom_unselected);
        }
    }


    /**
     * Only the five primary buttons are recoloured. Any label other than night, portrait, video or
     * more highlights Photo.
     */
    private void updatePrimaryModeColors(String active) {
        Button photo = findViewById(R.id.mode_photo);
        Button video = findViewById(R.id.mode_video);
        Button[] all = {modeNight, modePortrait, photo, video, modeMore};
        for (Button b : all) if (b != null) b.setTextColor(getColor(R.color.camera_white));
        Button selected = "night".equals(active) ? modeNight : "portrait".equals(active) ? modePortrait
                : "video".equals(active) ? video : "more".equals(active) ? modeMore : photo;
        if (selected != null) selected.setTextColor(getColor(R.color.camera_blue));
    }

    /**
     * The longest side is scaled to at most 160 px and small images are never enlarged. Example:
     * 4000×3000 becomes 160×120. Decode failures leave the previous thumbnail.
     */
    private void refreshGalleryThumbnail(Uri uri) {
        if (gallery == null || uri == null || secureMode) return;
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
            Bitmap bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                float scale = Math.min(1f, 160f / Math.max(width, height));
                decoder.setTargetSize(Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)));
            });
            gallery.setImageBitmap(bitmap);
            gallery.setPadding(0, 0, 0, 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Snaps to the nearest choice, keeping the first on a tie because the test is strict, and then
     * advances one step. Example: with 0.25, 0.5, 1 and 2 s, 1.5 s ties between 1 and 2, snaps to
     * 1 and moves to 2 s.
     */
    private void cycleLongExposure() {
        if (capabilities == null) return;
        long[] choices = longExposureChoices();
        if (choices.length == 0) return;
        int idx = 0;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < choices.length; i++) {
            long d = Math.abs(choices[i] - longExposureNs);
            if (d < best) { best = d; idx = i; }
        }
        longExposureNs = choices[(idx + 1) % choices.length];
        longExposureTime.setText(formatLongExposureButton(longExposureNs));
    }

    /**
     * Keeps the fixed steps that fit the lens range. If none fit, the longest exposure becomes the
     * only choice; the list is empty only when upper is below lower.
     */
    private long[] longExposureChoices() {
        if (capabilities == null) return new long[0];
        long max = capabilities.exposureTimeRange.getUpper();
        long min = capabilities.exposureTimeRange.getLower();
        long[] candidates = {250_000_000L, 500_000_000L, 1_000_000_000L, 2_000_000_000L, 4_000_000_000L};
        ArrayList<Long> out = new ArrayList<>();
        for (long v : candidates) if (v >= min && v <= max) out.add(v);
        if (out.isEmpty() && max >= min) out.add(max);
        long[] r = new long[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    /**
     * Whole seconds show without decimals, other values of a second or more with one decimal, and
     * shorter ones with two. Example: 2e9 gives 2s, 2.5e9 gives 2.5s and 2.5e8 gives 0.25s.
     */
    private String formatLongExposureButton(long ns) {
        double sec = ns / 1_000_000_000d;
        return sec >= 1
                ? String.format(Locale.US, sec == Math.rint(sec) ? "%.0fs" : "%.1fs", sec)
                : String.format(Locale.US, "%.2fs", sec);
    }

    private void cycleFormat(){if(capabilities==null)return;List<PhotoFormat> supported=new ArrayList<>(capabilities.photoFormats);int i=supported.indexOf(camera.getPhotoFormat());PhotoFormat next=supported.get((i+1)%supported.size());camera.setPhotoFormat(next);format.setText(next.name().replace('_',' '));extensionIndex=0;extension.setText(R.string.extension_off);}
    /**
     * Lenses are stepped by zoom preset through setDirectZoom, so any engine holding the camera
     * applies it. Fewer than two presets means a single lens.
     */
    private void cycleLens(){if(zoomPresets.size()<2){status.setText(R.string.single_lens);return;}lensIndex=(lensIndex+1)%zoomPresets.size();float z=zoomPresets.get(lensIndex);setDirectZoom(z);lens.setText(String.format(Locale.US, "%.1fx",z));}
    private void cycleExtension(){automaticPhotoQuality=false;if(extensionModes.size()<2){status.setText("No OEM camera extensions on this lens");return;}extensionIndex=(extensionIndex+1)%extensionModes.size();ExtensionMode m=extensionModes.get(extensionIndex);camera.setExtensionMode(m);extension.setText(m.label);if(m.enabled()){proPanel.setVisibility(View.GONE);pro.setText(R.string.pro_off);}}
    /**
     * Pro is a Camera2 mode, so the camera is handed over first. Turning it on resets the
     * extension label; turning it off gives the camera back to CameraX.
     */
    private void togglePro(){if(capabilities==null||!capabilities.manualSensor){status.setText(R.string.manual_unavailable);return;}useCamera2(()->{boolean enabled=!camera.isProMode();camera.setProMode(enabled);proPanel.setVisibility(enabled?View.VISIBLE:View.GONE);pro.setText(enabled?R.string.pro_on:R.string.pro_off);if(enabled){extensionIndex=0;extension.setText(R.string.extension_off);}else resumeCameraXEngine();});}
    /**
     * Outside a video contract, or with no requested quality, the first profile is used. Otherwise
     * profiles are scored by width × height × fps. QUALITY_LOW takes the lowest score and any
     * other value the highest. Example: 1080p30 scores 62,208,000 and 2160p30 scores 248,832,000.
     */
    private VideoProfile selectInitialVideoProfile(List<VideoProfile> profiles) {
        if (profiles == null || profiles.isEmpty()) return null;
        if (!videoCaptureContract || requestedVideoQuality < 0) return profiles.get(0);
        VideoProfile chosen = profiles.get(0);
        long chosenScore = (long) chosen.width * chosen.height * Math.max(1, chosen.fps);
        for (VideoProfile p : profiles) {
            long score = (long) p.width * p.height * Math.max(1, p.fps);
            if (requestedVideoQuality == CamcorderProfile.QUALITY_LOW) {
                if (score < chosenScore) { chosen = p; chosenScore = score; }
            } else if (score > chosenScore) {
                chosen = p;
                chosenScore = score;
            }
        }
        return chosen;
    }
    /**
     * Locked during a video contract. While CameraX holds the camera, the new profile goes only to
     * setRequestedProfile, with a frozen frame if not recording; otherwise Camera2 gets it
     * directly. HDR profiles report ready only for HLG with HEVC.
     */
    private void cycleVideoProfile(){if(videoCaptureContract||videoProfiles.isEmpty())return;videoProfileIndex=(videoProfileIndex+1)%videoProfiles.size();VideoProfile p=videoProfiles.get(videoProfileIndex);if(qualityVideoActive && qualityVideo != null){ if(!qualityVideo.isRecording()) beginPreviewTransition(); } else camera.setVideoProfile(p);if(qualityVideo!=null)qualityVideo.setRequestedProfile(p);videoQuality.setText(p.label);if(p.isHdr()){boolean hlg=p.hdrFormat==EncoderProfiles.VideoProfile.HDR_HLG&&p.isHevc();status.setText(hlg?R.string.hdr_video_ready:R.string.hdr_video_unsupported);} }
    /**
     * Cycles 0, 3 and 10 s; any other value moves to 0.
     */
    private void cycleTimer(){timerSeconds=timerSeconds==0?3:timerSeconds==3?10:0;timer.setText(timerSeconds==0?R.string.timer_off:timerSeconds==3?R.string.timer_3:R.string.timer_10);}
    /**
     * Available only with manual sensor control; steps through every AePriorityMode value in
     * declaration order.
     */
    private void cycleAePriority(){if(capabilities==null||!capabilities.manualSensor)return;AePriorityMode[]values=AePriorityMode.values();aePriorityIndex=(aePriorityIndex+1)%values.length;AePriorityMode m=values[aePriorityIndex];camera.setAePriorityMode(m);aePriority.setText(m==AePriorityMode.AUTO?R.string.ae_auto:m==AePriorityMode.ISO_PRIORITY?R.string.ae_iso:R.string.ae_shutter);}

    /**
     * Runs only in video mode with camera permission while Camera2 is not held. An engine already
     * started is just shown again. Otherwise the photo engine and Camera2 are stopped before the
     * CameraX video engine starts.
     */
    private void activateQualityVideoEngine() {
        if (mode != CaptureMode.VIDEO || qualityVideo == null || camera2Held()
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        if (qualityVideoActive && qualityVideo.isStarted()) {
            showCameraXPreview(true);
            return;
        }
        stopQualityPhotoEngine(false);
        if (qualityVideo != null) qualityVideo.stop();
        qualityVideoActive = false;
        try { camera.stop(); } catch (Throwable ignored) { }
        showCameraXPreview(true);
        updatePreviewAspectRatio();
        qualityVideoActive = true;
        qualityVideo.start();
    }

    /**
     * With startCamera2 set, the Camera2 preview is shown, its aspect is reapplied and it is
     * restarted; otherwise the caller owns what happens next.
     */
    private void stopQualityVideoEngine(boolean startCamera2) {
        if (qualityVideo != null) qualityVideo.stop();
        qualityVideoActive = false;
        if (startCamera2) {
            showCameraXPreview(false);
            updatePreviewAspectRatio();
            try { camera.start(); } catch (Throwable ignored) { }
        }
    }

    private void deactivateQualityVideoEngineForCamera2() {
        stopQualityVideoEngine(true);
    }

    private void fallbackToCamera2Video() {
        stopQualityVideoEngine(true);
    }

    /**
     * Keeps the lens presets within 0.03 of the engine's range, with duplicates removed. If none
     * fit, presets are built from the range. Example: min 0.6 and max 10 give 0.6, 1, 2 and 5.
     */
    private void configureVideoZoomButtons(float min, float max) {
        ArrayList<Float> values = new ArrayList<>();
        if (zoomPresets != null) {
            for (float z : zoomPresets) {
                if (z >= min - 0.03f && z <= max + 0.03f && !values.contains(z))
                    values.add(z);
            }
        }
        if (values.isEmpty()) {
            if (min < 0.95f) values.add(min);
            values.add(1f);
            if (max >= 2f) values.add(2f);
            if (max >= 5f) values.add(5f);
        }
        configureZoomPresetButtons(values);
        updateZoomButtons(qualityVideo == null ? 1f : qualityVideo.getZoomRatio());
    }

    /**
     * Runs only in photo mode with camera permission while Camera2 is not held. An engine already
     * running is left on, but automatic quality drops any night or portrait processing. A cold
     * start stops video and Camera2 first.
     */
    private void activateQualityPhotoEngine() {
        if (mode != CaptureMode.PHOTO || qualityCamera == null || camera2Held()
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        if (qualityPhotoActive && qualityCamera.isStarted()) {
            if (automaticPhotoQuality && (qualityCamera.isNightEnabled() || qualityCamera.isPortraitEnabled())) {
                beginPreviewTransition();
                qualityCamera.returnToAuto();
            }
            showCameraXPreview(true);
            updatePreviewAspectRatio();
            return;
        }
        stopQualityVideoEngine(false);
        try { camera.stop(); } catch (Throwable ignored) { }
        showCameraXPreview(true);
        updatePreviewAspectRatio();
        qualityPhotoActive = true;
        extension.setEnabled(false); extension.setText(automaticPhotoQuality ? R.string.quality_auto : R.string.mode_night);
        qualityCamera.start();
    }

    /**
     * Re-enables the quality button, which the CameraX photo engine had disabled.
     */
    private void stopQualityPhotoEngine(boolean startCamera2) {
        if (qualityCamera != null) qualityCamera.stop();
        qualityPhotoActive = false;
        extension.setEnabled(true);
        if (startCamera2) {
            showCameraXPreview(false);
            updatePreviewAspectRatio();
            try { camera.start(); } catch (Throwable ignored) { }
        }
    }

    private void deactivateQualityPhotoEngineForCamera2() {
        stopQualityPhotoEngine(true);
    }

    private void fallbackToCamera2Photo() {
        stopQualityPhotoEngine(true);
    }

    /**
     * Camera2 controls act on CameraController: while a CameraX engine holds the camera it is
     * handed to Camera2 first, and the action runs when Camera2 reports ready.
     */
    private void useCamera2(Runnable action) {
        if (!qualityPhotoActive && !qualityVideoActive) { action.run(); return; }
        // The action is kept until onReady from the reopened Camera2, which runs it exactly once;
        // onError clears it instead.
        camera2Action = action;
        // Camera2 opens at the live engine's zoom.
        camera.setZoomRatio(qualityPhotoActive ? qualityCamera.getZoomRatio() : qualityVideo.getZoomRatio());
        if (qualityPhotoActive) deactivateQualityPhotoEngineForCamera2(); else deactivateQualityVideoEngineForCamera2();
    }

    /** Pro, a monitor, a Camera2 recording or capture, or a waiting action keep the camera on Camera2. */
    private boolean camera2Held() {
        // While this is true, both CameraX activations return early, so the camera stays with
        // Camera2.
        return camera2Action != null || camera.isProMode() || proMonitorOverlay.isAnyEnabled()
                || camera.isRecording() || camera.isCaptureBusy();
    }

    /** Gives the camera, at Camera2's zoom, back to the mode's CameraX engine, unless Camera2 is still held. */
    private void resumeCameraXEngine() {
        // Photo mode goes back to the photo engine and every other mode to the video engine. The
        // activation guards still apply, so nothing starts outside those modes or while Camera2 is
        // held.
        if (mode == CaptureMode.PHOTO) { qualityCamera.setZoomRatio(camera.getZoomRatio()); activateQualityPhotoEngine(); }
        else { qualityVideo.setZoomRatio(camera.getZoomRatio()); activateQualityVideoEngine(); }
    }

    /** Monitors analyse Camera2's frames; when the last one is turned off the camera goes back. */
    private void monitorsChanged() {
        // Turning monitors on hands over to Camera2 before analysis starts. Turning the last one
        // off returns to CameraX and then detaches analysis and clears the overlay.
        if (proMonitorOverlay.isAnyEnabled()) useCamera2(this::updateMonitorAnalysisState);
        else { resumeCameraXEngine(); updateMonitorAnalysisState(); }
    }

    /**
     * The same preset fitting as for video, applied to the CameraX photo engine's zoom range.
     */
    private void configureQualityZoomButtons(float min, float max) {
        ArrayList<Float> values = new ArrayList<>();
        if (zoomPresets != null) {
            for (float z : zoomPresets) {
                if (z >= min - 0.03f && z <= max + 0.03f && !values.contains(z)) values.add(z);
            }
        }
        if (values.isEmpty()) {
            if (min < 0.95f) values.add(min);
            values.add(1f); if (max >= 2f) values.add(2f); if (max >= 5f) values.add(5f);
        }
        configureZoomPresetButtons(values);
        updateZoomButtons(qualityCamera == null ? 1f : qualityCamera.getZoomRatio());
    }

    /**
     * Ignored unless the CameraX photo engine is active under automatic quality in photo mode;
     * then only the label is reset.
     */
    private void applyCameraXAutomaticNight(boolean recommended) {
        if (!qualityPhotoActive || qualityCamera == null) return;
        if (!automaticPhotoQuality || mode != CaptureMode.PHOTO) return;
        extension.setText(R.string.quality_auto);
    }

    /**
     * Frames are skipped outside Scan or while a result dialog is open. The result is checked
     * again in the callback because the mode or dialog may change before it returns. Every two
     * seconds the Camera2 preview refocuses on its centre.
     */
    private void onScannerFrame(byte[] luminance, int width, int height) {
        if (mode != CaptureMode.SCAN || scannerDialogOpen || barcodePipeline == null) return;
        barcodePipeline.submit(luminance, width, height, result -> {
            if (mode == CaptureMode.SCAN && !scannerDialogOpen && result != null
                    && result.text != null && !result.text.isEmpty()) {
                showScannerResult(result);
            }
        });
        long now = SystemClock.elapsedRealtime();
        if (now - lastScannerFocusMs >= 2000 && camera2PreviewView != null) {
            lastScannerFocusMs = now;
            camera.focusAt(camera2PreviewView.getWidth() / 2f, camera2PreviewView.getHeight() / 2f);
        }
    }

    /**
     * Frames go to the analyzer only outside Scan and while at least one monitor is on.
     */
    private void onMonitorFrame(byte[] luminance, int width, int height) {
        if (mode == CaptureMode.SCAN || proMonitorAnalyzer == null || proMonitorOverlay == null
                || !proMonitorOverlay.isAnyEnabled()) return;
        proMonitorAnalyzer.submit(luminance, width, height);
    }

    /** CameraController switches analysis off on every close: Scan turns the scanner back on, other modes their monitors. */
    private void restoreAnalysis() {
        if (mode == CaptureMode.SCAN) camera.setScannerAnalysisEnabled(true, this::onScannerFrame);
        else updateMonitorAnalysisState();
    }

    /**
     * Analysis is on when a monitor is enabled outside Scan. The analyzer is told which monitors
     * run, and the overlay is cleared when analysis stops.
     */
    private void updateMonitorAnalysisState() {
        if (proMonitorAnalyzer == null || proMonitorOverlay == null || camera == null) return;
        boolean enabled = mode != CaptureMode.SCAN && proMonitorOverlay.isAnyEnabled();
        proMonitorAnalyzer.setEnabled(proMonitorOverlay.isHistogramEnabled(),
                proMonitorOverlay.isZebraEnabled(), proMonitorOverlay.isPeakingEnabled());
        camera.setMonitorAnalysisEnabled(enabled, enabled ? this::onMonitorFrame : null);
        if (!enabled) proMonitorOverlay.clear();
    }

    /**
     * The dialog shows the policy's display form, while Copy puts the raw scanned text on the
     * clipboard. A link button is added only when the policy allows opening the URL. The open flag
     * is cleared on dismiss, which re-arms scanning.
     */
    private void showScannerResult(OfflineBarcodeScanner.ScanResult result) {
        if (scannerDialogOpen || isFinishing()) return;
        scannerDialogOpen = true;
        final String text = BarcodeResultPolicy.safeDisplay(result.text);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.scan_result_title, result.format)).setMessage(text)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.scan_copy, (d, w) -> {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("Scanned code", result.text));
                    Toast.makeText(this, R.string.scan_copied, Toast.LENGTH_SHORT).show();
                });
        if (BarcodeResultPolicy.isExplicitlyOpenableWebUrl(result.text)) {
            b.setPositiveButton(R.string.scan_open_link, (d, w) -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.text))); }
                catch (Exception e) { status.setText(result.text); }
            });
        }
        AlertDialog dialog = b.create();
        dialog.setOnDismissListener(d -> scannerDialogOpen = false);
        dialog.show();
    }

    /**
     * The privacy state is read from MetadataPrivacy each time, so the button matches the stored
     * setting.
     */
    private void updateMetadataPrivacyButton() {
        if (metadataPrivacy == null) return;
        boolean enabled = MetadataPrivacy.isEnabled(this);
        metadataPrivacy.setText(enabled ? R.string.metadata_privacy_on : R.string.metadata_privacy_off);
        metadataPrivacy.setSelected(enabled);
        metadataPrivacy.setContentDescription(getText(enabled
                ? R.string.metadata_privacy_on : R.string.metadata_privacy_off));
    }

    private void toggleSettingsPanel() {
        if (settingsPanel == null) return;
        settingsPanel.setVisibility(settingsPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void showInfo() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * The CameraX photo engine (the video engine for a video-capture contract) starts 120 ms after
     * capabilities arrive; motion-photo contracts stay on Camera2, and after a hand-over to Camera2 the control that asked for it runs instead.
     */
    @Override public void onReady(CameraCapabilities c, ExtensionCapabilities extensions, List<Float> newZoomPresets, List<ExtensionMode> newExtensionModes, List<VideoProfile> newVideoProfiles){runOnUiThread(()->{boolean handOver=camera2Action!=null;capabilities=c;zoomPresets=newZoomPresets==null?Collections.singletonList(1f):newZoomPresets;extensionModes=newExtensionModes==null?Collections.singletonList(ExtensionMode.OFF):newExtensionModes;videoProfiles=newVideoProfiles==null?Collections.emptyList():newVideoProfiles;raw.setEnabled(c.raw&&!imageCaptureContract&&!motionCaptureContract);motion.setEnabled(false);motion.setVisibility(View.GONE);bestShot.setEnabled(false);bestShot.setVisibility(View.GONE);longExposure.setEnabled(false);longExposure.setVisibility(View.GONE);longExposureTime.setVisibility(View.GONE);if(c.manualSensor){longExposureNs=Math.max(c.exposureTimeRange.getLower(),Math.min(2_000_000_000L,c.exposureTimeRange.getUpper()));longExposureTime.setText(formatLongExposureButton(longExposureNs));}scanMode.setEnabled(!captureIntent&&!secureMode);pro.setEnabled(c.manualSensor&&!imageCaptureContract&&!motionCaptureContract);maxResolution.setEnabled(c.maximumResolution&&!imageCaptureContract&&!motionCaptureContract);aePriority.setEnabled(c.manualSensor&&!imageCaptureContract&&!motionCaptureContract);ev.setMax(Math.max(0,c.exposureCompensation.getUpper()-c.exposureCompensation.getLower()));ev.setProgress(-c.exposureCompensation.getLower());zoomLabel.setText(String.format(Locale.US, "%.1fx",camera.getZoomRatio()));lens.setEnabled(zoomPresets.size()>1);if(!zoomPresets.isEmpty()){lensIndex=Math.max(0,zoomPresets.indexOf(1f));float z=zoomPresets.get(lensIndex);lens.setText(String.format(Locale.US, "%.1fx",z));}extensionIndex=Math.max(0,extensionModes.indexOf(camera.getExtensionMode()));extension.setText(camera.getExtensionMode().label);if(mode==CaptureMode.PHOTO&&!captureIntent&&automaticPhotoQuality)selectBestAutomaticPhotoExtension();if(!videoProfiles.isEmpty()){VideoProfile initial=handOver&&videoProfileIndex<videoProfiles.size()?videoProfiles.get(videoProfileIndex):selectInitialVideoProfile(videoProfiles);videoProfileIndex=Math.max(0,videoProfiles.indexOf(initial));camera.setVideoProfile(initial);if(qualityVideo!=null)qualityVideo.setRequestedProfile(initial);videoQuality.setText(initial.label);}wbCct.setEnabled(c.cctWhiteBalance&&!imageCaptureContract);wbTemperature.setEnabled(c.cctWhiteBalance&&!imageCaptureContract);wbTint.setEnabled(c.cctWhiteBalance&&!imageCaptureContract);slowMotion.setEnabled(!camera.getHighSpeedProfiles().isEmpty());macroAssist.setEnabled(camera.hasCloseFocusAssist());List<Integer> sm=camera.getAvailableVideoStabilizationModes();if(!handOver)camera.selectBestVideoStabilization();stabilization.setEnabled(sm.size()>1);stabilizationIndex=Math.max(0,sm.indexOf(camera.getVideoStabilizationMode()));stabilization.setText(camera.getVideoStabilizationMode()==CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF?R.string.stabilization_off:R.string.stabilization_on);modeNight.setVisibility(extensionModes.contains(ExtensionMode.NIGHT)?View.VISIBLE:View.GONE);modePortrait.setVisibility(extensionModes.contains(ExtensionMode.PORTRAIT)?View.VISIBLE:View.GONE);configureZoomPresetButtons(zoomPresets);updatePrimaryModeColors(mode==CaptureMode.VIDEO?"video":"photo");centerSelectedMode(findViewById(mode==CaptureMode.VIDEO?R.id.mode_video:R.id.mode_photo));flash.setSelected(camera.isFlashEnabled());status.setText("");Runnable action=camera2Action;camera2Action=null;if(action!=null)action.run();else if(mode == CaptureMode.PHOTO && !motionCaptureContract)mainHandler.postDelayed(this::activateQualityPhotoEngine, 120);else if(videoCaptureContract)mainHandler.postDelayed(this::activateQualityVideoEngine, 120);});}
    /**
     * Camera2's night recommendation only affects the quality label, under the same mode and
     * contract checks.
     */
    @Override public void onNightRecommendation(boolean recommended) { runOnUiThread(() -> applyAutomaticNightRecommendation(recommended)); }
    /**
     * A negative eta means no estimate, so only the percentage is shown.
     */
    @Override public void onExtensionProgress(int p,long eta){runOnUiThread(()->status.setText(eta>=0?getString(R.string.extension_processing_eta,p,eta):getString(R.string.extension_processing,p)));}
    /**
     * A postview from extension processing fills the gallery button before the final save. Empty
     * or undecodable data and secure mode leave it unchanged.
     */
    @Override public void onExtensionPostview(byte[] jpeg){if(jpeg==null||jpeg.length==0||gallery==null||secureMode)return;try{Bitmap b=BitmapFactory.decodeByteArray(jpeg,0,jpeg.length);if(b!=null){gallery.setImageBitmap(b);gallery.setPadding(0,0,0,0);gallery.setScaleType(ImageView.ScaleType.CENTER_CROP);}}catch(Throwable ignored){}}
    /**
     * A save straight into the caller's Uri marks the output as written, so finishCaptureContract
     * skips the copy. Contracts then return a result; normal launches announce the new media.
     */
    @Override public void onSaved(Uri uri,String mime){lastUri=uri;lastMime=mime;if(callerOutput!=null&&callerOutput.equals(uri))directCallerOutputWritten=true;refreshGalleryThumbnail(uri);status.setText(R.string.saved);if(captureIntent)finishCaptureContract(uri,mime);else broadcastNewMedia(uri,mime);}
    /**
     * Any video/ MIME type announces a new video; everything else, including a null type,
     * announces a new picture.
     */
    private void broadcastNewMedia(Uri uri,String mime){
        if(uri==null)return;
        String action=mime!=null&&mime.startsWith("video/")?Camera.ACTION_NEW_VIDEO:Camera.ACTION_NEW_PICTURE;
        sendBroadcast(new Intent(action,uri));
    }
    /**
     * Three results. With a caller Uri, the saved item is copied into it if needed. An image
     * contract without one returns a thumbnail and deletes the saved photo. Any other contract
     * returns the saved Uri with read access. On an exception the result is cancelled and the
     * activity stays open.
     */
    private void finishCaptureContract(Uri uri,String mime){
        try{
            if(callerOutput!=null){
                if(!directCallerOutputWritten){
                    try(InputStream in=getContentResolver().openInputStream(uri);OutputStream out=getContentResolver().openOutputStream(callerOutput,"w")){
                        // Copies in 128 KiB chunks until read returns 0 or less. A null stream
                        // aborts the copy with an IOException and cancels the result.
                        if(in==null||out==null)throw new IOException("Caller output unavailable");byte[]buffer=new byte[131072];int n;while((n=in.read(buffer))>0)out.write(buffer,0,n);
                    }
                    // The intermediate saved copy is removed after a successful copy, so only the
                    // caller's file keeps the image.
                    if(uri!=null&&!callerOutput.equals(uri))getContentResolver().delete(uri,null,null);
                }
                setResult(RESULT_OK);
            }else if(MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())||MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(getIntent().getAction())){
                // Without EXTRA_OUTPUT, the still-image contract returns
                // a small scaled-down preview, not the full saved image URI.
                Bitmap thumbnail = decodeResultThumbnail(uri);
                Intent result = new Intent();
                if (thumbnail != null) result.putExtra("data", thumbnail);
                // After the caller has received this scaled-down copy,
                // the saved photo is not left in the gallery.
                getContentResolver().delete(uri, null, null);
                setResult(RESULT_OK, result);
            }else{
                // Video and motion contracts without an output receive the saved Uri, with a read
                // grant on the result intent.
                Intent result=new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setResult(RESULT_OK,result);
            }
            finish();
        }catch(Exception e){setResult(RESULT_CANCELED);status.setText(R.string.capture_contract_failed);}
    }
    /**
     * The longest side is scaled to at most 320 px. Example: 4032×3024 gives 320×240. Failures
     * return null and the result carries no data extra.
     */
    private Bitmap decodeResultThumbnail(Uri uri){
        try{
            ImageDecoder.Source source=ImageDecoder.createSource(getContentResolver(),uri);
            return ImageDecoder.decodeBitmap(source,(decoder,info,src)->{
                int width=info.getSize().getWidth(),height=info.getSize().getHeight();
                float scale=Math.min(1f,320f/Math.max(width,height));
                decoder.setTargetSize(Math.max(1,Math.round(width*scale)),Math.max(1,Math.round(height*scale)));
            });
        }catch(Exception ignored){return null;}
    }
    /**
     * A failed hand-over drops the waiting Camera2 action and gives the camera back to CameraX.
     */
    @Override public void onError(String m,Throwable t){runOnUiThread(()->{status.setText(m);if(camera2Action!=null){camera2Action=null;resumeCameraXEngine();}});}
    @Override public void onFocusState(boolean ok){runOnUiThread(()->status.setText(ok?R.string.focus_locked:R.string.focus_not_locked));}
    /**
     * Rotation and size changes reapply the aspect ratio and pass the new target rotation to both
     * CameraX engines.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePreviewAspectRatio();
        if (qualityCamera != null) qualityCamera.updateTargetRotation();
        if (qualityVideo != null) qualityVideo.updateTargetRotation();
    }

    /**
     * CameraX is resumed only when capabilities are known and Camera2 is not held; otherwise
     * Camera2 is started. The accelerometer feeds the level at UI rate. Analysis is restored
     * unless the CameraX photo engine took the camera.
     */
    @Override protected void onResume(){super.onResume();if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED){if(mode==CaptureMode.PHOTO&&qualityCamera!=null&&capabilities!=null&&!camera2Held())activateQualityPhotoEngine();else if(mode==CaptureMode.VIDEO&&qualityVideo!=null&&capabilities!=null&&!camera2Held())activateQualityVideoEngine();else if(camera!=null)camera.start();}if(sensorManager!=null&&accelerometer!=null)sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_UI);if(!qualityPhotoActive)restoreAnalysis();}
    /**
     * Every engine stops and both CameraX flags are cleared, so onResume decides the engine again.
     * The monitor overlay is cleared so old readings are not shown on return.
     */
    @Override protected void onPause(){if(sensorManager!=null)sensorManager.unregisterListener(this);if(qualityCamera!=null)qualityCamera.stop();qualityPhotoActive=false;if(qualityVideo!=null)qualityVideo.stop();qualityVideoActive=false;if(camera!=null)camera.stop();if(proMonitorOverlay!=null)proMonitorOverlay.clear();super.onPause();}
    /**
     * Removes the forever observer, then closes the CameraX engines, the analyzers and Camera2 and
     * removes the thermal listener. Each reference is nulled after closing.
     */
    @Override protected void onDestroy() {
        if (cameraXPreviewView != null && cameraXStreamObserver != null) {
            cameraXPreviewView.getPreviewStreamState().removeObserver(cameraXStreamObserver);
            cameraXStreamObserver = null;
        }
        if (qualityCamera != null) { qualityCamera.close(); qualityCamera = null; }
        if (qualityVideo != null) { qualityVideo.close(); qualityVideo = null; }
        if (proMonitorAnalyzer != null) {
            proMonitorAnalyzer.close();
            proMonitorAnalyzer = null;
        }
        if (barcodePipeline != null) {
            barcodePipeline.close();
            barcodePipeline = null;
        }
        if (camera != null) { camera.close(); camera = null; }
        if (thermalListener != null) {
            getSystemService(PowerManager.class).removeThermalStatusListener(thermalListener);
            thermalListener = null;
        }
        super.onDestroy();
    }
    /**
     * The roll is atan2 of the x and y acceleration. Example: upright with x = 0 gives 0°, and x
     * equal to y gives 45°. Readings are skipped while the level is off.
     */
    @Override public void onSensorChanged(SensorEvent e){if(levelOverlay!=null&&levelOverlay.isLevelEnabled()&&e.sensor.getType()==Sensor.TYPE_ACCELEROMETER){float roll=(float)Math.toDegrees(Math.atan2(e.values[0],e.values[1]));levelOverlay.setRollDegrees(roll);}}
    @Override public void onAccuracyChanged(Sensor s,int a){}
}
