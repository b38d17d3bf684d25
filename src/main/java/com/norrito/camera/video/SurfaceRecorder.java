package com.norrito.camera.video;

import android.app.Activity;
import android.media.MediaRecorder;
import android.view.Surface;

import java.io.IOException;

/** A MediaRecorder fed by a camera Surface; subclasses choose where the clip goes. */
abstract class SurfaceRecorder {
    final Activity activity;
    MediaRecorder recorder;

    SurfaceRecorder(Activity activity) {this.activity = activity;}

    abstract void setOutput(MediaRecorder r) throws IOException;

    /** captureRate 0 records in real time; audio is the camcorder mic with AAC. */
    Surface prepareRecorder(int width, int height, int codec, int bitRate, int fps, double captureRate,
                            int orientationHint, boolean audio, int audioCodec) throws IOException {
        MediaRecorder r = recorder = new MediaRecorder(activity);
        if (audio) r.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        r.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        setOutput(r);
        r.setVideoEncoder(codec);
        r.setVideoSize(width, height);
        r.setVideoFrameRate(fps);
        if (captureRate > 0) r.setCaptureRate(captureRate);
        r.setVideoEncodingBitRate(bitRate);
        r.setOrientationHint(orientationHint);
        if (audio) {
            r.setAudioEncoder(audioCodec);
            r.setAudioChannels(2);
            r.setAudioSamplingRate(48_000);
            r.setAudioEncodingBitRate(192_000);
        }
        r.prepare();
        return r.getSurface();
    }

    Surface prepareRecorder(VideoProfile p, double captureRate, int orientationHint, boolean audio) throws IOException {
        return prepareRecorder(p.width, p.height, p.videoCodec, p.bitRate, p.fps, captureRate, orientationHint,
                audio, p.audioCodec);
    }

    public void start() {recorder.start();}

    /** Stops and releases the recorder; false when no valid clip was recorded. */
    boolean finish() {
        if (recorder == null) return false;
        try {
            recorder.stop();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            release();
        }
    }

    void release() {
        if (recorder != null) {recorder.release(); recorder = null;}
    }
}
