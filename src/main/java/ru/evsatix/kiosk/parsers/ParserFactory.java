package ru.evsatix.kiosk.parsers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Opens a comic archive as a {@link Parser}. The file's first bytes decide the reader, not its
 * extension: a ".cbr" that is really a ZIP (see FileHelper.cbrToCbz) opens as a ZIP.
 */
public class ParserFactory {

    private static final String TAG = "ParserFactory";

    private static final byte[] ZIP_MAGIC = {'P', 'K', 3, 4};
    private static final byte[] RAR_MAGIC = {'R', 'a', 'r', '!'};

    private static final String[] PAGE_EXTENSIONS = {
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"
    };

    private ParserFactory() {
    }

    /**
     * @see #create(File, Context, String)
     */
    public static Parser create(String path, Context context, String extension) throws IOException {
        return create(new File(path), context, extension);
    }

    /**
     * Opens the file as a ZIP (CBZ) when it starts with "PK\3\4" and as a RAR (CBR) when it starts
     * with "Rar!", whatever its extension says.
     *
     * @param context   not needed: RAR pages are extracted into memory, not into a cache dir
     * @param extension the file's extension as the caller knows it; only reported when the
     *                  content is neither ZIP nor RAR
     * @return the parser, or null when the file is neither a ZIP nor a RAR archive
     * @throws IOException when the file cannot be read (FileNotFoundException when it is missing)
     *                     or the archive is damaged or of a kind junrar cannot read
     */
    public static Parser create(File file, Context context, String extension) throws IOException {
        byte[] head = readHead(file, 4);
        if (startsWith(head, ZIP_MAGIC)) {
            return new ZipParser(file);
        }
        if (startsWith(head, RAR_MAGIC)) {
            return new RarParser(file);
        }
        Log.w(TAG, "Not a ZIP or RAR archive (extension \"" + extension + "\"): " + file.getPath());
        return null;
    }

    /**
     * True for names of image entries that make pages. Directories, and the "._" resource-fork
     * copies that macOS puts beside each file (often under "__MACOSX/"), are not pages.
     */
    static boolean isPageName(String entryName) {
        if (entryName == null) {
            return false;
        }
        String name = entryName.replace('\\', '/');
        if (name.endsWith("/") || name.startsWith("__MACOSX/") || name.contains("/__MACOSX/")) {
            return false;
        }
        String baseName = name.substring(name.lastIndexOf('/') + 1);
        if (baseName.startsWith("._")) {
            return false;
        }
        String lower = baseName.toLowerCase(Locale.US);
        for (String ext : PAGE_EXTENSIONS) {
            if (lower.endsWith(ext) && lower.length() > ext.length()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Up to {@code count} first bytes of the file; fewer when the file is shorter.
     */
    private static byte[] readHead(File file, int count) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[count];
            int total = 0;
            while (total < count) {
                int read = in.read(buffer, total, count - total);
                if (read < 0) {
                    break;
                }
                total += read;
            }
            if (total == count) {
                return buffer;
            }
            byte[] shorter = new byte[total];
            System.arraycopy(buffer, 0, shorter, 0, total);
            return shorter;
        } finally {
            in.close();
        }
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
