/*
 * Checks that a document outside the collection is copied byte for byte into
 * Consts.COLLECTION_PATH, with its database row pointed at the copy, and that a full disk yields
 * null plus a toast. setUp writes a PDF into the app cache and registers it through the DBHelper
 * singleton. Each test then fakes the free space on external storage with ShadowStatFs before
 * calling bringInBackground.
 */
package ru.evsatix.kiosk.utils;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.ReaderFiles;
import ru.evsatix.kiosk.apv.models.Document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** FileHelper.bringContentToCollection, run off the main thread as its caller does. */
@RunWith(RobolectricTestRunner.class)
public class BringContentTest {
    private Context ctx;
    private DBHelper db;
    private Document doc;

    @Before
    public void setUp() throws Exception {
        ReaderFiles.reset();
        ctx = RuntimeEnvironment.getApplication();
        db = DBHelper.getInstance(ctx);
        File outside = ReaderFiles.pdf(new File(ctx.getCacheDir(), "outside.pdf"), new int[]{100, 100});
        doc = new Document(outside);
        // The id returned by addDocument goes back onto doc, so the row can be looked up after the
        // copy.
        doc.setId(db.addDocument(doc));
    }

    /**
     * Runs the call on a worker thread and joins it. It then idles the main looper, so anything
     * the call posted to the main thread, such as a toast, has run before the asserts. The
     * AtomicReference carries the result across threads.
     */
    private Document bringInBackground() throws Exception {
        final AtomicReference<Document> result = new AtomicReference<>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result.set(FileHelper.bringContentToCollection(doc, ctx, db));
            }
        });
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        return result.get();
    }

    @Test
    public void contentIsCopiedIntoTheCollection() throws Exception {
        // 1000 blocks in all, 1000 free and 1000 available: room enough for the copy.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // The original bytes are read before the call so the copy can be compared against them.
        byte[] bytes = Files.readAllBytes(doc.getFile().toPath());
        Document brought = bringInBackground();
        File copy = new File(brought.getUri().getPath());
        assertTrue(copy.getPath().startsWith(Consts.COLLECTION_PATH));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // The stored row must now carry the copy's uri, the same one the returned document holds.
        assertEquals(brought.getUri(), db.getDocumentById(doc.getId()).getUri());
    }

    @Test
    public void fullStorageIsToldOnTheMainThread() throws Exception {
        // Zero free and zero available blocks make the call give up and return null.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
        assertNull(bringInBackground());
        assertEquals(ctx.getString(R.string.insufficient_storage_available), ShadowToast.getTextOfLatestToast());
    }
}
