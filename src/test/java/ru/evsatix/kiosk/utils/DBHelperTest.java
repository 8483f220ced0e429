/*
 * Exercises DBHelper's storage of documents, folders, bookmarks, page and text notes, and ink
 * layers against a database emptied by TestDb.reset before each test. Several tests pin down
 * deduplication: a second bookmark or page note for the same page adds no row, and a second ink
 * layer for a page replaces the first under the same id. Folder id -1 stands for the top level, as
 * the calls to getFoldersByParentFolderId(-1) and getCollectionDocumentsByParentFolderId(-1) show.
 */
package ru.evsatix.kiosk.utils;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import ru.evsatix.kiosk.TestDb;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.Folder;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.apv.models.TextNote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        db = DBHelper.getInstance(ctx);
    }

    /**
     * Adds a document under /sdcard/Kiosk with the given parent folder (-1 for top level) and
     * copies the stored id onto it.
     */
    private Document newDocument(String name, long folder) {
        Document doc = new Document(new File("/sdcard/Kiosk/" + name), Uri.parse("file:///sdcard/Kiosk/" + name), name, folder);
        doc.setId(db.addDocument(doc));
        return doc;
    }

    @Test
    public void documentsAreStoredReturnedUpdatedAndDeleted() {
        Document doc = newDocument("issue.pdf", -1);
        Document stored = db.getDocumentById(doc.getId());
        // The stored name drops the extension: "issue.pdf" reads back as name "issue" and
        // extension "pdf".
        assertEquals("issue", stored.getName());
        assertEquals("pdf", stored.getExtension());
        assertEquals(Uri.parse("file:///sdcard/Kiosk/issue.pdf"), stored.getUri());

        stored.setLastSessionPage(7);
        stored.setMd5("abc");
        // updateDocument returns the number of rows changed, here the one row.
        assertEquals(1, db.updateDocument(stored));
        assertEquals(7, db.getDocumentById(doc.getId()).getLastSessionPage());
        assertEquals("abc", db.getDocumentById(doc.getId()).getMd5());
        // Setting the page directly overrides the 7 written by updateDocument.
        assertEquals(1, db.setLastSessionPageForDocument(doc.getId(), 3));
        assertEquals(3, db.getDocumentById(doc.getId()).getLastSessionPage());

        db.deleteDocument(doc.getId());
        assertNull(db.getDocumentById(doc.getId()));
        // Empty because the reset database held only this document.
        assertTrue(db.getAllDocuments().isEmpty());
    }

    @Test
    public void foldersHoldTheDocumentsFiledUnderThem() {
        Folder folder = new Folder("Comics", -1);
        folder.setId(db.addFolder(folder));
        newDocument("a.cbz", folder.getId());
        newDocument("b.pdf", -1);

        List<Folder> top = db.getFoldersByParentFolderId(-1);
        assertEquals(1, top.size());
        assertEquals("Comics", top.get(0).getName());
        // a.cbz is the one child of Comics, and b.pdf is the one top-level collection document;
        // the count of all collection documents sees both, whatever their folder.
        assertEquals(1, top.get(0).getChildItems().size());
        assertEquals(1, db.getCollectionDocumentsByParentFolderId(-1).size());
        assertEquals(2, db.getAllCollectionDocuments().size());

        folder.setName("Manga");
        assertEquals(1, db.updateFolder(folder));
        assertEquals("Manga", db.getFolderById(folder.getId()).getName());
        // deleteFolder takes the Folder itself rather than its id.
        db.deleteFolder(folder);
        assertNull(db.getFolderById(folder.getId()));
    }

    @Test
    public void oneBookmarkPerPage() {
        db.addBookmark(new Bookmark(-1, 5, 2));
        // Document 5, page 2 is added twice, so only the page 2 and page 4 bookmarks remain and
        // the count is 2.
        db.addBookmark(new Bookmark(-1, 5, 2));
        db.addBookmark(new Bookmark(-1, 5, 4));
        List<Bookmark> marks = db.getBookmarks(5);
        assertEquals(2, marks.size());
        db.deleteBookmark(marks.get(0).getId());
        // Bookmarks can be deleted by id or by document and page; the test uses both ways, so both
        // are covered.
        db.deleteBookmark(5, 4);
        assertTrue(db.getBookmarks(5).isEmpty());
    }

    @Test
    public void pageNoteIsOnePerPageAndKeepsItsIdThroughEdits() {
        PageTextNote note = new PageTextNote(9, 1, "first");
        db.addPageTextNote(note);
        // A second note for document 9, page 1 must not add a row.
        db.addPageTextNote(new PageTextNote(9, 1, "second"));
        assertEquals(1, db.getPageTextNoteForFile(9).size());

        note.setText("edited");
        db.updatePageTextNote(note.getId(), note);
        note.setText("edited again");
        // The second update reuses note.getId(). It reaches the row only if the first update kept
        // that id, which the final text checks.
        db.updatePageTextNote(note.getId(), note);
        List<PageTextNote> notes = db.getPageTextNoteForFile(9);
        assertEquals(1, notes.size());
        assertEquals("edited again", notes.get(0).getText());

        db.deletePageTextNote(note.getId());
        assertTrue(db.getPageTextNoteForFile(9).isEmpty());
    }

    @Test
    public void textNotesKeepTheirRectAndIdThroughEdits() {
        TextNote note = new TextNote(-1, 9, 2, "selected", "note", new RectF(1, 2, 3, 4));
        db.addTextNote(note);
        note.setText("edited");
        db.updateTextNote(note.getId(), note);
        // Repeating the update must not add a row. The selected text and the rectangle, set only
        // at creation, must come back unchanged.
        db.updateTextNote(note.getId(), note);
        List<TextNote> notes = db.getTextNoteForFile(9);
        assertEquals(1, notes.size());
        assertEquals("edited", notes.get(0).getText());
        assertEquals("selected", notes.get(0).getSelectedText());
        assertEquals(new RectF(1, 2, 3, 4), notes.get(0).getRectF());
        db.deleteTextNote(note.getId());
        assertTrue(db.getTextNoteForPage(9, 2).isEmpty());
    }

    @Test
    public void inkLayerIsReplacedInPlaceAndReturnsTheStoredId() {
        long id = db.addInkAnnotLayer(new InkAnnotLayer(-1, 3, 9, new byte[]{1}));
        long again = db.addInkAnnotLayer(new InkAnnotLayer(-1, 3, 9, new byte[]{2}));
        // For the same page 3 of document 9, the second add returns the first layer's id, and its
        // bytes {2} replace {1}.
        assertEquals(id, again);
        // The map is keyed by page number.
        HashMap<Integer, InkAnnotLayer> layers = db.getInkAnnotLayersForDoc(9);
        assertEquals(1, layers.size());
        assertArrayEquals(new byte[]{2}, layers.get(3).getBytes());

        db.delInkAnnotLayer(again);
        assertNull(db.getInkAnnotLayer(9, 3));
    }

    @Test
    public void clearDocumentDropsItsAnnotationsOnly() {
        Document doc = newDocument("c.pdf", -1);
        db.addBookmark(new Bookmark(-1, doc.getId(), 1));
        db.addPageTextNote(new PageTextNote(doc.getId(), 1, "n"));
        // A bookmark on the next document id is the control that must survive the clear.
        db.addBookmark(new Bookmark(-1, doc.getId() + 1, 1));
        db.clearDocument(doc);
        assertTrue(db.getBookmarks(doc.getId()).isEmpty());
        assertTrue(db.getPageTextNoteForFile(doc.getId()).isEmpty());
        assertFalse(db.getBookmarks(doc.getId() + 1).isEmpty());
        // Clearing drops the annotations but keeps the document itself in the collection.
        assertTrue(db.documentAlreadyInCollection(Uri.parse("file:///sdcard/Kiosk/c.pdf")));
    }
}
