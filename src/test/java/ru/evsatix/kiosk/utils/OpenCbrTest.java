/*
 * Drives FileHelper.openFile on CBR documents and checks both the reader it starts and the
 * failures it reports. Native graphics mode lets Bitmap.compress produce real PNG bytes for the
 * archive pages. open adds the archive to the collection, optionally deletes it, and calls
 * openFile from a bare activity. It then waits for either a started activity or a toast. The last
 * test opens a damaged archive before a good one, to check that a failed conversion leaves nothing
 * behind for the next.
 */
package ru.evsatix.kiosk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.MuPDFActivity;
import ru.evsatix.kiosk.apv.ReaderFiles;
import ru.evsatix.kiosk.apv.models.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A CBR without a local copy opens through its CBZ copy in the cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenCbrTest {
    private Context ctx;
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        ReaderFiles.reset();
        ctx = RuntimeEnvironment.getApplication();
        db = DBHelper.getInstance(ctx);
    }

    /**
     * A blank w by h bitmap encoded as PNG; only its size matters to the tests.
     */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private ShadowActivity open(File cbr, boolean deleteFirst) throws Exception {
        Document doc = FileHelper.addFileToCollection(ctx, cbr, db, false);
        assertTrue(doc.isCbr());
        if (deleteFirst) {
            // Deleting the file after the document is recorded leaves a collection entry whose
            // file is gone.
            assertTrue(cbr.delete());
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileHelper.openFile(host, doc.getId(), cbr, -1);
        ShadowActivity shadow = shadowOf(host);
        // Polls up to 1500 times with 10 ms sleeps, about 15 s, and idles the main looper each
        // round so posted work runs. It stops at the first started activity or the first toast,
        // and returns the shadow either way, so each test asserts the outcome itself.
        for (int i = 0; i < 1500 && shadow.peekNextStartedActivity() == null && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return shadow;
    }

    @Test
    public void cbrIsConvertedToACachedCbzAndOpened() throws Exception {
        File cbr = ReaderFiles.rar(new File(ctx.getCacheDir(), "comic.cbr"), new String[]{"01.png", "02.png"},
                new byte[][]{png(30, 40), png(30, 40)});
        Intent intent = open(cbr, false).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
        // The reader is handed a cbz under CBR_CACHE_PATH, not the cbr itself.
        assertTrue(intent.getData().getPath().startsWith(Consts.CBR_CACHE_PATH));
        assertTrue(intent.getData().getPath().endsWith(".cbz"));

        MuPDFActivity reader = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
        assertEquals("1 / 2", ((TextView) reader.findViewById(R.id.page_number)).getText().toString());
        // 30 / 40 = 0.75: the first page's aspect ratio survives conversion, within 0.001.
        assertEquals(0.75f, reader.firstPageSize.x / reader.firstPageSize.y, 0.001f);
    }

    @Test
    public void missingCbrShowsAMessageInsteadOfCrashing() throws Exception {
        File cbr = ReaderFiles.rar(new File(ctx.getCacheDir(), "gone.cbr"), new String[]{"01.png"}, new byte[][]{png(3, 4)});
        ShadowActivity host = open(cbr, true);
        // No reader starts for a missing file; the user gets the cannot-open message instead.
        assertNull(host.getNextStartedActivity());
        assertEquals(ctx.getString(R.string.reader_cannot_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void damagedCbrShowsAMessageAndLeavesNoPagesToTheNextOpened() throws Exception {
        byte[] page = png(3, 4);
        File bad = ReaderFiles.rar(new File(ctx.getCacheDir(), "bad.cbr"), new String[]{"01.png", "02.png", "03.png"},
                new byte[][]{page, page, page});
        try (RandomAccessFile f = new RandomAccessFile(bad, "rw")) {
            // A zero byte written 10 bytes before the end damages the tail of the archive.
            f.seek(f.length() - 10);
            f.write(0);
        }
        assertNull(open(bad, false).getNextStartedActivity());
        assertEquals(ctx.getString(R.string.reader_cannot_open), ShadowToast.getTextOfLatestToast());

        // Without this reset, the poll in open would stop at once, because a toast has already
        // been shown.
        ShadowToast.reset();
        File good = ReaderFiles.rar(new File(ctx.getCacheDir(), "good.cbr"), new String[]{"a.png", "b.png"}, new byte[][]{page, page});
        Intent intent = open(good, false).getNextStartedActivity();
        MuPDFActivity reader = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
        // Two pages, not three or more: none of the damaged archive's pages reached the good one's
        // cache.
        assertEquals("1 / 2", ((TextView) reader.findViewById(R.id.page_number)).getText().toString());
    }
}
