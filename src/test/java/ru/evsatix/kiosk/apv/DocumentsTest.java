/*
 * Robolectric tests of documents on the main screen. Tapping a row opens the reader for its type
 * with the document id, and a document whose file is missing offers removal. The
 * bookmarks-and-notes screen lists only documents that have some and can clear the selected ones.
 * Document also keeps its extension, service codes and equality. setUp writes a one-page PDF and a
 * one-image CBZ under external storage and adds both at folder -1, and the tests start the
 * launcher and find rows by name through CollectionScreens.
 */
package ru.evsatix.kiosk.apv;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import ru.evsatix.kiosk.ComicFiles;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.comics.ReaderActivity;
import ru.evsatix.kiosk.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evsatix.kiosk.apv.CollectionScreens.*;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(Environment.getExternalStorageDirectory(), "docs");
    private DBHelper db;
    private Document pdf;
    private Document comic;

    @Before
    public void setUp() throws Exception {
        ReaderFiles.reset();
        db = DBHelper.getInstance(app);
        dir.mkdirs();
        pdf = addDoc(db, ReaderFiles.pdf(new File(dir, "Atlas.pdf"), new int[]{100, 200}), -1);
        comic = addDoc(db, ComicFiles.cbz(new File(dir, "Hero.cbz"), new String[]{"1.png"}, new byte[][]{{1}}), -1);
    }

    private Intent nextStarted() {
        // Starts made from the activity are read through the application's shadow.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappingADocumentOpensItsReaderAndAMissingOneCanBeRemoved() throws Exception {
        // Its file is deleted after the document is added, so the row leads to the missing-file
        // path.
        File goneFile = file(dir, "Gone.pdf", "x");
        Document gone = addDoc(db, goneFile, -1);
        goneFile.delete();
        MainActivityCommon activity = start(true);
        RecyclerView list = list(activity);

        row(list, "Atlas").performClick();
        Intent reader = nextStarted();
        assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(pdf.getId(), reader.getLongExtra("DocumentID", -1));

        // The DjVu document is added after the first start, so the launcher is started again for
        // it to be listed.
        Document djvu = addDoc(db, ReaderFiles.djvu(new File(dir, "Map.djvu"), new int[]{100, 100}), -1);
        activity = start(true);
        list = list(activity);
        row(list, "Map").performClick();
        assertEquals(djvu.getId(), nextStarted().getLongExtra("DocumentID", -1));

        row(list, "Hero").performClick();
        reader = nextStarted();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The comic reader's extra is "DocumentId", spelled differently from the "DocumentID" that
        // the PDF reader gets.
        assertEquals(comic.getId(), reader.getLongExtra("DocumentId", -1));

        shadowOf(app).clearNextStartedActivities(); // the starts' silent subscription checks
        row(list, "Gone").performClick();
        // A missing file starts nothing and shows a dialog instead. Its positive button deletes
        // the database row and the list drops the name.
        assertNull(nextStarted());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Файл не найден"));
        clickPositive();
        assertNull(db.getDocumentById(gone.getId()));
        assertFalse(names(list).contains("Gone"));
    }

    @Test
    public void bookmarksAndNotesListsDocumentsWithSomeOpensOneAndClearsTheSelected() throws Exception {
        addDoc(db, ReaderFiles.pdf(new File(dir, "Plain.pdf"), new int[]{50, 50}), -1);
        // Atlas gets a bookmark and Hero a page note, while Plain has neither, so only the first
        // two are listed.
        db.addBookmark(new Bookmark(0, pdf.getId(), 3));
        db.addPageTextNote(new PageTextNote(comic.getId(), 0, "page note"));
        MainActivityCommon activity = start(true);
        activity.findViewById(R.id.nav_bookmarks_and_notes).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(new HashSet<>(Arrays.asList("Atlas", "Hero")), new HashSet<>(names(list)));
        // The row counts bookmarks and notes separately; the page note belongs to Hero, so Atlas
        // shows zero notes.
        assertTrue(texts(row(list, "Atlas")).contains("Закладок: 1, заметок: 0"));

        row(list, "Atlas").performClick();
        Intent intent = nextStarted();
        assertEquals("ru.evsatix.kiosk.activities.BookmarksAndNotesOfDocument", intent.getComponent().getClassName());
        assertEquals(pdf.getId(), intent.getLongExtra("DocumentID", -1));
        row(list, "Hero").performClick();
        // A comic opens the comics variant of the screen.
        assertEquals("ru.evsatix.kiosk.activities.ComicsBookmarksAndNotesOfDocument", nextStarted().getComponent().getClassName());

        row(list, "Atlas").performLongClick();
        idle();
        // The action mode started by the long press is read from the fragment's private
        // mActionMode, and its remove item is run as if tapped.
        ActionMode mode = (ActionMode) field(activity.getFragmentManager().findFragmentById(R.id.content_frame), "mActionMode");
        mode.getMenu().performIdentifierAction(R.id.remove, 0);
        clickPositive();
        // Confirming clears Atlas's bookmarks and drops its row, while Hero's page note is left as
        // it was.
        assertTrue(db.getBookmarks(pdf.getId()).isEmpty());
        assertEquals(Collections.singletonList("Hero"), names(list));
        assertEquals(1, db.getPageTextNoteForFile(comic.getId()).size());
    }

    @Test
    public void documentKeepsItsExtensionFileAndServiceCodesAndHashesWithoutAFile() throws Exception {
        Document renamed = new Document(file(dir, "Scan.cbz", "x"));
        // The file is Scan.cbz but the name set is Atlas.pdf, and the extension reported is pdf,
        // so it follows the name that was set.
        renamed.setFilename("Atlas.pdf");
        assertEquals("pdf", renamed.getExtension());
        assertTrue(db.getDocumentById(pdf.getId()).fileExists());
        assertTrue(addDoc(db, file(dir, "Hero.cbr", "x"), -1).fileExists());

        // A document built without a file but with service codes a and b; storing, reading,
        // updating and reading it again must keep the list.
        Document issue = new Document("Issue", 1, "u", 1, "i", "m", 1, 1, "c", Arrays.asList("a", "b"));
        Document stored = db.getDocumentById(db.addDocument(issue));
        db.updateDocument(stored);
        assertEquals(Arrays.asList("a", "b"), db.getDocumentById(stored.getId()).getServiceCodes());

        Document noFile = new Document(null, Uri.EMPTY, "a.pdf", -1);
        // Two documents with no file, an empty Uri and the same name and folder are equal and hash
        // alike, since the set finds the second.
        assertTrue(new HashSet<>(Collections.singletonList(noFile)).contains(new Document(null, Uri.EMPTY, "a.pdf", -1)));
    }
}
