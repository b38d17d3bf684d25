package com.norrito.camera.video;

import android.app.Activity;
import android.view.Surface;

import java.io.IOException;

/** Silent video captured at fps / speed and played at fps, so it plays speed times faster. */
public final class TimeLapseRecorder extends MediaStoreRecorder {
    public TimeLapseRecorder(Activity activity) {super(activity);}

    public Surface prepare(VideoProfile p, int orientationHint, int speed) throws IOException {
        return prepareRecorder(p, p.fps / (double) speed, orientationHint, false);
    }
}
