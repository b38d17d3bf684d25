package com.norrito.camera.system;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/** Free space on the shared storage that MediaStore writes to, against a minimum per capture kind. */
public final class StorageGuard {
    /**
     * 50 MiB, that is 52,428,800 bytes.
     */
    static final long MIN_PHOTO_BYTES = 50L * 1024 * 1024;
    static final long MIN_VIDEO_BYTES = 500L * 1024 * 1024;

    private StorageGuard() {}

    /**
     * This checks the primary shared storage, the volume MediaStoreWriter inserts into.
     */
    public static boolean enoughForPhoto(Context context) {
        return freeBytes() >= MIN_PHOTO_BYTES;
    }

    public static boolean enoughForVideo(Context context) {
        return freeBytes() >= MIN_VIDEO_BYTES;
    }

    private static long freeBytes() {
        // getAvailableBytes counts only the space usable by apps, not the space reserved for the
        // system.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }
}
