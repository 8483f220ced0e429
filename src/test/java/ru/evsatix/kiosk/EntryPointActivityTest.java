/*
 * Tests the entry activities that other apps hand a file to. Each adds the file to DBHelper's
 * collection once, starts MuPDFActivity for result with the document's id, and relays the reader's
 * answer as its own result. setUp writes a PDF into public Downloads. start builds an entry
 * activity and advances the main looper and its clock until it has started the reader, after which
 * a test runs the reader itself and feeds its result back with receiveResult.
 */
package ru.evsatix.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import ru.evsatix.kiosk.apv.MuPDFActivity;
import ru.evsatix.kiosk.apv.ReaderFiles;
import ru.evsatix.kiosk.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryPointActivityTest {
    private Context ctx;
    private Uri pdf;

    @Before
    public void setUp() throws Exception {
        ReaderFiles.reset();
        ctx = RuntimeEnvironment.getApplication();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Two page sizes are passed, and the tests later expect max_page_number 2.
        pdf = Uri.fromFile(ReaderFiles.pdf(new File(downloads, "handed.pdf"), new int[]{595, 842}, new int[]{595, 842}));
    }

    /** Hands the file in as another app would and returns the entry activity once it started the reader. */
    private EntryPointActivity handIn() throws InterruptedException {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf");
        // Resolving the VIEW intent proves the manifest routes a PDF to EntryPointActivity before
        // it is started.
        assertEquals(EntryPointActivity.class.getName(),
                ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return start(EntryPointActivity.class, view);
    }

    /** Starts an entry point and runs the main looper, its clock too, until it has started the reader. */
    private static <T extends Activity> T start(Class<T> entryPoint, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(entryPoint, intent).setup().get();
        ShadowActivity entry = shadowOf(activity);
        // Runs up to 1500 rounds, each sleeping 10 ms and moving the looper clock 100 ms so
        // delayed posts run. peek leaves the intent for the caller to take.
        for (int i = 0; i < 1500 && entry.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(entry.peekNextStartedActivityForResult());
        return activity;
    }

    @Test
    public void handedInPdfIsAddedOnceOpenedAndTheReadersResultRelayed() throws Exception {
        // The same file is handed in twice, and the collection must still hold one document.
        for (int i = 0; i < 2; i++) {
            EntryPointActivity activity = handIn();
            ShadowActivity entry = shadowOf(activity);
            Intent reader = entry.getNextStartedActivityForResult().intent;
            assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
            assertEquals(1, DBHelper.getInstance(ctx).getAllCollectionDocuments().size());
            long id = DBHelper.getInstance(ctx).getAllCollectionDocuments().get(0).getId();
            // The reader gets the database id as DocumentID.
            assertEquals(id, reader.getLongExtra("DocumentID", -1));

            MuPDFActivity opened = Robolectric.buildActivity(MuPDFActivity.class, reader).setup().get();
            // next_btn moves to the second page, so the relayed current page is 2. onBackPressed
            // then finishes the reader with its result.
            opened.findViewById(R.id.next_btn).performClick();
            opened.onBackPressed();
            // receiveResult passes the reader's code and data to the entry activity, which must
            // finish with RESULT_OK, the id and the page numbers.
            entry.receiveResult(reader, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, entry.getResultCode());
            assertEquals(id, entry.getResultIntent().getLongExtra("document_id", -1));
            assertEquals(2, entry.getResultIntent().getIntExtra("current_page_number", 0));
            assertEquals(2, entry.getResultIntent().getIntExtra("max_page_number", 0));
        }
    }

    @Test
    public void readerLeftWithoutResultDataClosesTheEntryPoint() throws Exception {
        EntryPointActivity activity = handIn();
        ShadowActivity entry = shadowOf(activity);
        // Canceled with null data, so the entry activity finishes canceled too.
        entry.receiveResult(entry.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, entry.getResultCode());
    }

    @Test
    public void launchWithoutAFileJustCloses() {
        // A VIEW without data, a MAIN with data, and an EntryPointForEboox VIEW without data each
        // finish during setup.
        assertTrue(Robolectric.buildActivity(EntryPointActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(EntryPointActivity.class, new Intent(Intent.ACTION_MAIN).setData(pdf)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(EntryPointForEboox.class, new Intent(Intent.ACTION_VIEW)).setup().get().isFinishing());
    }

    @Test
    public void ebooxAddsAFileUriOnceAndTheIdExtraOpensIt() throws Exception {
        // EntryPointForEboox takes a plain file URI with no MIME type.
        Intent reader = shadowOf(start(EntryPointForEboox.class, new Intent(Intent.ACTION_VIEW, pdf))).getNextStartedActivityForResult().intent;
        assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
        long id = reader.getLongExtra("DocumentID", -1);
        // Starting it again with the same URI adds nothing.
        start(EntryPointForEboox.class, new Intent(Intent.ACTION_VIEW, pdf));
        assertEquals(1, DBHelper.getInstance(ctx).getAllCollectionDocuments().size());

        // The id goes in as an int extra, not a long, and with no data the activity opens that
        // document.
        EntryPointForEboox byId = start(EntryPointForEboox.class, new Intent().putExtra("ru.beeline.kiosklite.id", (int) id));
        ShadowActivity entry = shadowOf(byId);
        reader = entry.getNextStartedActivityForResult().intent;
        assertEquals(id, reader.getLongExtra("DocumentID", -1));
        MuPDFActivity opened = Robolectric.buildActivity(MuPDFActivity.class, reader).setup().get();
        opened.onBackPressed();
        entry.receiveResult(reader, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        assertEquals(Activity.RESULT_OK, entry.getResultCode());
        assertEquals(id, entry.getResultIntent().getLongExtra("document_id", -1));
        assertEquals(2, entry.getResultIntent().getIntExtra("max_page_number", 0));

        // A later canceled result finishes it.
        entry.receiveResult(reader, Activity.RESULT_CANCELED, null);
        assertTrue(byId.isFinishing());
    }

    @Test
    public void ebooxAsksTheTypeOfAContentItemWithoutADisplayName() {
        Uri uri = Uri.parse("content://downloads/doc/7");
        // Each cursor has one row with null in its single column, so no display name can be read;
        // both times a dialog must show.
        for (String column : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}) {
            RoboCursor cursor = new RoboCursor();
            cursor.setColumnNames(Collections.singletonList(column));
            cursor.setResults(new Object[][]{{null}});
            shadowOf(ctx.getContentResolver()).setCursor(uri, cursor);
            Robolectric.buildActivity(EntryPointForEboox.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
