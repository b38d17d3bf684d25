package com.norrito.camera.scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/** Decodes barcodes from a luminance (Y plane) frame on the device, with ZXing. Not thread-safe. */
public final class OfflineBarcodeScanner {
    public static final class ScanResult {
        public final String text;
        public final String format;
        ScanResult(String text, String format) {this.text = text; this.format = format;}
    }

    /**
     * Each reader keeps its own hints, so switching modes never calls setHints per frame.
     */
    private final MultiFormatReader qrReader = new MultiFormatReader();
    private final MultiFormatReader allReader = new MultiFormatReader();

    public OfflineBarcodeScanner() {
        Map<DecodeHintType, Object> qr = new EnumMap<>(DecodeHintType.class);
        qr.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        qrReader.setHints(qr);
        // No format hint: MultiFormatReader tries every format it knows.
        allReader.setHints(null);
    }

    /**
     * Decodes a packed width x height luminance frame; null when no code is found. ZXing reads 1D
     * codes only across rows, so with all formats a frame that yields nothing is tried once more
     * turned a quarter turn (bars that run along the rows then run across them).
     */
    public ScanResult decode(byte[] y, int width, int height, boolean allFormats) {
        // The QR-only mode returns here after a single attempt and is never retried turned.
        ScanResult found = decode(allFormats ? allReader : qrReader, y, width, height);
        if (found != null || !allFormats) return found;
        // The turned frame is height pixels wide and width pixels tall.
        byte[] turned = new byte[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++) turned[col * height + height - 1 - row] = y[row * width + col];
        // Width and height are swapped for the turned frame.
        return decode(allReader, turned, height, width);
    }

    private static ScanResult decode(MultiFormatReader reader, byte[] y, int width, int height) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false)));
        try {
            // decodeWithState reuses the hints already set on the reader instead of replacing
            // them.
            Result r = reader.decodeWithState(bitmap);
            return new ScanResult(r.getText(), r.getBarcodeFormat().name());
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reset runs after a hit or a miss alike, so no state carries over to the next
            // frame.
            reader.reset();
        }
    }
}
