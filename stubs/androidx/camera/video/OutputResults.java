// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

import android.net.Uri;

public final class OutputResults {
    private final Uri uri;

    OutputResults(Uri uri) {this.uri = uri;}

    public Uri getOutputUri() {return uri;}
}
