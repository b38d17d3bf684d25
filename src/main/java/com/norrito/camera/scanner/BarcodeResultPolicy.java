package com.norrito.camera.scanner;

import java.net.URI;
import java.net.URISyntaxException;

/** What of a scanned text may be shown and what may be opened. */
public final class BarcodeResultPolicy {
    static final int MAX_DISPLAY_CHARS = 1000;

    private BarcodeResultPolicy() {}

    /**
     * The text without control characters (line breaks kept) and bidi controls, which could
     * reorder or hide what is shown, cut to MAX_DISPLAY_CHARS with an ellipsis.
     */
    public static String safeDisplay(String text) {
        if (text == null) return "";
        // Room for MAX_DISPLAY_CHARS characters plus the one-character ellipsis, so the builder
        // never grows.
        StringBuilder sb = new StringBuilder(Math.min(text.length(), MAX_DISPLAY_CHARS + 1));
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // Step by code point so a surrogate pair is tested and kept as one character.
            i += Character.charCount(cp);
            // Tabs and carriage returns are dropped as well. Only '\n' survives among the control
            // characters.
            if ((Character.isISOControl(cp) && cp != '\n') || isBidiControl(cp)) continue;
            // The limit counts UTF-16 chars, and a pair that would cross it is left out whole. For
            // example, 999 chars followed by an emoji give those 999 chars plus the ellipsis, 1000
            // in all.
            if (sb.length() + Character.charCount(cp) > MAX_DISPLAY_CHARS) return sb.append('\u2026').toString();
            sb.appendCodePoint(cp);
        }
        return sb.toString();
    }

    /** Only http or https with a host, and nothing hidden: no whitespace, control or format characters. */
    public static boolean isExplicitlyOpenableWebUrl(String text) {
        if (text == null || text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // isSpaceChar also catches no-break spaces that isWhitespace lets through. Surrogate
            // halves pass this per-char test.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c) || Character.isISOControl(c)
                    || Character.getType(c) == Character.FORMAT) return false;
        }
        try {
            URI uri = new URI(text);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && host != null && !host.isEmpty();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean isBidiControl(int cp) {
        return cp == 0x061C || cp == 0x200E || cp == 0x200F
                || (cp >= 0x202A && cp <= 0x202E) || (cp >= 0x2066 && cp <= 0x2069);
    }
}
