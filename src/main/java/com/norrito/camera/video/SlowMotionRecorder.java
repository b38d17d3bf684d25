package com.norrito.camera.video;

import android.app.Activity;
import android.media.MediaRecorder;
import android.view.Surface;

import java.io.IOException;

/** Silent H.264 video captured at the high-speed rate and played at 30 fps. */
public final class SlowMotionRecorder extends MediaStoreRecorder {
    public SlowMotionRecorder(Activity activity) {super(activity);}

    public Surface prepare(HighSpeedProfile p, int orientationHint) throws IOException {
        // About 0.1 bit per captured pixel (50 Mbps at 1080p240).
        int bitRate = (int) ((long) p.width * p.height * p.captureFps / 10);
        return prepareRecorder(p.width, p.height, MediaRecorder.VideoEncoder.H264, bitRate, 30, p.captureFps,
                orientationHint, false, 0);
    }
}
