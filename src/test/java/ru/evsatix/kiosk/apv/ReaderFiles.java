package ru.evsatix.kiosk.apv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import ru.evsatix.kiosk.utils.Consts;
import ru.evsatix.kiosk.utils.DBHelper;

/** Test helper: small PDF and DjVu files with pages of given sizes, and a fresh database. */
public final class ReaderFiles {
    private ReaderFiles() {
    }

    /** Drops DBHelper's process-wide instance, makes the collection folder and empties the CBR cache. */
    public static void reset() throws Exception {
        Field f = DBHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        new File(Consts.COLLECTION_PATH).mkdirs();
        File[] cached = new File(Consts.CBR_CACHE_PATH).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
    }

    /** A PDF whose page i has the MediaBox 0 0 sizes[i][0] sizes[i][1]. */
    public static File pdf(File file, int[]... sizes) throws IOException {
        StringBuilder s = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < sizes.length; i++) {
            kids.append(3 + i).append(" 0 R ");
            s.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(sizes[i][0]).append(' ').append(sizes[i][1]).append("] >> endobj\n");
        }
        s.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(sizes.length)
                .append(" >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n");
        return write(file, s.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A bundled DjVu (FORM:DJVM with a DIRM chunk) whose page i is sizes[i][0] x sizes[i][1]. */
    public static File djvu(File file, int[]... sizes) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("DJVM".getBytes(StandardCharsets.ISO_8859_1));
        chunk(body, "DIRM", new byte[]{(byte) 0x81, 0, (byte) sizes.length});
        for (int[] size : sizes) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            page.write("DJVU".getBytes(StandardCharsets.ISO_8859_1));
            chunk(page, "INFO", new byte[]{(byte) (size[0] >> 8), (byte) size[0], (byte) (size[1] >> 8), (byte) size[1],
                    24, 0, 44, 1, 22, 0});
            chunk(body, "FORM", page.toByteArray());
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write("AT&T".getBytes(StandardCharsets.ISO_8859_1));
        chunk(all, "FORM", body.toByteArray());
        return write(file, all.toByteArray());
    }

    /** A RAR 4 archive of stored (uncompressed) entries. */
    public static File rar(File file, String[] names, byte[][] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'R', 'a', 'r', '!', 0x1a, 0x07, 0x00});
        rarBlock(out, 0x73, 0, new byte[6]);
        for (int i = 0; i < names.length; i++) {
            byte[] name = names[i].getBytes(StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(data[i]);
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            le(head, data[i].length, 4);
            le(head, data[i].length, 4);
            head.write(2);
            le(head, crc.getValue(), 4);
            le(head, 0x21, 4);
            head.write(20);
            head.write(0x30);
            le(head, name.length, 2);
            le(head, 0x20, 4);
            head.write(name);
            rarBlock(out, 0x74, 0x8000, head.toByteArray());
            out.write(data[i]);
        }
        rarBlock(out, 0x7b, 0x4000, new byte[0]);
        return write(file, out.toByteArray());
    }

    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(type);
        le(head, flags, 2);
        le(head, 7 + rest.length, 2);
        head.write(rest);
        CRC32 crc = new CRC32();
        crc.update(head.toByteArray());
        le(out, crc.getValue(), 2);
        out.write(head.toByteArray());
    }

    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)));
        }
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(data);
        if (data.length % 2 == 1) {
            out.write(0);
        }
    }

    private static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
