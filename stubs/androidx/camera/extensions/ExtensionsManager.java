// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.extensions;

import android.content.Context;
import android.hardware.camera2.CameraExtensionCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.camera.core.CameraProvider;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.impl.HostCamera;

import com.google.common.util.concurrent.ListenableFuture;

/** Offers a mode when the host's Camera2 extension list for that lens names it. */
public final class ExtensionsManager {
    private final Context context;

    private ExtensionsManager(Context context) {this.context = context;}

    public static ListenableFuture<ExtensionsManager> getInstanceAsync(Context context, CameraProvider provider) {
        return HostCamera.done(new ExtensionsManager(context.getApplicationContext()));
    }

    public boolean isExtensionAvailable(CameraSelector selector, int mode) {
        try {
            String id = HostCamera.find(context, selector.getLensFacing()).id;
            return context.getSystemService(CameraManager.class).getCameraExtensionCharacteristics(id)
                    .getSupportedExtensions().contains(mode == ExtensionMode.NIGHT
                            ? CameraExtensionCharacteristics.EXTENSION_NIGHT : CameraExtensionCharacteristics.EXTENSION_BOKEH);
        } catch (Exception e) {
            return false;
        }
    }

    public CameraSelector getExtensionEnabledCameraSelector(CameraSelector selector, int mode) {
        if (!isExtensionAvailable(selector, mode)) {
            throw new IllegalArgumentException("Extension mode not available");
        }
        // The same selector comes back, so binding with it adds no extension processing. The
        // selector CameraX returns puts the bound camera into that extension mode.
        return selector;
    }
}
