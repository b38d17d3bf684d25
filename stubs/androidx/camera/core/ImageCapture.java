// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_OFF = 2;
    static final int ERROR_FILE_IO = 1;
    static final int ERROR_INVALID_CAMERA = 4;

    private ImageCapture() {}

    /** The stand-in has no flash and does not rotate its frame. */
    public void setFlashMode(int flashMode) {}
    public void setTargetRotation(int rotation) {}

    /** Writes a plain grey 640x480 JPEG frame to the chosen output. */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        boolean bound = getCamera() != null;
        executor.execute(() -> {
            if (!bound) {
                callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null));
                return;
            }
            // The saved image is a fixed grey 640x480 JPEG at quality 95, not a camera frame.
            // CameraX writes what the bound camera captured.
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            if (frame.compress(Bitmap.CompressFormat.JPEG, 95, options.out)) callback.onImageSaved(new OutputFileResults());
            else callback.onError(new ImageCaptureException(ERROR_FILE_IO, "Failed to write the image", null));
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);
        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        OutputFileResults() {}
    }

    public static final class OutputFileOptions {
        final OutputStream out;

        OutputFileOptions(OutputStream out) {this.out = out;}

        public static final class Builder {
            private final OutputStream out;

            public Builder(OutputStream out) {this.out = out;}

            public OutputFileOptions build() {return new OutputFileOptions(out);}
        }
    }

    public static final class Builder {
        /**
         * Capture mode, flash mode and target rotation are ignored here. CameraX applies them to
         * the picture it takes.
         */
        public Builder setCaptureMode(int captureMode) {return this;}
        public Builder setFlashMode(int flashMode) {return this;}
        public Builder setTargetRotation(int rotation) {return this;}
        public ImageCapture build() {return new ImageCapture();}
    }
}
