/*
 * Static string helpers: an MD5 hex digest, and byte counts shown as megabytes for upload or
 * download progress text.
 */
package com.talriria.enterprise.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class UtilsJavaClass {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff turns the signed byte into 0..255, so -1 prints "ff". %02x pads, so
                // 10 prints "0a", giving 32 characters for 16 bytes.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this rethrow is only a formality.
            throw new RuntimeException(e);
        }
    }

    /**
     * For example "1.20 MB / 3.40 MB".
     */
    public static String getProgressDisplayLine(long currentBytes, long totalBytes) {
        return getBytesToMBString(currentBytes) + " / " + getBytesToMBString(totalBytes);
    }

    /**
     * For example "3.40 MB".
     */
    public static String getBytesToMBString(long bytes) {
        // Divides by 1024², so 3,565,158 bytes gives "3.40 MB". Locale.US keeps the decimal point
        // a dot.
        return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
    }
}
