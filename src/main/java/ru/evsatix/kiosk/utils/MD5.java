package ru.evsatix.kiosk.utils;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of a file's content as 32 lowercase hex digits. The File and Uri forms share one hashing
 * routine, so the same bytes give the same text. Any failure gives null.
 */
public class MD5 {

    private static final String TAG = "MD5";
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private MD5() {
    }

    public static String calculateMD5(File file) {
        if (file == null) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return hashStream(is);
        } catch (Exception e) {
            Log.e(TAG, "Cannot hash file " + file + ": " + e);
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    public static String calculateMD5(Uri uri, ContentResolver contentResolver) {
        if (uri == null || contentResolver == null) {
            return null;
        }
        InputStream is = null;
        try {
            is = contentResolver.openInputStream(uri);
            return hashStream(is);
        } catch (Exception e) {
            Log.e(TAG, "Cannot hash uri " + uri + ": " + e);
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Reads the stream to its end; the caller closes it. A null stream gives null.
     */
    private static String hashStream(InputStream is) throws Exception {
        if (is == null) {
            return null;
        }
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        byte[] md5sum = digest.digest();
        char[] hex = new char[md5sum.length * 2];
        for (int i = 0; i < md5sum.length; i++) {
            int b = md5sum[i] & 0xff;
            hex[i * 2] = HEX_DIGITS[b >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[b & 0x0f];
        }
        return new String(hex);
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }
}
