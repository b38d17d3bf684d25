// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    /**
     * Drops the error code, which CameraX keeps.
     */
    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {super(message, cause);}
}
