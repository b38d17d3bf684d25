/*
 * Saves capture bytes as image items in DCIM/Camera. Each public writer wraps its bytes in a Body.
 * write inserts a pending item, streams the Body into it, deletes the item if that fails and
 * clears the pending flag once it succeeds. When the privacy setting is on, plain JPEGs and
 * motion-photo stills pass through MetadataPrivacy first. A motion photo is one JPEG: an XMP APP1
 * segment is spliced in after the leading APP0/APP1 segments, and the MP4 file's bytes follow the
 * image.
 */
package com.norrito.camera.storage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Writes captures to MediaStore as pending items, published once all bytes are in. */
public class MediaStoreWriter {
    /**
     * This is the XMP identifier that opens the APP1 payload, with its NUL terminator, written
     * right after the two length bytes.
     */
    private static final byte[] XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    private final Activity activity;

    public MediaStoreWriter(Activity activity) {
        this.activity = activity;
    }

    public Uri writeImage(byte[] data, String mime, String ext, boolean plainJpeg) throws IOException {
        // Only plain JPEGs are stripped; any other data is written unchanged.
        byte[] bytes = plainJpeg && MetadataPrivacy.isEnabled(activity) ? MetadataPrivacy.strip(activity, data) : data;
        return write(mime, ext, out -> out.write(bytes));
    }

    /** One JPEG holding Motion Photo (version 1) XMP, followed by the MP4 clip. */
    public Uri writeMotionPhoto(byte[] jpeg, File video, long presentationUs) throws IOException {
        byte[] still = MetadataPrivacy.isEnabled(activity) ? MetadataPrivacy.strip(activity, jpeg) : jpeg;
        byte[] xml = ("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GCamera=\"http://ns.google.com/photos/1.0/camera/\""
                + " xmlns:Container=\"http://ns.google.com/photos/1.0/container/\""
                + " xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\""
                + " GCamera:MotionPhoto=\"1\" GCamera:MotionPhotoVersion=\"1\""
                + " GCamera:MotionPhotoPresentationTimestampUs=\"" + presentationUs + "\">"
                + "<Container:Directory><rdf:Seq>"
                + "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\" Item:Length=\"0\" Item:Padding=\"0\"/></rdf:li>"
                + "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" Item:Length=\"" + video.length() + "\"/></rdf:li>"
                + "</rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8);
        // The segment length counts its own two length bytes plus the identifier and the XML, but
        // not the FF E1 marker. It is written as two big-endian bytes, so only values up to 65535
        // fit.
        int length = 2 + XMP_NAMESPACE.length + xml.length;
        // The XMP APP1 segment goes after the SOI and any APP0/APP1 (JFIF, EXIF) segments.
        int at = 2;
        // Each pass reads the big-endian length after an FF E0 or FF E1 marker and skips the
        // marker plus the segment. For example, a JFIF APP0 of length 16 at offset 2 moves at to
        // 20. The first other marker ends the loop.
        while (at + 4 <= still.length && (still[at] & 0xFF) == 0xFF
                && ((still[at + 1] & 0xFF) == 0xE0 || (still[at + 1] & 0xFF) == 0xE1)) {
            at += 2 + ((still[at + 2] & 0xFF) << 8 | (still[at + 3] & 0xFF));
        }
        // A declared length that runs past the end can leave at beyond the array; clamping keeps
        // both copy ranges in bounds.
        int split = Math.min(at, still.length);
        // The item is written as the head segments, the new APP1, the rest of the JPEG, and then
        // the video bytes. Item:Length gives the video's size from video.length().
        return write("image/jpeg", "MP.jpg", out -> {
            out.write(still, 0, split);
            out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
            out.write(XMP_NAMESPACE);
            out.write(xml);
            out.write(still, split, still.length - split);
            Files.copy(video.toPath(), out);
        });
    }

    /** A new item's name (the prefix, the time, the extension), type and folder in DCIM/Camera. */
    public static ContentValues newItem(String prefix, String ext, String mime) {
        ContentValues values = new ContentValues();
        // Locale.US keeps the time stamp's digits ASCII whatever the device locale.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, prefix
                + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + ext);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        return values;
    }

    /**
     * Streams one item's bytes. An IOException or RuntimeException it throws makes write delete
     * the item.
     */
    interface Body { void writeTo(OutputStream out) throws IOException; }

    /** A new pending image item named by the time; deleted again if writing fails. */
    Uri write(String mime, String ext, Body body) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = newItem("IMG_", ext, mime);
        // IS_PENDING 1 keeps the item hidden from other apps until the final update sets it to 0.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) throw new IOException("MediaStore insert failed");
        try (OutputStream out = resolver.openOutputStream(uri, "w")) {
            if (out == null) throw new IOException("No output stream for " + uri);
            body.writeTo(out);
        } catch (IOException | RuntimeException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        // values is reused. Clearing it drops the name, type and path, so the update changes only
        // IS_PENDING.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }
}
