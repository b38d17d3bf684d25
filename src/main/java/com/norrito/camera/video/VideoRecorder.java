package com.norrito.camera.video;

import android.app.Activity;
import android.media.MediaRecorder;
import android.media.MicrophoneDirection;
import android.view.Surface;

import java.io.IOException;

/** Camera2 video with optional audio, pause and audio zoom. */
public final class VideoRecorder extends MediaStoreRecorder {
    private boolean audio, paused;
    private long maxDurationMs, maxBytes;
    private Runnable atLimit;

    public VideoRecorder(Activity activity) {super(activity);}

    /** Limits of 0 mean none; the recorder stops itself at either limit and atLimit ends the clip. */
    public Surface prepare(VideoProfile p, int orientationHint, boolean audio, long maxDurationMs, long maxBytes,
                           Runnable atLimit) throws IOException {
        this.audio = audio;
        this.maxDurationMs = maxDurationMs;
        this.maxBytes = maxBytes;
        this.atLimit = atLimit;
        return prepareRecorder(p, 0, orientationHint, audio);
    }

    @Override void setOutput(MediaRecorder r) throws IOException {
        super.setOutput(r);
        if (maxDurationMs > 0) r.setMaxDuration((int) Math.min(Integer.MAX_VALUE, maxDurationMs));
        if (maxBytes > 0) r.setMaxFileSize(maxBytes);
        r.setOnInfoListener((m, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                    || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) atLimit.run();
        });
    }

    public void pause() {recorder.pause(); paused = true;}
    public void resume() {recorder.resume(); paused = false;}
    public boolean isPaused() {return paused;}

    /** The mic's field dimension, -1 wide .. 1 zoomed. */
    public void updateAudioZoom(float fieldDimension) {
        if (audio && recorder != null) recorder.setPreferredMicrophoneFieldDimension(fieldDimension);
    }

    /** Points the mic towards the user for the front camera, away for the back. */
    public void configureMicrophoneForCamera(boolean front, float fieldDimension) {
        if (!audio || recorder == null) return;
        recorder.setPreferredMicrophoneDirection(front ? MicrophoneDirection.MIC_DIRECTION_TOWARDS_USER
                : MicrophoneDirection.MIC_DIRECTION_AWAY_FROM_USER);
        recorder.setPreferredMicrophoneFieldDimension(fieldDimension);
    }
}
