package ru.evsatix.kiosk.apv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfPasswordException;
import com.shockwave.pdfium.PdfiumCore;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A PDF opened with PDFium, from its bytes (a content Uri has no file path). A PDF that needs a password other than the one given is not ready and
 * needsPassword() says so.
 */
public class PDFiumCore extends AbstractCore {

    private final PdfiumCore mPdfium;
    private PdfDocument mDocument;
    private boolean mNeedsPassword;

    /**
     * @throws java.io.FileNotFoundException when the Uri cannot be opened
     * @throws IOException                    when the file is not a readable PDF
     */
    public PDFiumCore(Context context, Uri uri, String password) throws IOException {
        mPdfium = new PdfiumCore(context);
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            mDocument = mPdfium.newDocument(bytes.toByteArray(), password);
        } catch (PdfPasswordException e) {
            mNeedsPassword = true;
        }
    }

    @Override
    public synchronized int countSinglePages() {
        return mDocument == null ? 0 : mPdfium.getPageCount(mDocument);
    }

    @Override
    public synchronized boolean isReady() {
        return mDocument != null;
    }

    @Override
    public boolean needsPassword() {
        return mNeedsPassword;
    }

    @Override
    protected PointF getSinglePageSize(int page) {
        mPdfium.openPage(mDocument, page);
        return new PointF(mPdfium.getPageWidthPoint(mDocument, page), mPdfium.getPageHeightPoint(mDocument, page));
    }

    @Override
    protected void drawSinglePage(int page, Bitmap bitmap, int x, int y, int pageW, int pageH) {
        mPdfium.openPage(mDocument, page);
        mPdfium.renderPageBitmap(mDocument, bitmap, page, x, y, pageW, pageH);
    }

    /**
     * Closes the document; calling it again does nothing.
     */
    @Override
    public synchronized void onDestroy() {
        if (mDocument != null) {
            mPdfium.closeDocument(mDocument);
            mDocument = null;
        }
    }
}
