/*
 * Tests how comics handed in by other apps are opened. ComicsEntryPointActivity takes a file URI,
 * a content URI or a collection id, adds a new file to the collection, and starts ReaderActivity
 * for result with request code 444; handIn waits for that start because adding runs off the main
 * thread and posts back. When the reader returns, the test passes its result to the entry activity
 * by hand, and checks that the entry activity finishes with the document id and a one-based page.
 * ReaderActivity is also opened straight from VIEW intents, and the last test covers an intent
 * without data and a content item without a display name.
 */
package ru.evsatix.kiosk.comics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;

import ru.evsatix.kiosk.ComicsEntryPointActivity;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comics handed in by other apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicsEntryPointActivityTest {

    private DBHelper db;
    /**
     * All tests hand in the same file path; each one writes the comic there first.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), "Download/Hero.cbz");

    @Before
    public void setUp() throws Exception {
        db = ComicFiles.freshDb();
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** Hands the comic to ComicsEntryPointActivity and returns the reader intent it starts. */
    private Intent handIn(ComicsEntryPointActivity entry) throws Exception {
        // Idling for one second lets delayed main-thread work run before polling for the started
        // reader.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ShadowActivity shadow = shadowOf(entry);
        ComicFiles.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // 444 is the request code the entry activity uses for the reader, so a wrong or missing
        // code fails here.
        assertEquals(444, started.requestCode);
        assertEquals(ReaderActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    @Test
    public void handedInComicIsAddedOnceOpenedAndItsResultRelayed() throws Exception {
        ComicFiles.cbz(file, 3);
        ComicsEntryPointActivity entry = Robolectric.buildActivity(ComicsEntryPointActivity.class,
                view(Uri.fromFile(file))).setup().get();
        Intent open = handIn(entry);
        long id = open.getLongExtra("DocumentId", -1);
        // The handed-in file must have been added to the collection exactly once, under the id the
        // reader received.
        assertEquals(1, db.getAllCollectionDocuments().size());
        assertEquals(id, db.getAllCollectionDocuments().get(0).getId());

        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        // The bookmark buttons become visible once the reader has loaded a collection document.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.bookmark_btn_container).getVisibility());
        // Zero-based page 2 is reported to the caller as page 3, as checked below.
        ReaderActivityTest.fragment(reader).setCurrentPage(2, true);
        reader.onBackPressed();
        // Robolectric does not deliver a child's result by itself, so the reader's result intent
        // is passed to the entry activity by hand.
        shadowOf(entry).receiveResult(open, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        assertTrue(entry.isFinishing());
        Intent relayed = shadowOf(entry).getResultIntent();
        assertEquals(id, relayed.getLongExtra("document_id", -1));
        assertEquals(3, relayed.getIntExtra("current_page_number", -1));

        // Handing in the same file again must reuse the existing document instead of adding a
        // duplicate.
        ComicsEntryPointActivity second = Robolectric.buildActivity(ComicsEntryPointActivity.class,
                view(Uri.fromFile(file))).setup().get();
        assertEquals(id, handIn(second).getLongExtra("DocumentId", -1));
        assertEquals(1, db.getAllCollectionDocuments().size());
    }

    @Test
    public void collectionIdOpensTheReaderWithALongIdAndAResultWithoutDataCancels() throws Exception {
        ComicFiles.cbz(file, 2);
        ComicsEntryPointActivity first = Robolectric.buildActivity(ComicsEntryPointActivity.class,
                view(Uri.fromFile(file))).setup().get();
        long id = handIn(first).getLongExtra("DocumentId", -1);

        // The id goes in as an int extra, yet the reader intent carries it as a long under
        // DocumentId.
        Intent byId = new Intent().putExtra("ru.beeline.kiosklite.id", (int) id);
        ComicsEntryPointActivity entry = Robolectric.buildActivity(ComicsEntryPointActivity.class, byId).setup().get();
        // A known id starts the reader at once, so no waiting is needed here.
        Intent open = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals(id, open.getLongExtra("DocumentId", -1));
        // A cancelled result with no data makes the entry activity finish with RESULT_CANCELED as
        // well.
        shadowOf(entry).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
    }

    @Test
    public void readerOpensAViewIntentWithoutIdAndAddsTheComicOnce() throws Exception {
        ComicFiles.cbz(file, 2);
        // Without a DocumentId extra the reader itself adds the file; the visible bookmark buttons
        // signal that it has done so.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, view(Uri.fromFile(file))).setup().get();
        ComicFiles.waitFor(() -> reader.findViewById(R.id.bookmark_btn_container).getVisibility() == View.VISIBLE);
        assertEquals(1, db.getAllCollectionDocuments().size());
        Document doc = db.getAllCollectionDocuments().get(0);
        // The document takes its name from the file name.
        assertEquals("Hero.cbz", doc.getName());
        reader.onBackPressed();
        assertEquals(doc.getId(), shadowOf(reader).getResultIntent().getLongExtra("document_id", -1));

        ReaderActivity again = Robolectric.buildActivity(ReaderActivity.class, view(Uri.fromFile(file))).setup().get();
        // The sleep and idle give any background adding time to finish before the count is
        // checked.
        Thread.sleep(300);
        ComicFiles.idle();
        assertEquals(1, db.getAllCollectionDocuments().size());
        again.onBackPressed();
        // For a file that was already in the collection, going back sets no result intent.
        assertNull(shadowOf(again).getResultIntent());
    }

    @Test
    public void readerOpensAContentUriThroughACacheCopy() throws Exception {
        byte[] comic = java.nio.file.Files.readAllBytes(ComicFiles.cbz(file, 2).toPath());
        // A content URI has no file path, so the reader must read the comic through the registered
        // input stream.
        Uri uri = Uri.parse("content://downloads/comic/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(comic));
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, view(uri)).setup().get();
        // The first page shown is page 0, whose width is 40.
        assertEquals(ComicFiles.pageWidth(0), ReaderActivityTest.shownWidth(reader));
        ComicFiles.waitFor(() -> db.getAllCollectionDocuments().size() == 1);
    }

    @Test
    public void aViewWithoutDataClosesAndAContentItemWithoutANameIsAskedFor() {
        // A VIEW intent with no data finishes the entry activity straight away.
        assertTrue(Robolectric.buildActivity(ComicsEntryPointActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get().isFinishing());
        Uri uri = Uri.parse("content://downloads/comic/8");
        // The single row has a null DISPLAY_NAME, so no file name can be taken from the provider
        // and a dialog is shown instead.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{null}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
        Robolectric.buildActivity(ComicsEntryPointActivity.class, view(uri)).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
