// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    private SurfaceProvider surfaceProvider;
    private SurfaceRequest request;

    private Preview() {}

    /**
     * Set after binding, it gets no request, unlike in CameraX.
     */
    public void setSurfaceProvider(SurfaceProvider provider) {surfaceProvider = provider;}

    /** The stand-in's frames are not rotated. */
    public void setTargetRotation(int rotation) {}

    @Override public void bindToCamera(Camera camera) {
        super.bindToCamera(camera);
        if (surfaceProvider != null) surfaceProvider.onSurfaceRequested(request = new SurfaceRequest());
    }

    @Override public void unbindFromCamera() {
        super.unbindFromCamera();
        if (request != null) request.cancel();
        request = null;
    }

    public static final class Builder {
        public Builder setTargetRotation(int rotation) {return this;}
        public Preview build() {return new Preview();}
    }
}
