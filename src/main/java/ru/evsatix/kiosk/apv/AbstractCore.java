package ru.evsatix.kiosk.apv;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * An open document as the reader and the thumbnail code see it. Pages are counted from zero.
 * With setDisplayPages(2) the pages are addressed as spreads of two (pages 2i and 2i + 1 side by
 * side, the last one alone when the count is odd); countSinglePages always counts single pages.
 * Calls are synchronized, since the reader and the bookmark/note adapters' background tasks draw
 * from the same core.
 */
public abstract class AbstractCore {

    private int mDisplayPages = 1;

    public abstract int countSinglePages();

    public abstract boolean isReady();

    public abstract boolean needsPassword();

    public abstract void onDestroy();

    /**
     * The size of single page {@code page}, in the document's own units.
     */
    protected abstract PointF getSinglePageSize(int page);

    /**
     * Draws single page {@code page}, scaled to pageW x pageH, at (x, y) of the bitmap.
     */
    protected abstract void drawSinglePage(int page, Bitmap bitmap, int x, int y, int pageW, int pageH);

    public synchronized void setDisplayPages(int displayPages) {
        mDisplayPages = displayPages;
    }

    public synchronized int countPages() {
        return mDisplayPages == 2 ? (countSinglePages() + 1) / 2 : countSinglePages();
    }

    public synchronized PointF getPageSize(int page) {
        if (mDisplayPages != 2) {
            return getSinglePageSize(page);
        }
        PointF left = getSinglePageSize(2 * page);
        if (2 * page + 1 >= countSinglePages()) {
            return left;
        }
        PointF right = getSinglePageSize(2 * page + 1);
        return new PointF(left.x + right.x, Math.max(left.y, right.y));
    }

    /**
     * The part (patchX, patchY, patchW, patchH) of the page drawn at pageW x pageH. A core that is
     * not (or no longer) ready gives an empty bitmap, as a thumbnail task finishing after the reader
     * closed would ask.
     */
    public synchronized Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
        if (!isReady()) {
            return bitmap;
        }
        if (mDisplayPages != 2 || 2 * page + 1 >= countSinglePages()) {
            drawSinglePage(mDisplayPages == 2 ? 2 * page : page, bitmap, -patchX, -patchY, pageW, pageH);
        } else {
            PointF size = getPageSize(page);
            int leftW = Math.round(pageW * getSinglePageSize(2 * page).x / size.x);
            drawSinglePage(2 * page, bitmap, -patchX, -patchY, leftW, pageH);
            drawSinglePage(2 * page + 1, bitmap, leftW - patchX, -patchY, pageW - leftW, pageH);
        }
        return bitmap;
    }
}
