package com.norrito.camera.storage;

import android.content.Context;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The Metadata privacy setting and the EXIF clean-up it asks for. */
public final class MetadataPrivacy {
    private static final String PREFS = "camera_settings";
    private static final String KEY = "metadata_privacy";
    // Tags that name the device, besides every TAG_GPS_* tag. Tags the framework ExifInterface
    // does not know (serial numbers, owner, lens) are not kept when it rewrites the EXIF.
    private static final String[] IDENTITY_TAGS = {ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_SOFTWARE, ExifInterface.TAG_MAKER_NOTE, ExifInterface.TAG_IMAGE_UNIQUE_ID};

    private MetadataPrivacy() {}

    public static boolean isEnabled(Context context) {
        // The setting is off until it is set.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // apply() writes in the background, but isEnabled sees the new value at once from the
        // in-memory preferences.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
    }

    /** The JPEG without location and device-identity tags; ExifInterface saves only to files. */
    static byte[] strip(Context context, byte[] jpeg) throws IOException {
        // The temp file lives in the cache dir and is deleted in the finally block, even on
        // failure.
        File tmp = File.createTempFile("privacy", ".jpg", context.getCacheDir());
        try {
            Files.write(tmp.toPath(), jpeg);
            ExifInterface exif = new ExifInterface(tmp);
            // Reflection picks up every public TAG_GPS_* constant this platform's ExifInterface
            // has. They are static, hence get(null).
            for (Field f : ExifInterface.class.getFields()) {
                // Setting a tag to null removes it.
                if (f.getName().startsWith("TAG_GPS_")) exif.setAttribute((String) f.get(null), null);
            }
            for (String tag : IDENTITY_TAGS) exif.setAttribute(tag, null);
            // The EXIF is rewritten in the temp file, and the file is then read back as the
            // result.
            exif.saveAttributes();
            return Files.readAllBytes(tmp.toPath());
        } catch (IllegalAccessException e) {
            // The reflection failure is wrapped, so callers only ever handle IOException.
            throw new IOException(e);
        } finally {
            tmp.delete();
        }
    }
}
