package com.norrito.camera.quality;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.extensions.ExtensionMode;
import androidx.camera.extensions.ExtensionsManager;
import androidx.camera.view.PreviewView;

import com.google.common.util.concurrent.ListenableFuture;
import com.norrito.camera.storage.MediaStoreWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * The CameraX photo engine: maximum-quality stills, automatic or with the Night or Bokeh
 * (Portrait) extension, and a dark-scene hint from preview luminance.
 */
public class CameraXQualityController extends CameraXEngine {
    public interface Listener {
        void onReady(float minZoom, float maxZoom, boolean nightAvailable);
        void onNightRecommendation(boolean recommended);
        void onSaved(Uri uri, String mime);
        void onError(String message, Throwable error);
    }

    // Mean preview luminance (0..255) under which Night is recommended, and over which the hint
    // is withdrawn again; the gap keeps it from flickering.
    private static final int DARK_LUMA = 40, BRIGHT_LUMA = 60;

    private final Listener listener;
    private final MediaStoreWriter writer;
    private final HandlerThread ioThread = new HandlerThread("NorritoCameraX");
    private final Executor io;
    private ExtensionsManager extensions;
    private Preview preview;
    private ImageCapture imageCapture;
    private boolean extensionsRequested, flash, night, portrait, nightAvailable, portraitAvailable;
    private boolean nightRecommended; // read and written on the io thread only

    public CameraXQualityController(Activity activity, PreviewView previewView, Listener listener) {
        super(activity, previewView);
        this.listener = listener;
        writer = new MediaStoreWriter(activity);
        ioThread.start();
        Handler handler = new Handler(ioThread.getLooper());
        io = handler::post;
    }

    /** The extensions manager is fetched once; until it is there, rebind() waits for it. */
    @Override void onProvider() {
        if (extensionsRequested) {
            rebind();
            return;
        }
        extensionsRequested = true;
        ListenableFuture<ExtensionsManager> future = ExtensionsManager.getInstanceAsync(activity, provider);
        future.addListener(() -> {
            try {
                extensions = future.get();
            } catch (Exception e) {
                extensionsRequested = false;
                fail("CameraX extensions unavailable", e);
                return;
            }
            rebind();
        }, activity.getMainExecutor());
    }

    @Override boolean rebind() {
        return extensions == null || super.rebind();
    }

    @Override Camera bind(CameraSelector base, int rotation) {
        nightAvailable = extensions.isExtensionAvailable(base, ExtensionMode.NIGHT);
        portraitAvailable = extensions.isExtensionAvailable(base, ExtensionMode.BOKEH);
        night &= nightAvailable;
        portrait &= portraitAvailable;
        preview = new Preview.Builder().setTargetRotation(rotation).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setFlashMode(flash ? ImageCapture.FLASH_MODE_AUTO : ImageCapture.FLASH_MODE_OFF)
                .setTargetRotation(rotation).build();
        if (night || portrait) {
            int mode = night ? ExtensionMode.NIGHT : ExtensionMode.BOKEH;
            return bind(extensions.getExtensionEnabledCameraSelector(base, mode), preview, imageCapture);
        }
        // Extensions don't promise image analysis, so the dark-scene hint runs in auto only.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        analysis.setAnalyzer(io, this::analyze);
        return bind(base, preview, imageCapture, analysis);
    }

    @Override void ready(float minZoom, float maxZoom) {listener.onReady(minZoom, maxZoom, nightAvailable);}

    @Override void fail(String message, Throwable error) {listener.onError(message, error);}

    private void analyze(ImageProxy image) {
        try {
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer y = plane.getBuffer();
            long sum = 0, count = 0;
            for (int row = 0; row < image.getHeight(); row += 8) {
                for (int col = 0; col < image.getWidth(); col += 8) {
                    sum += y.get(row * plane.getRowStride() + col * plane.getPixelStride()) & 0xFF;
                    count++;
                }
            }
            long mean = count == 0 ? 255 : sum / count;
            boolean dark = nightAvailable && mean < (nightRecommended ? BRIGHT_LUMA : DARK_LUMA);
            if (dark != nightRecommended) {
                nightRecommended = dark;
                activity.runOnUiThread(() -> listener.onNightRecommendation(dark));
            }
        } finally {
            image.close();
        }
    }

    /** Takes a picture: to the caller's Uri when given, else a new MediaStore photo (Metadata privacy applies). */
    public void capture(Uri directOutput) {
        if (imageCapture == null || camera == null) return; // not bound yet: the tap is dropped
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        OutputStream out;
        try {
            out = directOutput == null ? buffer : activity.getContentResolver().openOutputStream(directOutput, "w");
            if (out == null) throw new FileNotFoundException(String.valueOf(directOutput));
        } catch (IOException e) {
            fail("Save failed", e);
            return;
        }
        imageCapture.takePicture(new ImageCapture.OutputFileOptions.Builder(out).build(), io,
                new ImageCapture.OnImageSavedCallback() {
                    @Override public void onImageSaved(ImageCapture.OutputFileResults results) {
                        try {
                            out.close();
                            Uri uri = directOutput != null ? directOutput
                                    : writer.writeImage(buffer.toByteArray(), "image/jpeg", "jpg", true);
                            activity.runOnUiThread(() -> listener.onSaved(uri, "image/jpeg"));
                        } catch (IOException | RuntimeException e) {
                            activity.runOnUiThread(() -> fail("Save failed", e));
                        }
                    }

                    @Override public void onError(ImageCaptureException e) {
                        try {out.close();} catch (IOException ignored) {}
                        activity.runOnUiThread(() -> fail("Capture failed", e));
                    }
                });
    }

    public void toggleFlash() {
        flash = !flash;
        if (imageCapture != null) imageCapture.setFlashMode(flash ? ImageCapture.FLASH_MODE_AUTO : ImageCapture.FLASH_MODE_OFF);
    }

    public boolean isFlashEnabled() {return flash;}
    public boolean isNightAvailable() {return nightAvailable;}
    public boolean isPortraitAvailable() {return portraitAvailable;}
    public boolean isNightEnabled() {return night;}
    public boolean isPortraitEnabled() {return portrait;}

    /** One extension at a time: turning Night on turns Portrait off; the camera is bound again. */
    public void setNightEnabled(boolean enabled) {
        night = enabled && nightAvailable;
        if (night) portrait = false;
        rebind();
    }

    public void setPortraitEnabled(boolean enabled) {
        portrait = enabled && portraitAvailable;
        if (portrait) night = false;
        rebind();
    }

    public void returnToAuto() {
        night = false;
        portrait = false;
        rebind();
    }

    public void updateTargetRotation() {
        int rotation = rotation();
        if (preview != null) preview.setTargetRotation(rotation);
        if (imageCapture != null) imageCapture.setTargetRotation(rotation);
    }

    @Override public void close() {
        super.close();
        ioThread.quitSafely();
    }
}
