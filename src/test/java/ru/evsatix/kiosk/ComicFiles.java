package ru.evsatix.kiosk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: writes comic archives whose entries are the given names and bytes. */
public final class ComicFiles {
    private ComicFiles() {
    }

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

    /** A RAR 4 archive with stored (uncompressed) entries. */
    public static File cbr(File file, String[] names, byte[][] pages) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
            out.write(block(0x73, 0, new byte[6]));
            for (int i = 0; i < names.length; i++) {
                byte[] name = names[i].getBytes(StandardCharsets.US_ASCII);
                CRC32 crc = new CRC32();
                crc.update(pages[i]);
                ByteArrayOutputStream rest = new ByteArrayOutputStream();
                le(rest, pages[i].length, 4);
                le(rest, pages[i].length, 4);
                rest.write(2);
                le(rest, crc.getValue(), 4);
                le(rest, 0x21, 4);
                rest.write(20);
                rest.write(0x30);
                le(rest, name.length, 2);
                le(rest, 0x20, 4);
                rest.write(name);
                out.write(block(0x74, 0x8000, rest.toByteArray()));
                out.write(pages[i]);
            }
            out.write(block(0x7b, 0x4000, new byte[0]));
        }
        return file;
    }

    private static byte[] block(int type, int flags, byte[] rest) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(type);
        le(head, flags, 2);
        le(head, 7 + rest.length, 2);
        head.write(rest);
        byte[] body = head.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(body);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        le(all, crc.getValue() & 0xffff, 2);
        all.write(body);
        return all.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }
}
