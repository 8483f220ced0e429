package ru.evsatix.kiosk.apv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import ru.evsatix.kiosk.utils.Consts;
import ru.evsatix.kiosk.utils.DBHelper;

/** Test helper: small PDF and DjVu files with pages of given sizes, and a fresh database. */
public final class ReaderFiles {
    private ReaderFiles() {
    }

    /** Drops DBHelper's process-wide instance and makes the collection folder. */
    public static void reset() throws Exception {
        Field f = DBHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        new File(Consts.COLLECTION_PATH).mkdirs();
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
