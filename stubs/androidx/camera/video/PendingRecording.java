// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class PendingRecording {
    private final Context context;
    private final OutputOptions options;

    PendingRecording(Context context, OutputOptions options) {
        this.context = context;
        this.options = options;
    }

    public PendingRecording withAudioEnabled() {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("RECORD_AUDIO permission not granted");
        }
        // Even with audio enabled, the clip this stub writes has no audio track.
        return this;
    }

    public Recording start(Executor listenerExecutor, Consumer<VideoRecordEvent> listener) {
        return new Recording(options, listenerExecutor, listener);
    }
}
