/*
 * Implements AbstractCore's single-page hooks over a comic archive Parser that is chosen by the
 * file's extension. Page sizes come from decoding only the image bounds. Drawing decodes the full
 * image and scales it into the requested rectangle over a white fill. Page count, readiness and
 * teardown synchronize on the core, and after onDestroy releases the parser the core reports zero
 * pages and is not ready.
 */
package ru.evsatix.kiosk.apv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.evsatix.kiosk.parsers.Parser;
import ru.evsatix.kiosk.parsers.ParserFactory;
import ru.evsatix.kiosk.utils.FileUtils;

/**
 * A comic archive (such as the CBZ that FileHelper makes from a CBR) read through its Parser, so
 * the PDF reader can show it too. A page that cannot be read counts as a blank A4 page.
 */
class ComicsCore extends AbstractCore {

    private Parser mParser;

    /**
     * Only URIs with a path are accepted, and the path is read as a local file; a null from
     * ParserFactory becomes an IOException, so a constructed core always starts with a parser.
     */
    ComicsCore(Context context, Uri uri) throws IOException {
        if (uri == null || uri.getPath() == null) {
            throw new FileNotFoundException("no file: " + uri);
        }
        File file = new File(uri.getPath());
        mParser = ParserFactory.create(file, context, FileUtils.getExtension(file.getName()));
        if (mParser == null) {
            throw new IOException("not a comic archive: " + file);
        }
    }

    @Override
    public synchronized int countSinglePages() {
        // A parser released by onDestroy counts as zero pages.
        return mParser == null ? 0 : mParser.numPages();
    }

    @Override
    public synchronized boolean isReady() {
        return countSinglePages() > 0;
    }

    @Override
    public boolean needsPassword() {
        return false;
    }

    @Override
    protected PointF getSinglePageSize(int page) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only allocates no pixels; an IOException or an undecodable page leaves
        // outWidth or outHeight non-positive, and the fixed fallback size is used.
        options.inJustDecodeBounds = true;
        try (InputStream in = mParser.getPage(page)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new PointF(595, 842);
        }
        return new PointF(options.outWidth, options.outHeight);
    }

    @Override
    protected void drawSinglePage(int page, Bitmap bitmap, int x, int y, int pageW, int pageH) {
        Canvas canvas = new Canvas(bitmap);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        // The white fill comes first, so transparent images and pages that fail to decode still
        // show as blank.
        canvas.drawRect(x, y, x + pageW, y + pageH, white);
        try (InputStream in = mParser.getPage(page)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            if (image != null) {
                // A null source rectangle stretches the whole image to pageW x pageH regardless of
                // its aspect ratio; the decoded image is recycled right away, since only the
                // canvas keeps its pixels.
                canvas.drawBitmap(image, null, new Rect(x, y, x + pageW, y + pageH), null);
                image.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onDestroy() {
        // The null check makes repeated onDestroy calls harmless.
        if (mParser != null) {
            mParser.destroy();
            mParser = null;
        }
    }
}
