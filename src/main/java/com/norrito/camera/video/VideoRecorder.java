package com.norrito.camera.video;

import android.app.Activity;
import android.media.MicrophoneDirection;
import android.view.Surface;

import java.io.IOException;

/** Camera2 video with optional audio, pause and audio zoom. */
public final class VideoRecorder extends MediaStoreRecorder {
    private boolean audio, paused;

    public VideoRecorder(Activity activity) {super(activity);}

    public Surface prepare(VideoProfile p, int orientationHint, boolean audio) throws IOException {
        this.audio = audio;
        return prepareRecorder(p, 0, orientationHint, audio);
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
