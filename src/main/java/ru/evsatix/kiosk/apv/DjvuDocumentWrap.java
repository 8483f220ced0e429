package ru.evsatix.kiosk.apv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;

import org.djvulibre.DjvuDocument;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A DjVu file opened with DjVuLibre. DjVuLibre reads files by path, so the Uri must be a file://
 * one (as collection documents are). DjVu files have no password.
 */
public class DjvuDocumentWrap extends AbstractCore {

    private DjvuDocument mDocument;

    /**
     * @throws FileNotFoundException when the Uri is not a file
     * @throws IOException           when the file is not a readable DjVu document
     */
    public DjvuDocumentWrap(Context context, Uri uri) throws IOException {
        if (uri == null || uri.getPath() == null || (uri.getScheme() != null && !"file".equals(uri.getScheme()))) {
            throw new FileNotFoundException("DjVu needs a file: " + uri);
        }
        mDocument = DjvuDocument.open(uri.getPath());
    }

    @Override
    public synchronized int countSinglePages() {
        return mDocument == null ? 0 : mDocument.getPageCount();
    }

    @Override
    public synchronized boolean isReady() {
        return mDocument != null && mDocument.getPageCount() > 0;
    }

    @Override
    public boolean needsPassword() {
        return false;
    }

    @Override
    protected PointF getSinglePageSize(int page) {
        return new PointF(mDocument.getPageWidth(page), mDocument.getPageHeight(page));
    }

    @Override
    protected void drawSinglePage(int page, Bitmap bitmap, int x, int y, int pageW, int pageH) {
        mDocument.renderPage(page, bitmap, x, y, pageW, pageH);
    }

    @Override
    public synchronized void onDestroy() {
        if (mDocument != null) {
            mDocument.close();
            mDocument = null;
        }
    }
}
