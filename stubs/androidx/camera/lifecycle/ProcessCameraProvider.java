// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraProvider;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.HostCamera;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider implements CameraProvider {
    private static ProcessCameraProvider instance;
    private final Context context;
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider(Context context) {this.context = context;}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new ProcessCameraProvider(app);
        return HostCamera.done(instance);
    }

    /** Binds the use cases to the host camera facing the selector's way. */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Lifecycle destroyed");
        }
        // The use cases stay bound whatever the owner's state later becomes. CameraX starts and
        // stops them with the lifecycle and unbinds them when it is destroyed.
        HostCamera camera = HostCamera.find(context, selector.getLensFacing());
        for (UseCase u : useCases) {
            if (!bound.contains(u)) bound.add(u);
            u.bindToCamera(camera);
        }
        return camera;
    }

    public CameraInfo getCameraInfo(CameraSelector selector) {
        return HostCamera.find(context, selector.getLensFacing());
    }

    public void unbind(UseCase... useCases) {
        for (UseCase u : useCases) if (bound.remove(u)) u.unbindFromCamera();
    }
}
