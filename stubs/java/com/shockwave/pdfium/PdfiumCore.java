package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for PdfiumCore of the PDFium Android binding (com.shockwave.pdfium), a native renderer
 * that does not run on this host. Only the members the app calls are here. It reads the page
 * count and each page's size from the file itself (the "N 0 obj ... /Type /Page ... /MediaBox
 * [..]" objects, in file order; a page without a MediaBox takes the first one in the file), and
 * draws a plain white page with a grey frame. A file with an /Encrypt entry needs a password.
 */
public class PdfiumCore {
    private static final Pattern OBJ = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final String NUM = "\\s*(-?[\\d.]+)";
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[" + NUM + NUM + NUM + NUM + "\\s*\\]");

    public PdfiumCore(Context ctx) {
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        if (text.contains("/Encrypt") && (password == null || password.isEmpty())) {
            throw new PdfPasswordException();
        }
        Matcher first = BOX.matcher(text);
        int[] inherited = first.find() ? size(first) : new int[]{612, 792};
        List<int[]> sizes = new ArrayList<>();
        Matcher obj = OBJ.matcher(text);
        while (obj.find()) {
            String body = obj.group(1);
            if (PAGE.matcher(body).find()) {
                Matcher box = BOX.matcher(body);
                sizes.add(box.find() ? size(box) : inherited);
            }
        }
        PdfDocument doc = new PdfDocument();
        doc.pageSizes = sizes.toArray(new int[0][]);
        return doc;
    }

    private static int[] size(Matcher box) {
        float x0 = Float.parseFloat(box.group(1)), y0 = Float.parseFloat(box.group(2));
        float x1 = Float.parseFloat(box.group(3)), y1 = Float.parseFloat(box.group(4));
        return new int[]{Math.round(Math.abs(x1 - x0)), Math.round(Math.abs(y1 - y0))};
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizes.length;
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return doc.pageSizes[index][0];
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return doc.pageSizes[index][1];
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paint);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(startX, startY, startX + drawSizeX - 1, startY + drawSizeY - 1, paint);
    }

    public void closeDocument(PdfDocument doc) {
        doc.pageSizes = new int[0][];
    }
}
