// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/** Streams while a bound Preview holds its surface request; shows a plain grey frame. */
public class PreviewView extends FrameLayout {
    public enum ScaleType {FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END}
    public enum StreamState {IDLE, STREAMING}

    private final MutableLiveData<StreamState> streamState = new MutableLiveData<>(StreamState.IDLE);

    public PreviewView(Context context, AttributeSet attrs) {super(context, attrs);}

    /** The stand-in's grey frame looks the same under every scale type. */
    public void setScaleType(ScaleType scaleType) {}

    public LiveData<StreamState> getPreviewStreamState() {return streamState;}

    public Preview.SurfaceProvider getSurfaceProvider() {
        return request -> {
            // STREAMING at the request; CameraX waits for the first frame.
            streamState.setValue(StreamState.STREAMING);
            request.addRequestCancellationListener(getContext().getMainExecutor(), () -> streamState.setValue(StreamState.IDLE));
        };
    }

    public Bitmap getBitmap() {
        if (streamState.getValue() != StreamState.STREAMING) return null;
        Bitmap frame = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }

    /** View coordinates to 0..1 of the view, the frame filling it. */
    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory() {
            @Override protected PointF convertPoint(float x, float y) {
                // Scale type is ignored here; CameraX maps through it.
                return new PointF(x / Math.max(1, getWidth()), y / Math.max(1, getHeight()));
            }
        };
    }
}
