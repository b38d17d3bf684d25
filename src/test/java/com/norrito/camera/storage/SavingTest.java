/*
 * Drives saving through CameraActivity and the storage helpers against a fake media provider
 * installed under the "media" authority, then checks what lands in it. Each inserted item gets a
 * numbered URI and its own cache file, so tests read written bytes and column values back by URI.
 * Capture tests launch the activity with a chosen camera, set thermal status or free space through
 * Robolectric shadows, click a control and idle the main looper before reading the status text,
 * result or started intent. Shared helpers build a checkerboard JPEG, a 64×48 fake image and a
 * RAW-capable back camera.
 */
package com.norrito.camera.storage;

import static org.junit.Assert.*;
import static android.media.ExifInterface.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.hardware.camera2.*;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import com.norrito.camera.*;
import com.norrito.camera.processing.BestShotSelector;
import com.norrito.camera.system.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;

/** Saving jobs driven from CameraActivity, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavingTest {
    /** The host's MediaStore: one file per item. */
    public static class Media extends ContentProvider {
        /**
         * Column values per item URI, each a copy of what insert received, so later changes by the
         * caller do not show here; update merges into the stored copy.
         */
        public final Map<Uri, ContentValues> items = new HashMap<>();
        /**
         * Running insert count, only ever incremented, so a deleted item's number is not handed
         * out again within one test.
         */
        int inserted;
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // Pre-increment numbers items from 1, so the first insert returns the given collection
            // URI with "/1" appended.
            Uri item = Uri.withAppendedPath(uri, "" + ++inserted);
            items.put(item, new ContentValues(v));
            return item;
        }
        /**
         * The backing file is keyed only by the last path segment, which stays unique because
         * every item takes its number from one counter.
         */
        File file(Uri item) { return new File(getContext().getCacheDir(), "media" + item.getLastPathSegment()); }
        byte[] bytes(Uri item) throws IOException { return Files.readAllBytes(file(item).toPath()); }
        @Override public ParcelFileDescriptor openFile(Uri item, String mode) throws FileNotFoundException {
            // Opening an item that was never inserted, or has been deleted, fails instead of
            // creating a stray file.
            if (!items.containsKey(item)) throw new FileNotFoundException();
            // parseMode turns the caller's mode string into open flags; a write mode such as "w"
            // includes create, so the first open makes the file.
            return ParcelFileDescriptor.open(file(item), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri item, ContentValues v, String w, String[] a) { items.get(item).putAll(v); return 1; }
        /**
         * Removes both the file and the row, and returns 0 when the item was unknown.
         */
        @Override public int delete(Uri item, String w, String[] a) { file(item).delete(); return items.remove(item) == null ? 0 : 1; }
        @Override public Cursor query(Uri u, String[] p, String w, String[] a, String o) { return null; }
        @Override public String getType(Uri item) { return null; }
    }

    /**
     * A fresh provider for each test instance; registering it under the "media" authority routes
     * MediaStore inserts from the activity and writers here.
     */
    private final Media media = Robolectric.setupContentProvider(Media.class, "media");

    @Test public void privacyButtonTogglesTheSettingAndSavedJpegsLoseLocationAndDevice() throws Exception {
        CameraActivity a = CameraTestHost.launch().get();
        TextView privacy = a.findViewById(R.id.metadata_privacy);
        File f = new File(a.getCacheDir(), "tagged.jpg");
        Files.write(f.toPath(), jpeg(0, 60, 200));
        // Orientation is tagged alongside location and maker so the test can tell stripping from
        // dropping all EXIF.
        ExifInterface exif = new ExifInterface(f);
        exif.setAttribute(TAG_GPS_LATITUDE, "52/1,30/1,0/1");
        exif.setAttribute(TAG_MAKE, "Norrito");
        exif.setAttribute(TAG_ORIENTATION, "6");
        exif.saveAttributes();
        byte[] tagged = Files.readAllBytes(f.toPath());
        MediaStoreWriter writer = new MediaStoreWriter(a);

        // First click turns privacy on; the test treats a last writeImage argument of true as
        // plain JPEG, whose EXIF is rewritten.
        privacy.performClick();
        assertEquals(a.getString(R.string.metadata_privacy_on), privacy.getText().toString());
        exif = new ExifInterface(media.file(writer.writeImage(tagged, "image/jpeg", "jpg", true)));
        assertNull(exif.getAttribute(TAG_GPS_LATITUDE));
        assertNull(exif.getAttribute(TAG_MAKE));
        assertEquals("6", exif.getAttribute(TAG_ORIENTATION));
        // Ultra HDR (not plain JPEG): kept as is.
        assertArrayEquals(tagged, media.bytes(writer.writeImage(tagged, "image/jpeg", "jpg", false)));

        // Second click turns privacy off, after which even plain JPEG bytes are stored unchanged.
        privacy.performClick();
        assertEquals(a.getString(R.string.metadata_privacy_off), privacy.getText().toString());
        assertArrayEquals(tagged, media.bytes(writer.writeImage(tagged, "image/jpeg", "jpg", true)));
    }

    @Test public void galleryOpensTheLastSavedItemOrSaysThereIsNone() {
        CameraActivity a = CameraTestHost.launch().get();
        click(a, R.id.gallery);
        // With nothing inserted yet, the gallery button only sets a status message.
        assertStatus(a, R.string.no_recent_media);
        click(a, R.id.shutter);
        click(a, R.id.gallery);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The test expects the one shutter press to have made the only item, so the first key is
        // its URI.
        assertEquals(media.items.keySet().iterator().next(), view.getData());
        assertEquals("image/jpeg", view.getType());
        // Masks out the read-grant bit; the viewing app needs it to open the item URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void hotPhoneRefusesHeavyModesAndLowStorageRefusesVideoAndRaw() {
        CameraActivity a = CameraTestHost.launch(new Intent(Intent.ACTION_MAIN), rawCamera()).get();
        ShadowPowerManager power = shadowOf(a.getSystemService(PowerManager.class));
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Severe status is reflected in the status line at once, before any capture is tried.
        assertEquals("Camera limited • thermal severe", CameraTestHost.status(a));
        click(a, R.id.mode_raw);
        click(a, R.id.shutter);
        assertStatus(a, R.string.thermal_blocked);
        click(a, R.id.mode_photo);
        click(a, R.id.shutter);
        // A plain photo is still allowed while severe; only the heavy RAW mode was refused.
        assertStatus(a, R.string.saved);

        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        // 100 MiB free (104,857,600 bytes, 25,600 blocks) is too little for RAW and for video once
        // moderate heat no longer blocks them, so both report low storage.
        freeBytes(100L << 20);
        click(a, R.id.mode_raw);
        click(a, R.id.shutter);
        assertStatus(a, R.string.storage_low);
        click(a, R.id.mode_video);
        click(a, R.id.shutter);
        assertStatus(a, R.string.storage_low);
    }

    @Test public void secureImageCaptureHidesTheGalleryAndReturnsOnlyAThumbnail() {
        CameraActivity a = launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE_SECURE));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.gallery).getVisibility());
        click(a, R.id.shutter);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bitmap thumbnail = shadowOf(a).getResultIntent().getParcelableExtra("data", Bitmap.class);
        // The longer side is scaled to 320 whichever way the frame is turned.
        assertEquals(320, Math.max(thumbnail.getWidth(), thumbnail.getHeight()));
        // Secure capture hands back the bitmap in the result and writes nothing to the provider.
        assertTrue(media.items.isEmpty());
    }

    @Test public void rawFrameAndResultBecomeADngAndAFailedWriteLeavesNoItem() throws Exception {
        CameraCharacteristics c = rawCamera();
        CameraActivity a = CameraTestHost.launch(new Intent(Intent.ACTION_MAIN), c).get();
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().build();
        // The image stub's buffer is the same for every format; only getFormat differs, so the
        // later call isolates the format check.
        Uri dng = new DngWriter(a).write(c, result, image(ImageFormat.RAW_SENSOR));
        ContentValues item = media.items.get(dng);
        assertEquals("image/x-adobe-dng", item.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // IS_PENDING 0 shows the item was published after its bytes were written.
        assertEquals(0, (int) item.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertThrows(IllegalArgumentException.class, () -> new DngWriter(a).write(c, result, image(ImageFormat.JPEG)));
        // Still one item: the rejected JPEG-format write leaves no pending row behind.
        assertEquals(1, media.items.size());
    }

    @Test public void guardsDrawTheLineAtSevereAndAtEachMinimumFreeSpace() {
        assertTrue(ThermalGuard.blocksHeavyCapture(PowerManager.THERMAL_STATUS_SHUTDOWN));
        Context c = media.getContext();
        // 50 MiB is 12,800 blocks of 4096 bytes: enough for a photo, not for video.
        freeBytes(50L << 20);
        assertTrue(StorageGuard.enoughForPhoto(c));
        assertFalse(StorageGuard.enoughForVideo(c));
        // One block less, 12,799 blocks, falls below the photo minimum, which pins that minimum at
        // 50 MiB.
        freeBytes((50L << 20) - 4096);
        assertFalse(StorageGuard.enoughForPhoto(c));
    }

    @Test public void bestShotPrefersTheSharpestFrameAndPenalisesClipping() {
        // Each width is what the checkerboard is shrunk to before scaling back; smaller is
        // blurrier and 0 is unblurred, so index 2 must score highest and 160 must beat 80.
        int[] blur = {80, 160, 0, 120, 100};
        double[] scores = Arrays.stream(blur).mapToDouble(w -> BestShotSelector.scoreJpeg(jpeg(w, 60, 200))).toArray();
        for (int i = 0; i < scores.length; i++) if (i != 2) assertTrue(scores[2] > scores[i]);
        assertTrue(scores[1] > scores[0]);
        // The same sharp pattern in pure black and white clips both ends and must score below the
        // 60/200 version.
        assertTrue(BestShotSelector.scoreJpeg(jpeg(0, 0, 255)) < scores[2]);
    }

    @Test public void motionPhotoIsTheStillWithXmpNamingTheClipThenTheClip() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the 12 bytes matter: they must reappear as the file's tail, and Item:Length must
        // report their count.
        byte[] clip = "....ftypmp42".getBytes();
        File video = new File(a.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), clip);
        Uri uri = new MediaStoreWriter(a).writeMotionPhoto(jpeg(0, 60, 200), video, 900_000);
        byte[] all = media.bytes(uri);
        // ISO-8859-1 maps each byte to one char, so a string search works on the binary file.
        String text = new String(all, "ISO-8859-1");
        assertTrue(text.contains("MotionPhotoPresentationTimestampUs=\"900000\""));
        assertTrue(text.contains("Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" Item:Length=\"" + clip.length + "\""));
        // Start of the clip within the file; the byte just before it must end the still's JPEG end
        // marker.
        int still = all.length - clip.length;
        assertArrayEquals(clip, Arrays.copyOfRange(all, still, all.length));
        assertEquals(0xD9, all[still - 1] & 0xFF);
    }

    private static CameraCharacteristics rawCamera() {
        CameraCharacteristics c = CameraTestHost.backCamera(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW);
        // Advertises full-size blob and RAW outputs at 4000×3000 and a 1920×1440 private stream,
        // giving RAW mode sizes to choose from.
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(CameraTestHost.HAL_BLOB, new Size(4000, 3000))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1440))
                .addOutputSize(ImageFormat.RAW_SENSOR, new Size(4000, 3000)).build());
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, 0);
        return c;
    }

    private static Image image(int format) {
        // 64×48 pixels at 2 bytes each is 6,144 bytes, matching the row stride 128 = 64 × 2 and
        // pixel stride 2 below.
        ByteBuffer pixels = ByteBuffer.allocateDirect(64 * 48 * 2);
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return 128; }
            @Override public int getPixelStride() { return 2; }
            @Override public ByteBuffer getBuffer() { return pixels; }
        };
        return new Image() {
            @Override public int getFormat() { return format; }
            @Override public int getWidth() { return 64; }
            @Override public int getHeight() { return 48; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
            @Override public void close() {}
        };
    }

    /** A checkerboard JPEG, blurred through blurWidth unless 0. */
    private static byte[] jpeg(int blurWidth, int dark, int light) {
        int[] px = new int[320 * 240];
        // i % 320 / 8 is the 8-pixel cell column and i / 2560 the cell row (2560 = 320 × 8); e.g.
        // i = 2570 lies in cell (1, 1), an even sum, so dark. Multiplying by 0x010101 copies the
        // grey into R, G and B under opaque alpha.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | ((i % 320 / 8 + i / 2560) % 2 == 0 ? dark : light) * 0x010101;
        Bitmap b = Bitmap.createBitmap(px, 320, 240, Bitmap.Config.ARGB_8888);
        // Shrinking to blurWidth × blurWidth·3/4 (80 gives 80×60) and filtering back up to 320×240
        // smears the square edges; a smaller width loses more detail.
        if (blurWidth > 0) b = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(b, blurWidth, blurWidth * 3 / 4, true), 320, 240, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void freeBytes(long bytes) {
        // Free and available counts are whole 4096-byte blocks out of a fixed 1,000,000 total, so
        // sizes round down to a block.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    private static CameraActivity launch(Intent intent) {
        return CameraTestHost.launch(intent, CameraTestHost.backCamera()).get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the work the click posted, so status, results and intents are set before the
        // caller asserts.
        CameraTestHost.idle();
    }

    private static void assertStatus(Activity a, int text) {
        assertEquals(a.getString(text), CameraTestHost.status(a));
    }
}
