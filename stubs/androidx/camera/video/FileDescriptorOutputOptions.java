// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;

public final class FileDescriptorOutputOptions extends OutputOptions {
    private final ParcelFileDescriptor descriptor;

    private FileDescriptorOutputOptions(Builder b) {
        super(b);
        descriptor = b.descriptor;
    }

    /** The caller owns the descriptor and closes it. */
    @Override Uri write(byte[] clip, int length) throws IOException {
        FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor());
        out.write(clip, 0, length);
        out.flush();
        return Uri.EMPTY;
    }

    public static final class Builder extends OutputOptions.Builder<FileDescriptorOutputOptions, Builder> {
        private final ParcelFileDescriptor descriptor;

        public Builder(ParcelFileDescriptor descriptor) {this.descriptor = descriptor;}

        @Override public FileDescriptorOutputOptions build() {return new FileDescriptorOutputOptions(this);}
    }
}
