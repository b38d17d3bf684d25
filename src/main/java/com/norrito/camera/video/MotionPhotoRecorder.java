package com.norrito.camera.video;

import android.app.Activity;
import android.media.MediaRecorder;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/** The short clip of a Motion Photo, written to a file in the cache folder. */
public final class MotionPhotoRecorder extends SurfaceRecorder {
    private File file;

    public MotionPhotoRecorder(Activity activity) {super(activity);}

    @Override void setOutput(MediaRecorder r) throws IOException {
        file = File.createTempFile("motion_", ".mp4", activity.getCacheDir());
        r.setOutputFile(file);
    }

    public Surface prepare(VideoProfile p, int orientationHint, boolean audio) throws IOException {
        return prepareRecorder(p, 0, orientationHint, audio);
    }

    public File stop() {
        if (!finish()) throw new IllegalStateException("Motion Photo clip was not recorded");
        return file;
    }

    public void abort() {
        release();
        if (file != null) file.delete();
    }
}
