package org.djvulibre;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DjVuLibre native renderer (its ddjvuapi: document create / page count / page
 * info / page render / release, reached on a phone through JNI), which does not run on this host.
 * Only the members the app calls are here. It reads the IFF chunks of the file itself: "AT&T",
 * then FORM:DJVU (one page) or FORM:DJVM (a bundled document whose FORM:DJVU components are the
 * pages, in file order); each page's width and height come from its INFO chunk. It draws a plain
 * white page with a grey frame.
 */
public class DjvuDocument {
    private final List<int[]> pageSizes = new ArrayList<>();

    private DjvuDocument() {
    }

    public static DjvuDocument open(String filename) throws IOException {
        DjvuDocument doc = new DjvuDocument();
        try (DataInputStream in = new DataInputStream(new FileInputStream(filename))) {
            byte[] all = new byte[in.available()];
            in.readFully(all);
            if (all.length < 16 || !"AT&TFORM".equals(new String(all, 0, 8, "ISO-8859-1"))) {
                throw new IOException("not a DjVu file");
            }
            String type = new String(all, 12, 4, "ISO-8859-1");
            int end = Math.min(all.length, 12 + readInt(all, 8));
            if ("DJVU".equals(type)) {
                doc.readPage(all, 16, end);
            } else if ("DJVM".equals(type)) {
                for (int pos = 16; pos + 8 <= end; pos += 8 + ((readInt(all, pos + 4) + 1) & ~1)) {
                    int size = readInt(all, pos + 4);
                    if ("FORM".equals(new String(all, pos, 4, "ISO-8859-1"))
                            && "DJVU".equals(new String(all, pos + 8, 4, "ISO-8859-1"))) {
                        doc.readPage(all, pos + 12, Math.min(end, pos + 8 + size));
                    }
                }
            } else {
                throw new IOException("unsupported DjVu form " + type);
            }
        }
        return doc;
    }

    private void readPage(byte[] all, int pos, int end) throws IOException {
        for (; pos + 8 <= end; pos += 8 + ((readInt(all, pos + 4) + 1) & ~1)) {
            if ("INFO".equals(new String(all, pos, 4, "ISO-8859-1"))) {
                int w = ((all[pos + 8] & 0xff) << 8) | (all[pos + 9] & 0xff);
                int h = ((all[pos + 10] & 0xff) << 8) | (all[pos + 11] & 0xff);
                pageSizes.add(new int[]{w, h});
                return;
            }
        }
        throw new IOException("DjVu page without INFO chunk");
    }

    private static int readInt(byte[] b, int pos) {
        return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
    }

    public int getPageCount() {
        return pageSizes.size();
    }

    public int getPageWidth(int page) {
        return pageSizes.get(page)[0];
    }

    public int getPageHeight(int page) {
        return pageSizes.get(page)[1];
    }

    public void renderPage(int page, Bitmap bitmap, int x, int y, int w, int h) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(x, y, x + w, y + h, paint);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + w - 1, y + h - 1, paint);
    }

    public void close() {
        pageSizes.clear();
    }
}
