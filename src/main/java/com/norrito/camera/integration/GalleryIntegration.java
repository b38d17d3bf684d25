package com.norrito.camera.integration;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** Opens a saved item in the user's viewer. */
public final class GalleryIntegration {
    private GalleryIntegration() {}

    public static boolean open(Activity activity, Uri uri, String mime) {
        if (uri == null) return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
