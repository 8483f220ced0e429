/*
 * Tests the per-document bookmarks and notes screen for a comic. setUp adds a three-page CBZ to a
 * fresh database with a bookmark on page 2, a text note on page 1 and a red ink layer, then
 * reaches the screen the way a user does, from the main screen's drawer, and builds it from the
 * intent that navigation starts. Rows only exist after a measure and layout pass, so every lookup
 * goes through layout, and click relays out after each tap so later lookups see the updated rows.
 * The tests cover row order and text, editing, sharing, deleting, opening the reader at a row's
 * page, and deleting a row while thumbnail work is still queued.
 */
package ru.evsatix.kiosk.comics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.activities.ComicsBookmarksAndNotesOfDocument;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.CollectionScreens;
import ru.evsatix.kiosk.apv.MainActivityCommon;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics is needed because the pages and the ink are real PNGs, and one test reads back a
 * decoded pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicsBookmarksAndNotesOfDocumentTest {

    /**
     * All four fields are set again by setUp before each test; rowDeletedWhileThumbnailsAreQueued
     * replaces activity and list with a rebuilt screen.
     */
    private DBHelper db;
    private Document doc;
    private ComicsBookmarksAndNotesOfDocument activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        db = ComicFiles.freshDb();
        // Three pages give the widths 40, 50 and 60.
        File file = ComicFiles.cbz(new File(Environment.getExternalStorageDirectory(), "Download/Marks.cbz"), 3);
        doc = FileHelper.addFileToCollection(RuntimeEnvironment.getApplication(), file, db, false);
        // Page indexes are zero-based here; this bookmark is displayed as "3 стр." in the first
        // row.
        db.addBookmark(new Bookmark(-1, doc.getId(), 2));
        db.addPageTextNote(new PageTextNote(doc.getId(), 1, "Заметка"));
        // The ink is solid red so sharedInkNoteCarriesTheInk can check that colour at the centre
        // of the shared picture.
        Bitmap ink = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        ink.eraseColor(0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ink.compress(Bitmap.CompressFormat.PNG, 100, png);
        db.addInkAnnotLayer(new InkAnnotLayer(-1, 0, doc.getId(), png.toByteArray()));

        // main screen, drawer "Закладки и заметки", the comic
        MainActivityCommon main = CollectionScreens.start(true);
        main.findViewById(R.id.nav_bookmarks_and_notes).performClick();
        CollectionScreens.idle();
        CollectionScreens.row(CollectionScreens.list(main), doc.getName()).performClick();
        // Building the screen from the intent that the main screen started gives it the same
        // extras as real navigation.
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(ComicsBookmarksAndNotesOfDocument.class, intent).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        layout();
    }

    /**
     * The looper is idled first so posted adapter updates apply; the 1080 x 4000 pass is tall
     * enough for all three rows to get view holders, otherwise findViewHolderForAdapterPosition
     * would return null.
     */
    private void layout() {
        ComicFiles.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /**
     * A row that is not laid out has no view holder, and this lookup then throws.
     */
    private View card(int i, int id) {
        return list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    private void click(int i, int id) {
        // performClick returns true only when a click listener is attached, so this also checks
        // that the button is wired.
        assertTrue(card(i, id).performClick());
        ComicFiles.idle();
        layout();
    }

    @Test
    public void listsInOrderEditsDeletesAndShares() {
        // The rows run bookmark, text note, ink layer, at positions 0, 1 and 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("3 стр.", ((TextView) card(0, R.id.page_number)).getText().toString());
        assertEquals("Заметка", ((TextView) card(1, R.id.note_text)).getText().toString());
        // The ink row has no text of its own and shows a fixed placeholder string.
        assertEquals(activity.getString(R.string.marker_note_text), ((TextView) card(2, R.id.note_text)).getText().toString());

        click(1, R.id.btn_edit_bookmark);
        EditText note = (EditText) card(1, R.id.note_text);
        assertTrue(note.hasFocus());
        assertEquals(View.VISIBLE, card(1, R.id.btn_save_edit).getVisibility());
        // A note of only spaces must be refused with an error on the field, leaving the stored
        // text unchanged.
        note.setText("   ");
        click(1, R.id.btn_save_edit);
        assertEquals(activity.getString(R.string.empty_note_error), note.getError().toString());
        assertEquals("Заметка", db.getPageTextNoteForPage(doc.getId(), 1).getText());
        // Surrounding spaces are trimmed before saving, so " Новая " is stored as "Новая".
        note.setText(" Новая ");
        click(1, R.id.btn_save_edit);
        assertEquals("Новая", db.getPageTextNoteForPage(doc.getId(), 1).getText());
        assertEquals(activity.getString(R.string.text_note_updated), ShadowToast.getTextOfLatestToast());

        click(1, R.id.btn_share_bookmark);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Новая"));

        // After the note row is deleted the bookmark stays at position 0, and once it is deleted
        // too only the ink row remains.
        click(1, R.id.btn_delete_bookmark);
        assertTrue(db.getPageTextNoteForFile(doc.getId()).isEmpty());
        click(0, R.id.btn_delete_bookmark);
        assertTrue(db.getBookmarks(doc.getId()).isEmpty());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void sharedInkNoteCarriesTheInk() throws Exception {
        click(2, R.id.btn_share_bookmark);
        android.net.Uri png = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(png.getPath()).toPath());
        Bitmap shared = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The centre pixel of the shared image must match the ink colour 0xFFFF0000.
        assertEquals(0xFFFF0000, shared.getPixel(shared.getWidth() / 2, shared.getHeight() / 2));
    }

    @Test
    public void tappingAPageOpensTheReaderThere() {
        // Row 2 is the ink layer, which opens the reader at page 0 and leaves the document's last
        // session page at 0.
        click(2, R.id.preview_grid_image);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(doc.getId(), open.getLongExtra("DocumentId", -1));
        assertEquals(0, db.getDocumentById(doc.getId()).getLastSessionPage());

        // Row 0 is the bookmark on page 2, and a reader built from the resulting intent starts on
        // that page.
        click(0, R.id.preview_grid_image);
        open = shadowOf(activity).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        assertEquals(2, reader.getCurPage());
    }

    @Test
    public void rowDeletedWhileThumbnailsAreQueued() {
        // A paused executor holds the AsyncTask work until runAll, so thumbnail drawing can be
        // deferred past a deletion.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The screen is rebuilt after overriding the executor so its thumbnail tasks land on the
        // paused one.
        activity = Robolectric.buildActivity(ComicsBookmarksAndNotesOfDocument.class, activity.getIntent()).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        layout();
        // The first row is deleted while thumbnails are still queued; the test passes if the
        // queued work then runs without throwing.
        assertTrue(card(0, R.id.btn_delete_bookmark).performClick());
        // the last row's thumbnail is drawn after the first row is gone
        background.runAll();
    }
}
