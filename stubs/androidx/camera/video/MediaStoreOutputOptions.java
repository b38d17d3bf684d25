// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public final class MediaStoreOutputOptions extends OutputOptions {
    private final ContentResolver resolver;
    private final Uri collection;
    private final ContentValues values;

    private MediaStoreOutputOptions(Builder b) {
        super(b);
        resolver = b.resolver;
        collection = b.collection;
        values = b.values;
    }

    /** A new pending item in the collection, published once the clip is in; deleted if writing fails. */
    @Override Uri write(byte[] clip, int length) throws IOException {
        // The item is inserted and filled only once the recording has finished. CameraX inserts it
        // when recording starts and streams the encoded data into it as it goes.
        ContentValues v = new ContentValues(values);
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, v);
        if (uri == null) throw new IOException("MediaStore insert failed");
        try (OutputStream out = resolver.openOutputStream(uri, "w")) {
            if (out == null) throw new FileNotFoundException(uri.toString());
            out.write(clip, 0, length);
        } catch (IOException | RuntimeException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, published, null, null);
        return uri;
    }

    public static final class Builder extends OutputOptions.Builder<MediaStoreOutputOptions, Builder> {
        private final ContentResolver resolver;
        private final Uri collection;
        private ContentValues values = new ContentValues();

        public Builder(ContentResolver resolver, Uri collection) {
            this.resolver = resolver;
            this.collection = collection;
        }

        public Builder setContentValues(ContentValues values) {this.values = values; return this;}

        @Override public MediaStoreOutputOptions build() {return new MediaStoreOutputOptions(this);}
    }
}
