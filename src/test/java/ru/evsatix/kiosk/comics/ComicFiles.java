package ru.evsatix.kiosk.comics;

import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.evsatix.kiosk.TestDb;
import ru.evsatix.kiosk.apv.ReaderFiles;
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
        String[] names = new String[pages];
        byte[][] data = new byte[pages][];
        for (int i = 0; i < pages; i++) {
            names[i] = String.format("p%02d.png", i);
            data[i] = png(i);
        }
        return ReaderFiles.rar(file, names, data);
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
        TestDb.reset();
        return DBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
