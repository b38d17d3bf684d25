package com.norrito.camera.video;

import android.app.Activity;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.IOException;

/** A SurfaceRecorder writing a pending MediaStore video: published on success, deleted otherwise. */
abstract class MediaStoreRecorder extends SurfaceRecorder {
    private PendingVideo output;

    MediaStoreRecorder(Activity activity) {super(activity);}

    @Override void setOutput(MediaRecorder r) throws IOException {
        output = new PendingVideo(activity);
        r.setOutputFile(output.fd.getFileDescriptor());
    }

    public Uri stopAndPublish() {
        boolean ok = finish();
        PendingVideo o = output;
        output = null;
        return o == null ? null : o.end(ok);
    }

    public void abort() {
        release();
        if (output != null) {output.delete(); output = null;}
    }
}
