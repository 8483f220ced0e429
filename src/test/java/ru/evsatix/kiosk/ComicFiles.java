/*
 * Writes a zip whose i-th entry is names[i] holding pages[i], in array order, and returns the same
 * File.
 */
package ru.evsatix.kiosk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: writes comic archives whose entries are the given names and bytes. */
public final class ComicFiles {
    private ComicFiles() {
    }

    /**
     * pages needs at least names.length items, and a repeated name makes ZipOutputStream throw a
     * ZipException.
     */
    public static File cbz(File file, String[] names, byte[][] pages) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(pages[i]);
                zip.closeEntry();
            }
        }
        return file;
    }
}
