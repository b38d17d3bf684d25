// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** A bound Preview's request for a surface; cancelled when the Preview is unbound. */
public final class SurfaceRequest {
    private final List<Runnable> cancellation = new ArrayList<>();

    SurfaceRequest() {}

    public void addRequestCancellationListener(Executor executor, Runnable listener) {
        // Added after cancel, it never runs, unlike in CameraX.
        cancellation.add(() -> executor.execute(listener));
    }

    void cancel() {cancellation.forEach(Runnable::run);}
}
