package com.norrito.camera.scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {
    @Test public void safeDisplayStripsHiddenCharactersAndCapsLength() {
        assertEquals("abc\nde", BarcodeResultPolicy.safeDisplay("a\u202Eb\u0007c\r\nd\u2066e\u200F\u0085"));
        assertEquals("", BarcodeResultPolicy.safeDisplay(null));
        String full = "x".repeat(1000);
        assertEquals(full, BarcodeResultPolicy.safeDisplay(full));
        assertEquals(full + "\u2026", BarcodeResultPolicy.safeDisplay(full + "yz"));
        // A surrogate pair at the cap is not split.
        assertEquals("x".repeat(999) + "\u2026", BarcodeResultPolicy.safeDisplay("x".repeat(999) + "\uD83D\uDE00"));
    }

    @Test public void onlyPlainHttpUrlsWithAHostAreOpenable() {
        for (String ok : new String[] {"https://example.com/a?b=1", "HTTP://example.com", "https://user@host:8080/p"}) {
            assertTrue(ok, BarcodeResultPolicy.isExplicitlyOpenableWebUrl(ok));
        }
        for (String no : new String[] {null, "", "example.com", "ftp://example.com", "javascript:alert(1)",
                "intent://scan#Intent;end", "file:///sdcard/x", "https:///path", "http:example.com",
                "https://exa mple.com", "https://example.com/\n", "https://example.com/\u202Egpj.exe",
                "https://example.com/\u00A0", "https://example.com/%"}) {
            assertFalse(String.valueOf(no), BarcodeResultPolicy.isExplicitlyOpenableWebUrl(no));
        }
    }

    @Test public void allFormatsAlsoReadsA1dCodeWhoseBarsRunAlongTheRows() throws Exception {
        OfflineBarcodeScanner scanner = new OfflineBarcodeScanner();
        // A phone held upright: the sensor's landscape frame holds the level code turned.
        byte[] upright = ScanModeTest.frame(BarcodeFormat.CODE_128, "NRT-4711", 240, 320);
        byte[] frame = new byte[upright.length];
        for (int r = 0; r < 320; r++) for (int c = 0; c < 240; c++) frame[c * 320 + 319 - r] = upright[r * 240 + c];
        OfflineBarcodeScanner.ScanResult found = scanner.decode(frame, 320, 240, true);
        assertEquals("CODE_128 NRT-4711", found.format + " " + found.text);
        assertNull(scanner.decode(frame, 320, 240, false));
    }

    @Test public void pipelineDropsFramesWhileBusyAndPostsToTheMainThread() throws Exception {
        BarcodeAnalysisPipeline p = new BarcodeAnalysisPipeline(new Handler(Looper.getMainLooper()));
        Looper worker = ReflectionHelpers.<HandlerThread>getField(p, "thread").getLooper();
        List<String> seen = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        byte[] first = ScanModeTest.frame(BarcodeFormat.QR_CODE, "first", 320, 240);
        byte[] second = ScanModeTest.frame(BarcodeFormat.QR_CODE, "second", 320, 240);
        shadowOf(worker).pause();
        p.submit(first, 320, 240, r -> {seen.add(r.text); threads.add(Thread.currentThread());});
        p.submit(second, 320, 240, r -> seen.add(r.text));
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first"), seen);
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));

        // Once the decode is done the next frame is taken; a frame without a code posts nothing.
        p.submit(new byte[320 * 240], 320, 240, r -> seen.add("blank"));
        shadowOf(worker).idle();
        p.submit(second, 320, 240, r -> seen.add(r.text));
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first", "second"), seen);

        p.close();
        p.submit(first, 320, 240, r -> seen.add("closed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, seen.size());
    }
}
