/*
 * Drives ReaderActivity under Robolectric over a generated CBZ archive to check bookmarks, typed
 * page notes and ink strokes end to end. Each test acts through button clicks and synthetic
 * touches, then checks both the rows read back through DBHelper and the reader's own in-memory
 * lists. setUp builds a fresh database, adds the archive to the collection, opens the reader on it
 * and lays the window out. The helpers call ComicFiles.idle after each click so the assertions see
 * settled state. The details panel is reached through tabList, which returns the list of the pager
 * page in view: tab 0 holds bookmarks, tab 1 notes and ink.
 */
package ru.evsatix.kiosk.comics;

import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookmarks, page notes and ink while reading, and the details panel's tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderBookmarksAndNotesTest {

    /**
     * Rebuilt before every test by setUp, so no bookmark, note or ink row carries over between
     * tests.
     */
    private DBHelper db;
    /**
     * The collection entry for the generated archive; its id keys every bookmark, note and ink
     * lookup below.
     */
    private Document doc;
    /**
     * rowDeletedWhileThumbnailsAreQueued replaces this with a second reader opened after rows are
     * inserted directly, so the helpers then act on that one.
     */
    private ReaderActivity activity;

    @Before
    public void setUp() throws Exception {
        db = ComicFiles.freshDb();
        // The archive is written under the emulated external storage's Download folder; the tests
        // use page indexes up to 3.
        File file = ComicFiles.cbz(new File(Environment.getExternalStorageDirectory(), "Download/Notes.cbz"), 4);
        doc = FileHelper.addFileToCollection(RuntimeEnvironment.getApplication(), file, db, false);
        // openIntent comes from ReaderActivityTest, so the reader starts as it does there; setup
        // drives the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(ReaderActivity.class, ReaderActivityTest.openIntent(doc)).setup().get();
        // Gives the views a real size so that clicks and fractional touches land on measured
        // views.
        layout();
    }

    private void layout() {
        // Three rounds of measure, layout and idle, so views added or resized by work that ran
        // during one idle are measured again in the next.
        for (int i = 0; i < 3; i++) {
            View root = activity.getWindow().getDecorView();
            // Exactly 1080 by 1920 pixels; touch converts its fractions against the sizes this
            // gives each view.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            ComicFiles.idle();
        }
    }

    private void click(View view) {
        // performClick returns false when no click listener ran, so a dead button fails the test
        // here rather than later.
        assertTrue(view.performClick());
        ComicFiles.idle();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void goTo(int page) {
        ReaderActivityTest.fragment(activity).setCurrentPage(page, true);
    }

    /** The list of the details panel's current tab. */
    private RecyclerView tabList(int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_details_pager);
        // false switches without smooth scrolling, so the pager's scroll offset is final before
        // the search below.
        pager.setCurrentItem(tab, false);
        layout();
        // Falls back to the first child, then takes the child whose left edge equals the pager's
        // scroll offset: with 1080-wide pages, tab 1 gives scrollX 1080 and the child laid out at
        // left 1080 wins.
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = pager.getChildAt(i);
            }
        }
        return (RecyclerView) page.findViewById(R.id.recycler_view);
    }

    /** A touch at a fraction of the view's width and height. */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Fractions become pixels: x 0.4 on a 1000-pixel-wide view is 400. The last argument is
        // the meta state, 0 for no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    @Test
    public void bookmarkIsListedJumpedToSharedAndDeleted() {
        // Page indexes are zero-based: this is the third page.
        goTo(2);
        click(R.id.bookmark_btn);
        // The button turns selected on a bookmarked page, and the row stores the index, not the
        // shown number.
        assertTrue(activity.findViewById(R.id.bookmark_btn).isSelected());
        assertEquals(2, db.getBookmarks(doc.getId()).get(0).getPage());

        // Moving away first makes the later jump back to page 2 a real change.
        goTo(0);
        click(R.id.pages_btn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_details_container).getVisibility());
        RecyclerView list = tabList(0);
        assertEquals(1, list.getChildCount());
        View card = list.getChildAt(0);
        // Index 2 is shown as page 3.
        assertEquals("3 стр.", ((TextView) card.findViewById(R.id.page_number)).getText().toString());

        click(card.findViewById(R.id.btn_share_bookmark));
        // The share intent is read from the application shadow's record of started activities and
        // must carry a stream.
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertNotNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));

        click(card.findViewById(R.id.preview_grid_image));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_details_container).getVisibility());
        assertEquals(2, activity.getCurPage());
        // The shown width must match page 2's width, so the image changed along with the index.
        assertEquals(ComicFiles.pageWidth(2), ReaderActivityTest.shownWidth(activity));

        click(R.id.pages_btn);
        // The row is deleted from the database at once, while the panel is still open.
        click(tabList(0).getChildAt(0).findViewById(R.id.btn_delete_bookmark));
        assertTrue(db.getBookmarks(doc.getId()).isEmpty());
        click(R.id.ib_details_back_btn);
        // The reader's bookmark array and the button state are checked only after the panel is
        // closed.
        assertEquals(0, activity.getBookmarks().length);
        assertTrue(!activity.findViewById(R.id.bookmark_btn).isSelected());

        // Sharing the current page works with no bookmark on it.
        click(R.id.page_share_btn);
        assertEquals(Intent.ACTION_SEND, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void pageNoteAndInkAreStoredListedAndDeleted() {
        goTo(1);
        click(R.id.text_note_btn);
        EditText edit = (EditText) activity.findViewById(R.id.page_text_note_edit);
        // Leading and trailing spaces are stored trimmed, as the next check shows.
        edit.setText("  Хороший кадр ");
        // Leaving the editor is the step that saves the note.
        click(R.id.page_text_note_back);
        assertEquals("Хороший кадр", db.getPageTextNoteForPage(doc.getId(), 1).getText());

        click(R.id.marker_note_btn);
        View page = activity.findViewById(R.id.page_view);
        // One stroke from 40% to 60% across and down the page view.
        touch(page, MotionEvent.ACTION_DOWN, 0.4f, 0.4f);
        touch(page, MotionEvent.ACTION_MOVE, 0.6f, 0.6f);
        touch(page, MotionEvent.ACTION_UP, 0.6f, 0.6f);
        // Turning to page 3 comes before page 1's ink layer is read from the database.
        goTo(3);
        InkAnnotLayer ink = db.getInkAnnotLayer(doc.getId(), 1);
        assertNotNull(ink);
        click(R.id.marker_mode_back_btn);

        click(R.id.pages_btn);
        RecyclerView notes = tabList(1);
        // Two rows: the text note first, the ink layer second.
        assertEquals(2, notes.getChildCount());
        assertEquals("Хороший кадр", ((TextView) notes.getChildAt(0).findViewById(R.id.note_text)).getText().toString());
        // The ink row goes first; the tab is then fetched again because its list has changed, and
        // the remaining note is deleted.
        click(notes.getChildAt(1).findViewById(R.id.btn_delete_bookmark));
        click(tabList(1).getChildAt(0).findViewById(R.id.btn_delete_bookmark));
        assertNull(db.getInkAnnotLayer(doc.getId(), 1));
        assertTrue(db.getPageTextNoteForFile(doc.getId()).isEmpty());
        click(R.id.ib_details_back_btn);
        assertEquals(0, activity.getDocPageTextNotes().size());
        assertTrue(activity.getDocInkNotes().isEmpty());
    }

    @Test
    public void emptiedNoteAndFullyErasedInkAreDeleted() {
        // Page index 0, where the reader opens: a one-letter note is saved first.
        click(R.id.text_note_btn);
        ((EditText) activity.findViewById(R.id.page_text_note_edit)).setText("x");
        click(R.id.page_text_note_back);
        click(R.id.text_note_btn);
        // Clearing and then leaving the editor deletes the row instead of storing empty text.
        click(R.id.page_text_note_clear);
        click(R.id.page_text_note_back);
        assertNull(db.getPageTextNoteForPage(doc.getId(), 0));

        click(R.id.marker_note_btn);
        View page = activity.findViewById(R.id.page_view);
        // A tap with no move still stores an ink layer.
        touch(page, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(page, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        click(R.id.marker_mode_back_btn);
        assertNotNull(db.getInkAnnotLayer(doc.getId(), 0));
        click(R.id.marker_note_btn);
        // These clicks come before erase mode; the erase tap then hits the same point as the drawn
        // dot.
        click(R.id.thin_btn);
        click(R.id.thin3_btn);
        click(R.id.marker_mode_erase_btn);
        touch(page, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(page, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        // Once every stroke is erased, leaving marker mode removes the layer row.
        click(R.id.marker_mode_back_btn);
        assertNull(db.getInkAnnotLayer(doc.getId(), 0));
    }

    @Test
    public void rowDeletedWhileThumbnailsAreQueued() throws Exception {
        // Pages 1 and 2 each get a bookmark and a note written straight to the database: two rows
        // in each tab.
        for (int p = 1; p < 3; p++) {
            db.addBookmark(new Bookmark(-1, doc.getId(), p));
            db.addPageTextNote(new PageTextNote(doc.getId(), p, "n" + p));
        }
        // A new reader is opened so that it reads these rows when it starts.
        activity = Robolectric.buildActivity(ReaderActivity.class, ReaderActivityTest.openIntent(doc)).setup().get();
        PausedExecutorService background = new PausedExecutorService();
        // From here, AsyncTask work waits in this executor until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(R.id.pages_btn);
        RecyclerView bookmarks = tabList(0);
        RecyclerView notes = tabList(1);
        // Both first rows are deleted without idling, so their queued tasks have not run yet.
        assertTrue(bookmarks.getChildAt(0).findViewById(R.id.btn_delete_bookmark).performClick());
        assertTrue(notes.getChildAt(0).findViewById(R.id.btn_delete_bookmark).performClick());
        // the second rows' thumbnails are drawn after the first rows are gone
        background.runAll();
    }
}
