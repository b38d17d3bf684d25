package com.norrito.camera.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.media.ExifInterface;
import android.media.Image;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.TextView;

import com.norrito.camera.CameraActivity;
import com.norrito.camera.CameraTestHost;
import com.norrito.camera.R;
import com.norrito.camera.processing.BestShotSelector;
import com.norrito.camera.system.StorageGuard;
import com.norrito.camera.system.ThermalGuard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Saving jobs driven from CameraActivity, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavingTest {
    /** The host's MediaStore: each item one file. */
    public static class Media extends ContentProvider {
        final Map<Uri, ContentValues> items = new HashMap<>();
        int inserted;
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            Uri item = Uri.withAppendedPath(uri, String.valueOf(++inserted));
            items.put(item, new ContentValues(v));
            return item;
        }
        File file(Uri item) { return new File(getContext().getCacheDir(), "media" + item.getLastPathSegment()); }
        @Override public ParcelFileDescriptor openFile(Uri item, String mode) throws FileNotFoundException {
            if (!items.containsKey(item)) throw new FileNotFoundException(item.toString());
            return ParcelFileDescriptor.open(file(item), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri item, ContentValues v, String w, String[] a) { items.get(item).putAll(v); return 1; }
        @Override public int delete(Uri item, String w, String[] a) { file(item).delete(); return items.remove(item) == null ? 0 : 1; }
        @Override public Cursor query(Uri u, String[] p, String w, String[] a, String o) { return null; }
        @Override public String getType(Uri item) { return null; }
    }

    private Media media;

    @Before public void installMediaStore() {
        media = Robolectric.setupContentProvider(Media.class, "media");
    }

    @Test public void privacyButtonTogglesTheSettingAndSavedJpegsLoseLocationAndDevice() throws Exception {
        CameraActivity a = CameraTestHost.launch().get();
        TextView privacy = a.findViewById(R.id.metadata_privacy);
        File f = new File(a.getCacheDir(), "tagged.jpg");
        Files.write(f.toPath(), jpeg(0, 60, 200));
        ExifInterface tags = new ExifInterface(f);
        tags.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "52/1,30/1,0/1");
        tags.setAttribute(ExifInterface.TAG_MAKE, "Norrito");
        tags.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        tags.saveAttributes();
        byte[] tagged = Files.readAllBytes(f.toPath());

        privacy.performClick();
        assertTrue(MetadataPrivacy.isEnabled(a));
        assertEquals(a.getString(R.string.metadata_privacy_on), privacy.getText().toString());
        ExifInterface saved = new ExifInterface(media.file(new MediaStoreWriter(a).writeImage(tagged, "image/jpeg", "jpg", true)));
        assertNull(saved.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertNull(saved.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("6", saved.getAttribute(ExifInterface.TAG_ORIENTATION));
        // Not plain JPEG (Ultra HDR): the bytes are stored as they came.
        Uri ultra = new MediaStoreWriter(a).writeImage(tagged, "image/jpeg", "jpg", false);
        assertArrayEquals(tagged, Files.readAllBytes(media.file(ultra).toPath()));

        privacy.performClick();
        assertFalse(MetadataPrivacy.isEnabled(a));
        assertEquals(a.getString(R.string.metadata_privacy_off), privacy.getText().toString());
        saved = new ExifInterface(media.file(new MediaStoreWriter(a).writeImage(tagged, "image/jpeg", "jpg", true)));
        assertNotNull(saved.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("Norrito", saved.getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test public void galleryOpensTheLastSavedItemOrSaysThereIsNone() {
        CameraActivity a = CameraTestHost.launch().get();
        click(a, R.id.gallery);
        assertEquals(a.getString(R.string.no_recent_media), status(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        click(a, R.id.shutter);
        click(a, R.id.gallery);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(media.items.keySet().iterator().next(), view.getData());
        assertEquals("image/jpeg", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void hotPhoneRefusesHeavyModesAndLowStorageRefusesVideoAndRaw() {
        CameraActivity a = CameraTestHost.launch(new Intent(Intent.ACTION_MAIN), rawCamera()).get();
        PowerManager power = a.getSystemService(PowerManager.class);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals("Camera limited • thermal severe", status(a));
        click(a, R.id.mode_raw);
        click(a, R.id.shutter);
        assertEquals(a.getString(R.string.thermal_blocked), status(a));
        click(a, R.id.mode_photo);
        click(a, R.id.shutter);
        assertEquals(a.getString(R.string.saved), status(a));

        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        freeBytes(100L << 20);
        click(a, R.id.mode_raw);
        click(a, R.id.shutter);
        assertEquals(a.getString(R.string.storage_low), status(a));
        click(a, R.id.mode_video);
        click(a, R.id.shutter);
        assertEquals(a.getString(R.string.storage_low), status(a));
    }

    @Test public void imageCaptureWritesTheCallersUri() {
        Uri out = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        CameraActivity a = CameraTestHost.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, out), CameraTestHost.backCamera()).get();
        click(a, R.id.shutter);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertNotNull(BitmapFactory.decodeFile(media.file(out).getPath()));
        assertEquals(1, media.inserted);
    }

    @Test public void secureImageCaptureHidesTheGalleryAndReturnsOnlyAThumbnail() {
        CameraActivity a = CameraTestHost.launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE_SECURE), CameraTestHost.backCamera()).get();
        assertEquals(android.view.View.INVISIBLE, a.findViewById(R.id.gallery).getVisibility());
        click(a, R.id.shutter);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bitmap thumbnail = shadowOf(a).getResultIntent().getParcelableExtra("data", Bitmap.class);
        assertEquals(320, Math.max(thumbnail.getWidth(), thumbnail.getHeight()));
        assertEquals(1, media.inserted);
        assertTrue(media.items.isEmpty());
    }

    @Test public void rawFrameAndResultBecomeADngAndAFailedWriteLeavesNoItem() throws Exception {
        CameraCharacteristics c = rawCamera();
        CameraActivity a = CameraTestHost.launch(new Intent(Intent.ACTION_MAIN), c).get();
        Uri dng = new DngWriter(a).write(c, TotalCaptureResultBuilder.newBuilder().build(), image(ImageFormat.RAW_SENSOR));
        ContentValues item = media.items.get(dng);
        assertEquals("image/x-adobe-dng", item.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(item.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".dng"));
        assertEquals(0, (int) item.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        try {
            new DngWriter(a).write(c, TotalCaptureResultBuilder.newBuilder().build(), image(ImageFormat.JPEG));
            throw new AssertionError("a JPEG frame is no DNG");
        } catch (IllegalArgumentException expected) {
            assertEquals(1, media.items.size());
        }
    }

    @Test public void guardsDrawTheLineAtSevereAndAtEachMinimumFreeSpace() {
        assertFalse(ThermalGuard.blocksHeavyCapture(PowerManager.THERMAL_STATUS_MODERATE));
        assertTrue(ThermalGuard.blocksHeavyCapture(PowerManager.THERMAL_STATUS_SEVERE));
        assertTrue(ThermalGuard.blocksHeavyCapture(PowerManager.THERMAL_STATUS_SHUTDOWN));
        Context c = RuntimeEnvironment.getApplication();
        freeBytes(50L << 20);
        assertTrue(StorageGuard.enoughForPhoto(c));
        assertFalse(StorageGuard.enoughForVideo(c));
        freeBytes((50L << 20) - 4096);
        assertFalse(StorageGuard.enoughForPhoto(c));
        freeBytes(500L << 20);
        assertTrue(StorageGuard.enoughForVideo(c));
    }

    @Test public void bestShotPrefersTheSharpestFrameAndPenalisesClipping() {
        byte[][] burst = {jpeg(80, 60, 200), jpeg(160, 60, 200), jpeg(0, 60, 200), jpeg(120, 60, 200), jpeg(100, 60, 200)};
        double[] scores = Arrays.stream(burst).mapToDouble(BestShotSelector::scoreJpeg).toArray();
        for (int i = 0; i < scores.length; i++) if (i != 2) assertTrue(scores[2] > scores[i]);
        assertTrue(scores[1] > scores[0]);
        assertTrue(BestShotSelector.scoreJpeg(jpeg(0, 0, 255)) < scores[2]);
    }

    @Test public void motionPhotoIsTheStillWithXmpNamingTheClipThenTheClip() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] clip = "....ftypmp42 clip".getBytes(StandardCharsets.US_ASCII);
        File video = new File(a.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), clip);
        Uri uri = new MediaStoreWriter(a).writeMotionPhoto(jpeg(0, 60, 200), video, 900_000);
        byte[] all = Files.readAllBytes(media.file(uri).toPath());
        String text = new String(all, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("GCamera:MotionPhoto=\"1\""));
        assertTrue(text.contains("MotionPhotoPresentationTimestampUs=\"900000\""));
        assertTrue(text.contains("Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" Item:Length=\"" + clip.length + "\""));
        int still = all.length - clip.length;
        assertArrayEquals(clip, Arrays.copyOfRange(all, still, all.length));
        assertEquals(0xD9, all[still - 1] & 0xFF);
        assertNotNull(BitmapFactory.decodeByteArray(all, 0, still));
    }

    /** The host's back camera with the RAW capability and a RAW_SENSOR stream. */
    private static CameraCharacteristics rawCamera() {
        CameraCharacteristics c = CameraTestHost.backCamera(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.JPEG, new Size(4000, 3000))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1440))
                .addOutputSize(ImageFormat.RAW_SENSOR, new Size(4000, 3000))
                .build());
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        return c;
    }

    private static Image image(int format) {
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

    /** A checkerboard JPEG; blurred through a downscale to blurWidth when that is not 0. */
    private static byte[] jpeg(int blurWidth, int dark, int light) {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.rgb(dark, dark, dark));
        Paint p = new Paint();
        p.setColor(Color.rgb(light, light, light));
        for (int x = 0; x < 320; x += 8) for (int y = x / 8 % 2 * 8; y < 240; y += 16) canvas.drawRect(x, y, x + 8, y + 8, p);
        if (blurWidth > 0) b = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(b, blurWidth, blurWidth * 3 / 4, true), 320, 240, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void freeBytes(long bytes) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        CameraTestHost.idle();
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }
}
