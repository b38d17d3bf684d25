// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core.impl;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.ZoomState;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

/** Stand-in internals: the host's Camera2 camera behind a bound CameraX camera. */
public final class HostCamera implements Camera, CameraInfo, CameraControl, ZoomState {
    public final String id;
    public final CameraCharacteristics characteristics;
    private final float minZoom, maxZoom;

    private HostCamera(String id, CameraCharacteristics c) {
        this.id = id;
        characteristics = c;
        Range<Float> range = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        minZoom = range == null ? 1f : range.getLower();
        maxZoom = range == null ? 1f : range.getUpper();
    }

    /** The first host camera with that lens facing; CameraX's error when there is none. */
    public static HostCamera find(Context context, int lensFacing) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing) return new HostCamera(id, c);
            }
        } catch (CameraAccessException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("No available camera can be found");
    }

    public static <T> ListenableFuture<T> done(T value) {
        return CallbackToFutureAdapter.getFuture(c -> c.set(value));
    }

    private static <T> ListenableFuture<T> failed(Throwable error) {
        return CallbackToFutureAdapter.getFuture(c -> c.setException(error));
    }

    @Override public CameraControl getCameraControl() {return this;}
    @Override public CameraInfo getCameraInfo() {return this;}
    /**
     * Each call makes a new LiveData that holds this camera. CameraX keeps one zoom-state LiveData
     * per camera and posts zoom changes to it.
     */
    @Override public LiveData<ZoomState> getZoomState() {return new MutableLiveData<>(this);}
    @Override public float getMinZoomRatio() {return minZoom;}
    @Override public float getMaxZoomRatio() {return maxZoom;}

    @Override public ListenableFuture<Void> setZoomRatio(float ratio) {
        if (ratio < minZoom || ratio > maxZoom) {
            return failed(new IllegalArgumentException("zoomRatio out of range"));
        }
        // A ratio in range succeeds without changing anything, so the zoom state still reports
        // only the fixed minimum and maximum. CameraX applies the new ratio to the camera.
        return done(null);
    }

    @Override public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        for (MeteringPoint p : action.getMeteringPointsAf()) {
            if (p.getX() >= 0 && p.getX() <= 1 && p.getY() >= 0 && p.getY() <= 1) return done(new FocusMeteringResult());
        }
        return failed(new IllegalArgumentException("MeteringPoint outside the frame"));
    }
}
