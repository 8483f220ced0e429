package ru.evsatix.kiosk.utils;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * The text after the last dot of the file name, without the dot and with its case kept, e.g.
     * "dir/Issue 12.PDF" gives "PDF". A name without a dot, or a null name, gives "". Dots in
     * directory names are ignored.
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return "";
        }
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
