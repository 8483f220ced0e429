package ru.evsatix.kiosk.utils;

import java.util.Locale;

/**
 * File type tests that look only at the extension of the given name, ignoring case: "a.CBZ" is a
 * comic. A name with no extension, such as "abc.", "." or "abc", matches no type.
 */
public class ComicsUtils {

    private ComicsUtils() {
    }

    public static boolean isComic(String filename) {
        String ext = extension(filename);
        return ext.equals("cbz") || ext.equals("cbr") || ext.equals("zip") || ext.equals("rar");
    }

    public static boolean isPdf(String filename) {
        return extension(filename).equals("pdf");
    }

    public static boolean isDjvu(String filename) {
        String ext = extension(filename);
        return ext.equals("djvu") || ext.equals("djv");
    }

    private static String extension(String filename) {
        return FileUtils.getExtension(filename).toLowerCase(Locale.US);
    }
}
