/*
 * Tests the reader activity opened on generated PDF and DjVu files. openIntent builds the same
 * intent the app uses, by calling FileHelper.openFile from a host activity and capturing what it
 * starts. The tests check paging and the result the activity returns, where a reopened file
 * resumes, and the refusal of an unreadable file. They also check that a file opened without an id
 * is added to the collection once, and that bookmarks, text notes and ink notes are stored, listed
 * in the details panel and deleted. Most checks read either the page counter text or the rows
 * DBHelper returns.
 */
package ru.evsatix.kiosk.apv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MuPDFActivityTest {
    private Context ctx;
    private DBHelper db;
    private File dir;

    @Before
    public void setUp() throws Exception {
        ReaderFiles.reset();
        ctx = RuntimeEnvironment.getApplication();
        db = DBHelper.getInstance(ctx);
        dir = new File(ctx.getCacheDir(), "in");
    }

    /** The intent FileHelper.openFile(Context, long, Uri, int) starts the reader with. */
    private Intent openIntent(Document doc, int page) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileHelper.openFile(host, doc.getId(), doc.getUri(), page);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String pageText(Activity a) {
        return ((TextView) a.findViewById(R.id.page_number)).getText().toString();
    }

    /**
     * Clicks the view, then runs the work queued on the main looper so the screen has been updated
     * when the caller checks it.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Adds the file to the collection, opens it from its first page and presses next pages + 1
     * times. With 3 pages that is 3 presses from page 1, so at least one press lands on the last
     * page and must leave it there. Back must then return the document id with both the current
     * and the maximum page equal to the page count.
     */
    private void openAndPageThrough(File file, int pages) {
        Document doc = FileHelper.addFileToCollection(ctx, file, db, false);
        assertTrue(doc.hasThumbnail());
        Intent intent = openIntent(doc, -1);
        ActivityController<MuPDFActivity> c = Robolectric.buildActivity(MuPDFActivity.class, intent).setup();
        MuPDFActivity a = c.get();
        assertEquals("1 / " + pages, pageText(a));
        for (int i = 1; i < pages + 2; i++) {
            click(a, R.id.next_btn);
        }
        assertEquals(pages + " / " + pages, pageText(a));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(doc.getId(), result.getLongExtra("document_id", -1));
        assertEquals(pages, result.getIntExtra("current_page_number", 0));
        assertEquals(pages, result.getIntExtra("max_page_number", 0));
        // The recently-read id is checked only after the activity has been destroyed.
        c.pause().stop().destroy();
        assertEquals(doc.getId(), ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), 0)
                .getLong("recently_read_doc_id", -1));

        MuPDFActivity again = Robolectric.buildActivity(MuPDFActivity.class, openIntent(doc, -1)).setup().get();
        // Opening without a page (-1) resumes at the saved last page.
        assertEquals(pages + " / " + pages, pageText(again));
        MuPDFActivity atPage = Robolectric.buildActivity(MuPDFActivity.class, openIntent(doc, 1)).setup().get();
        // The page argument counts from 0, so 1 shows "2 / N".
        assertEquals("2 / " + pages, pageText(atPage));
    }

    @Test
    public void pdfOpensTurnsReturnsPositionAndReopensAtLastPage() throws Exception {
        // Three pages, the middle one landscape.
        openAndPageThrough(ReaderFiles.pdf(new File(dir, "issue.pdf"), new int[]{595, 842}, new int[]{842, 595}, new int[]{595, 842}), 3);
    }

    @Test
    public void djvuOpensTheSameWay() throws Exception {
        openAndPageThrough(ReaderFiles.djvu(new File(dir, "book.djvu"), new int[]{2480, 3508}, new int[]{2480, 3508}), 2);
    }

    @Test
    public void unreadableFileClosesTheReaderWithAMessage() throws Exception {
        File bad = new File(dir, "bad.pdf");
        // DjVu content under a .pdf name and a PDF type cannot be read, so the reader closes with
        // the cannot-open toast.
        ReaderFiles.djvu(bad, new int[]{10, 10});
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(bad), "application/pdf");
        MuPDFActivity a = Robolectric.buildActivity(MuPDFActivity.class, intent.setClass(ctx, MuPDFActivity.class)).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(ctx.getString(R.string.reader_cannot_open), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileOpenedWithoutIdIsAddedOnceToItsFolder() throws Exception {
        File file = ReaderFiles.pdf(new File(dir, "picked.pdf"), new int[]{100, 200});
        // There is no document id, only the parent folder 7, so the activity has to add the file
        // itself.
        Intent intent = new Intent(ctx, MuPDFActivity.class).setAction(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/pdf").putExtra("ParentFolderID", 7L);
        for (int i = 0; i < 2; i++) {
            MuPDFActivity a = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
            // The activity's mDocument field is polled for up to 1500 × 10 ms = 15 s, idling the
            // main looper each time. It stays null until the document has been stored.
            Field document = MuPDFActivity.class.getDeclaredField("mDocument");
            document.setAccessible(true);
            for (int t = 0; t < 1500 && document.get(a) == null; t++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            a.onBackPressed();
            // After both openings a single document exists, which shows the second opening reused
            // the stored row rather than adding another.
            assertEquals(1, db.getAllCollectionDocuments().size());
            Document doc = db.getAllCollectionDocuments().get(0);
            assertEquals(7L, doc.getParentFolderId());
            assertEquals(doc.getId(), shadowOf(a).getResultIntent().getLongExtra("document_id", -1));
        }
    }

    /**
     * Id of the document created by the most recent openNewPdf call.
     */
    private long docId;

    private MuPDFActivity openNewPdf() throws Exception {
        File file = ReaderFiles.pdf(new File(dir, "notes.pdf"), new int[]{595, 842}, new int[]{595, 842}, new int[]{595, 842});
        Document doc = FileHelper.addFileToCollection(ctx, file, db, false);
        docId = doc.getId();
        return Robolectric.buildActivity(MuPDFActivity.class, openIntent(doc, -1)).setup().get();
    }

    /**
     * Opens the details panel on the given tab and returns the list row at position, or null if it
     * was not laid out. The fragment at index tab is taken as that tab's list, which assumes the
     * fragment manager's order matches the tabs. The list is measured and laid out at 1080×1920 so
     * that its rows exist.
     */
    private static RecyclerView.ViewHolder detailsItem(MuPDFActivity a, int tab, int position) {
        click(a, R.id.details_btn);
        ViewPager pager = (ViewPager) a.findViewById(R.id.details_viewPager);
        pager.setCurrentItem(tab, false);
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) a.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void bookmarkIsListedJumpedToAndDeleted() throws Exception {
        MuPDFActivity a = openNewPdf();
        click(a, R.id.next_btn);
        click(a, R.id.next_btn);
        // Two presses reach page 3, which gets the bookmark. The button shows as selected only
        // while a bookmarked page is open.
        click(a, R.id.bookmark_btn);
        assertTrue(a.findViewById(R.id.bookmark_btn).isSelected());
        click(a, R.id.prev_btn);
        assertFalse(a.findViewById(R.id.bookmark_btn).isSelected());

        RecyclerView.ViewHolder item = detailsItem(a, 0, 0);
        // The row shows the 1-based page, here "3" followed by the page label.
        assertEquals("3 " + a.getString(R.string.page_p), ((TextView) item.itemView.findViewById(R.id.page_number)).getText().toString());
        item.itemView.findViewById(R.id.preview_grid_image).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the preview closes the panel and jumps to that page, where the bookmark button
        // is selected again.
        assertEquals(View.GONE, a.findViewById(R.id.details_panel).getVisibility());
        assertEquals("3 / 3", pageText(a));
        assertTrue(a.findViewById(R.id.bookmark_btn).isSelected());

        detailsItem(a, 0, 0).itemView.findViewById(R.id.btn_delete_bookmark).performClick();
        assertTrue(db.getBookmarks(docId).isEmpty());
        // Deleting removes the bookmark both from the database and from the activity's own list,
        // and clears the button.
        assertTrue(a.getDocBookmarks().isEmpty());
        assertFalse(a.findViewById(R.id.bookmark_btn).isSelected());
    }

    @Test
    public void pageNoteAndInkAreStoredListedAndDeleted() throws Exception {
        MuPDFActivity a = openNewPdf();
        click(a, R.id.next_btn);
        click(a, R.id.text_note_btn);
        EditText edit = (EditText) a.findViewById(R.id.page_text_note_edit);
        // A text of only spaces is refused with an error on the field, and nothing is saved.
        edit.setText("   ");
        click(a, R.id.page_text_note_save);
        assertEquals(a.getString(R.string.empty_note_error), edit.getError());
        edit.setText("Важно");
        click(a, R.id.page_text_note_save);
        // The open page is shown as 2 but stored as page 1, because stored pages count from 0.
        assertEquals("Важно", db.getPageTextNoteForPage(docId, 1).getText());

        click(a, R.id.marker_note_btn);
        View ink = a.findViewById(R.id.ink_view);
        long t = SystemClock.uptimeMillis();
        // One stroke: down, move, up. A second press on the marker button ends drawing and stores
        // the ink layer for the page.
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 400, 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400, 500, 0));
        click(a, R.id.marker_note_btn);
        assertNotNull(db.getInkAnnotLayer(docId, 1));

        RecyclerView.ViewHolder note = detailsItem(a, 1, 0);
        assertEquals("Важно", ((TextView) note.itemView.findViewById(R.id.note_text)).getText().toString());
        // On the notes tab the text note is row 0 and the marker note is row 1. The marker is
        // deleted first, so the text note is still row 0 for the last delete.
        RecyclerView.ViewHolder marker = detailsItem(a, 1, 1);
        assertEquals(a.getString(R.string.marker_note_text), ((TextView) marker.itemView.findViewById(R.id.note_text)).getText().toString());
        marker.itemView.findViewById(R.id.btn_delete_bookmark).performClick();
        assertNull(db.getInkAnnotLayer(docId, 1));
        detailsItem(a, 1, 0).itemView.findViewById(R.id.btn_delete_bookmark).performClick();
        assertNull(db.getPageTextNoteForPage(docId, 1));
    }

    @Test
    public void rowDeletedWhileThumbnailsAreQueued() throws Exception {
        openNewPdf();
        for (int p = 1; p < 3; p++) {
            db.addBookmark(new Bookmark(-1, docId, p));
            db.addPageTextNote(new PageTextNote(docId, p, "n" + p));
        }
        // A fresh activity is opened so that it loads the two bookmarks and two notes added above.
        MuPDFActivity a = Robolectric.buildActivity(MuPDFActivity.class, openIntent(db.getDocumentById(docId), -1)).setup().get();
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work goes to a paused executor, so thumbnail tasks wait until runAll. The test
        // passes as long as nothing throws.
        ShadowPausedAsyncTask.overrideExecutor(background);
        for (int tab = 0; tab < 2; tab++) {
            detailsItem(a, tab, 0).itemView.findViewById(R.id.btn_delete_bookmark).performClick();
            // the second row's thumbnail is drawn after the first row is gone
            background.runAll();
        }
    }
}
