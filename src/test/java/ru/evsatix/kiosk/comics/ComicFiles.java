package ru.evsatix.kiosk.comics;

import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.evsatix.kiosk.utils.DBHelper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test comics: page i is a plain PNG of width 40 + 10 * i and height 60, so the page shown can be
 * told by its width. Needs the native graphics mode.
 */
final class ComicFiles {

    private ComicFiles() {
    }

    static int pageWidth(int page) {
        return 40 + 10 * page;
    }

    static byte[] png(int page) {
        Bitmap bitmap = Bitmap.createBitmap(pageWidth(page), 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | (0x404040 * (page + 1)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static File cbz(File file, int pages) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = pages - 1; i >= 0; i--) {
                zip.putNextEntry(new ZipEntry(String.format("p%02d.png", i)));
                zip.write(png(i));
                zip.closeEntry();
            }
        }
        return file;
    }

    /**
     * A RAR 4 archive whose pages are stored (method 0x30, no compression).
     */
    static File cbr(File file, int pages) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
            out.write(block(0x73, 0, new byte[6]));
            for (int i = 0; i < pages; i++) {
                byte[] data = png(i);
                byte[] name = String.format("p%02d.png", i).getBytes(StandardCharsets.US_ASCII);
                CRC32 crc = new CRC32();
                crc.update(data);
                byte[] fields = new byte[25 + name.length];
                le(fields, 0, data.length, 4);
                le(fields, 4, data.length, 4);
                fields[8] = 2;
                le(fields, 9, crc.getValue(), 4);
                le(fields, 13, 0x21, 4);
                fields[17] = 20;
                fields[18] = 0x30;
                le(fields, 19, name.length, 2);
                le(fields, 21, 0x20, 4);
                System.arraycopy(name, 0, fields, 25, name.length);
                out.write(block(0x74, 0x8000, fields));
                out.write(data);
            }
            out.write(block(0x7B, 0x4000, new byte[0]));
        }
        return file;
    }

    /** A header block: CRC16 (low half of the CRC32 of the rest), type, flags, size, fields. */
    private static byte[] block(int type, int flags, byte[] fields) {
        byte[] b = new byte[7 + fields.length];
        b[2] = (byte) type;
        le(b, 3, flags, 2);
        le(b, 5, b.length, 2);
        System.arraycopy(fields, 0, b, 7, fields.length);
        CRC32 crc = new CRC32();
        crc.update(b, 2, b.length - 2);
        le(b, 0, crc.getValue(), 2);
        return b;
    }

    private static void le(byte[] b, int at, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The DBHelper singleton outlives a test's database, so each test starts a new one. */
    static DBHelper freshDb() throws Exception {
        Field instance = DBHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
