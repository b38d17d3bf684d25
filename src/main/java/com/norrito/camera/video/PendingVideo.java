package com.norrito.camera.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.norrito.camera.storage.MediaStoreWriter;

import java.io.IOException;

/** An MP4 item in MediaStore, pending while it is written, then published or deleted. */
final class PendingVideo {
    private final ContentResolver resolver;
    final Uri uri;
    final ParcelFileDescriptor fd;

    PendingVideo(Context context) throws IOException {
        resolver = context.getContentResolver();
        ContentValues v = MediaStoreWriter.newItem("VID_", "mp4", "video/mp4");
        v.put(MediaStore.Video.Media.IS_PENDING, 1);
        uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
        if (uri == null) throw new IOException("MediaStore refused the video");
        try {
            fd = resolver.openFileDescriptor(uri, "rw");
            if (fd == null) throw new IOException("No file for " + uri);
        } catch (IOException | RuntimeException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
    }

    /** Publishes a finished clip; a failed one is deleted and gives null. */
    Uri end(boolean ok) {
        if (ok) return publish();
        delete();
        return null;
    }

    private Uri publish() {
        close();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(uri, v, null, null);
        return uri;
    }

    void delete() {
        close();
        resolver.delete(uri, null, null);
    }

    private void close() {
        try {fd.close();} catch (IOException ignored) {}
    }
}
