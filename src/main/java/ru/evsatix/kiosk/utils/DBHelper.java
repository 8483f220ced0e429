/*
 * Stores local data for documents in one SQLite database: document records, folders, bookmarks,
 * two kinds of text notes, and per-page ink bitmaps. A single shared helper, obtained through
 * getInstance, opens the database file. It creates all six tables on first use and moves older
 * schemas forward column by column in onUpgrade. Most public methods fetch the readable or
 * writable database themselves, run one or a few statements, and turn rows into model objects
 * through private cursor mappers that look columns up by name. Annotation rows point at their
 * document through doc_id, and folders and documents form a tree through parent_folder_id.
 */
package ru.evsatix.kiosk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.Folder;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.apv.models.TextNote;

/**
 * Extends SQLiteOpenHelper, so the file is opened lazily on the first getReadableDatabase or
 * getWritableDatabase call. The framework then chooses onCreate, onUpgrade or onDowngrade by
 * comparing the version stored in the file with DATABASE_VERSION.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    /**
     * Schema version written into the file. Raising it makes the framework call onUpgrade with the
     * old number, so each increase needs a matching case in that switch and the new column in the
     * CREATE statements below.
     */
    public static final int DATABASE_VERSION  = 8;

    /**
     * Bookmarks hold only a document id and a page. addBookmark removes any existing row for the
     * same pair before inserting, so through that method each page has at most one bookmark.
     */
    private static final String SQL_CREATE_BOOKMARKS = "CREATE TABLE bookmark("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "doc_id INTEGER NOT NULL, "
            + "page INTEGER NOT NULL"
            + ");";

    /**
     * One free-text note per document page. filepath is kept next to doc_id and lookups exist for
     * either column. addPageTextNote skips the insert when a row for the same doc_id and page is
     * already there.
     */
    private static final String SQL_CREATE_PAGE_TEXT_NOTES = "CREATE TABLE page_text_note("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "filepath TEXT, "
            + "doc_id INTEGER NOT NULL, "
            + "page INTEGER NOT NULL, "
            + "text TEXT NOT NULL"
            + ");";

    /**
     * Notes tied to a text selection. The selection's rectangle on the page is stored as four REAL
     * columns and reassembled into a RectF by getTextNoteFromCursor. Several of these may share a
     * page.
     */
    private static final String SQL_CREATE_TEXT_NOTES = "CREATE TABLE text_note("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "filepath TEXT, "
            + "doc_id INTEGER NOT NULL, "
            + "page INTEGER NOT NULL, "
            + "selected_text TEXT NOT NULL, "
            + "note TEXT NOT NULL, "
            + "left REAL NOT NULL, "
            + "top REAL NOT NULL, "
            + "right REAL NOT NULL, "
            + "bottom REAL NOT NULL"
            + ");";

    /**
     * Full current schema for a fresh database. It must list every column the ALTER steps add,
     * because a new install runs only onCreate and never onUpgrade. Flags such as is_new,
     * has_thumbnail, digest and is_from_online_catalogue are stored as 1 or 0. Rows that never set
     * the catalogue ids or the parent folder read back -1.
     */
    private static final String SQL_CREATE_DOCUMENTS = "CREATE TABLE document("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT NOT NULL, "
            + "extension TEXT, "
            + "filename TEXT, "
            + "filepath TEXT, "
            + "source_filepath TEXT, "
            + "uri TEXT, "
            + "pages INTEGER, "
            + "last_session_page INTEGER, "
            + "is_new INTEGER, "
            + "has_thumbnail INTEGER, "
            + "digest INTEGER NOT NULL, "
            + "digest_article_id INTEGER, "
            + "parent_folder_id INTEGER NOT NULL DEFAULT -1, "
            + "added_at INTEGER, "
            + "is_from_online_catalogue INTEGER NOT NULL DEFAULT 0, "
            + "md5 TEXT, "
            + "online_catalogue_url TEXT, "
            + "online_catalogue_status INTEGER NOT NULL DEFAULT -1, "
            + "online_catalogue_issue_id INTEGER NOT NULL DEFAULT -1, "
            + "online_catalogue_issue_name TEXT, "
            + "online_catalogue_magazine_name TEXT, "
            + "online_catalogue_file_id INTEGER NOT NULL DEFAULT -1, "
            + "online_catalogue_downloader_id INTEGER NOT NULL DEFAULT -1, "
            + "online_catalogue_cover_url TEXT, "
            + "date_as_read INTEGER, "
            + "service_codes TEXT "
            + ");";

    /**
     * One bitmap per document page, stored as bytes in the bmp column and read back with getBlob.
     * addInkAnnotLayer keeps this to one row per document and page by updating an existing row
     * instead of inserting another.
     */
    private static final String SQL_CREATE_INK_ANNOT_LAYER = "CREATE TABLE ink_annot_layer("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "doc_id INTEGER NOT NULL, "
            + "filepath TEXT NOT NULL, "
            + "page INTEGER NOT NULL, "
            + "bmp BMP"
            + ");";

    /**
     * Folders nest through parent_folder_id, the same column documents use to sit inside a folder.
     * getFoldersByParentFolderId reads one level of this tree at a time.
     */
    private static final String SQL_CREATE_FOLDERS = "CREATE TABLE folder("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT NOT NULL, "
            + "parent_folder_id INTEGER NOT NULL DEFAULT -1, "
            + "added_at INTEGER NOT NULL DEFAULT 0, "
            + "last_modified_at INTEGER NO NULL DEFAULT 0"
            + ");";

    private static final String SQL_DELETE_BOOKMARKS = "DROP TABLE IF EXISTS bookmark";
    private static final String SQL_DELETE_TEXT_NOTES = "DROP TABLE IF EXISTS text_note";
    private static final String SQL_DELETE_PAGE_TEXT_NOTES = "DROP TABLE IF EXISTS page_text_note";
    private static final String SQL_DELETE_DOCUMENTS = "DROP TABLE IF EXISTS document";
    private static final String SQL_DELETE_INK_ANNOT_LAYER = "DROP TABLE IF EXISTS ink_annot_layer";
    private static final String SQL_DELETE_FOLDERS = "DROP TABLE IF EXIST folder";

    /**
     * Each ALTER adds one column that the CREATE statements above already contain, and onUpgrade
     * applies them according to the starting version. SQLite rejects adding a NOT NULL column
     * without a non-null default, which is why every NOT NULL column added here carries a DEFAULT.
     * Existing rows receive that default value.
     */
    private static final String ALTER_DOCUMENTS_TABLE_ADD_SOURCE_FILEPATH_COLUMN = "ALTER TABLE document ADD COLUMN source_filepath TEXT;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_DIGEST_COLUMN = "ALTER TABLE document ADD COLUMN digest INTEGER NOT NULL DEFAULT 0;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_DIGEST_ARTICLE_ID_COLUMN = "ALTER TABLE document ADD COLUMN digest_article_id INTEGER;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_URI_COLUMN = "ALTER TABLE document ADD COLUMN uri TEXT;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_PARENT_FOLDER_COLUMN = "ALTER TABLE document ADD COLUMN parent_folder_id INTEGER NOT NULL DEFAULT -1;";
    /**
     * Notes stored before this step get doc_id -1, so lookups by document id do not find them,
     * while lookups by filepath still do.
     */
    private static final String ALTER_TEXT_NOTES_TABLE_ADD_DOC_ID_COLUMN = "ALTER TABLE text_note ADD COLUMN doc_id INTEGER NOT NULL DEFAULT -1;";
    private static final String ALTER_PAGE_TEXT_NOTES_TABLE_ADD_DOC_ID_COLUMN = "ALTER TABLE page_text_note ADD COLUMN doc_id INTEGER NOT NULL DEFAULT -1;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_EXTENSION_COLUMN = "ALTER TABLE document ADD COLUMN extension TEXT;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_MD5_COLUMN = "ALTER TABLE document ADD COLUMN md5 TEXT;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_IS_FROM_ONLINE_CATALOGUE_COLUMN = "ALTER TABLE document ADD COLUMN is_from_online_catalogue INTEGER NOT NULL DEFAULT 0;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_URL_COLUMN = "ALTER TABLE document ADD COLUMN online_catalogue_url TEXT;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_STATUS_COLUMN = "ALTER TABLE document ADD COLUMN online_catalogue_status INTEGER NOT NULL DEFAULT -1;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_ISSUE_ID_COLUMN = "ALTER TABLE document ADD COLUMN online_catalogue_issue_id INTEGER NOT NULL DEFAULT -1;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_ISSUE_NAME_COLUMN = "ALTER TABLE document ADD COLUMN online_catalogue_issue_name TEXT;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_MAGAZINE_NAME_COLUMN = "ALTER TABLE document ADD COLUMN online_catalogue_magazine_name TEXT;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_FILE_ID_COLUMN = "ALTER TABLE document ADD COLUMN online_catalogue_file_id INTEGER NOT NULL DEFAULT -1;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_DOWNLOADER_ID_COLUMN = "ALTER TABLE document ADD COLUMN online_catalogue_downloader_id INTEGER NOT NULL DEFAULT -1;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_COVER_URL_COLUMN = "ALTER TABLE document ADD COLUMN online_catalogue_cover_url TEXT;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_DATE_AS_READ_COLUMN = "ALTER TABLE document ADD COLUMN date_as_read INTEGER;";
    private static final String ALTER_DOCUMENTS_TABLE_ADD_SERVICE_CODES = "ALTER TABLE document ADD COLUMN service_codes TEXT;";

    /**
     * Process-wide instance shared by all callers, so every caller works through the same open
     * database connection.
     */
    private static DBHelper sInstance;
    /**
     * Synchronized so two threads calling at once cannot construct two helpers on the same file.
     * The application context is passed so the helper does not keep the Activity or other
     * short-lived context it was first requested from.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain a helper. The file name and version are
     * fixed here, and the null factory selects the default cursor type.
     */
    private DBHelper(Context context) {
        super(context, "KioskPDFReader.db", null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        Log.d("DATABASE_LOG", "onConfigure");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("DATABASE_LOG", "onCreate");
        // Runs only when the file has no schema yet. All six tables are made directly at the
        // current version, so no upgrade step follows on a new install.
        db.execSQL(SQL_CREATE_BOOKMARKS);
        db.execSQL(SQL_CREATE_PAGE_TEXT_NOTES);
        db.execSQL(SQL_CREATE_TEXT_NOTES);
        db.execSQL(SQL_CREATE_DOCUMENTS);
        db.execSQL(SQL_CREATE_INK_ANNOT_LAYER);
        db.execSQL(SQL_CREATE_FOLDERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DATABASE_LOG", "onUpgrade. oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        // Each case falls through so every later migration step is applied as well
        switch (oldVersion) {
            // Example: a stored version of 5 enters at case 5 and adds the md5 and
            // online-catalogue columns, then date_as_read, then service_codes, leaving the file at
            // version 8. A stored version of 7 runs only the service_codes step.
            case 1:
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_SOURCE_FILEPATH_COLUMN);
            case 2:
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_DIGEST_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_DIGEST_ARTICLE_ID_COLUMN);
            case 3:
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_URI_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_PARENT_FOLDER_COLUMN);
                // The folder table first appears at version 4, so a database upgrading from
                // version 3 or earlier creates it here.
                db.execSQL(SQL_CREATE_FOLDERS);
            case 4:
                db.execSQL(ALTER_TEXT_NOTES_TABLE_ADD_DOC_ID_COLUMN);
                db.execSQL(ALTER_PAGE_TEXT_NOTES_TABLE_ADD_DOC_ID_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_EXTENSION_COLUMN);
            case 5:
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_MD5_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_IS_FROM_ONLINE_CATALOGUE_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_URL_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_STATUS_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_ISSUE_ID_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_ISSUE_NAME_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_MAGAZINE_NAME_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_FILE_ID_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_DOWNLOADER_ID_COLUMN);
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_ONLINE_CATALOGUE_COVER_URL_COLUMN);
            case 6:
                db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_DATE_AS_READ_COLUMN);
            case 7:
                // Only this step is guarded. If adding service_codes fails, for instance because
                // the column is already present, the error is logged and the upgrade goes on to
                // finish instead of aborting the open.
                try {
                    db.execSQL(ALTER_DOCUMENTS_TABLE_ADD_SERVICE_CODES);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening a file whose stored version is above DATABASE_VERSION fails with this exception
        // instead of using a schema this code does not know.
        throw new SQLiteException("Can't downgrade database from version " +
            oldVersion + " to " + newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.d("DATABASE_LOG", "onOpen");
    }

    /**
     * Returns every bookmark row for the document in query order, or an empty list when there are
     * none.
     */
    public ArrayList<Bookmark> getBookmarks(long docId) {
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        Cursor cursor = null;

        String selectQuery = "SELECT * FROM bookmark WHERE doc_id=?";
        String[] selectionArgs = { String.valueOf(docId) };
        SQLiteDatabase db = getReadableDatabase();
        cursor = db.rawQuery(selectQuery, selectionArgs);

        // Only row reading is inside the try; the query above runs outside it, so a failing query
        // throws to the caller. A failure while mapping rows is logged, and the bookmarks read so
        // far are still returned.
        try {
            if (cursor.moveToFirst()) {
                do {
                    bookmarks.add(getBookmarkFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get bookmarks from database");
        } finally {
            // The finally block closes the cursor on both the normal and the failing path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bookmarks;
    }

    /**
     * Columns are found by name, so the mapping does not depend on where each column sits in the
     * table.
     */
    private Bookmark getBookmarkFromCursor(Cursor cursor) {
        return new Bookmark(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("doc_id")),
                cursor.getInt(cursor.getColumnIndex("page"))
        );
    }

    /**
     * Removes every bookmark for that document page whatever its _id. Zero matches is not an
     * error.
     */
    public void deleteBookmark(long docId, int page) {
        SQLiteDatabase db = getWritableDatabase();
        String selection = "doc_id=? AND page=?";
        String[] selectionArgs = { String.valueOf(docId), String.valueOf(page) };
        db.delete("bookmark", selection, selectionArgs);
    }

    public void deleteBookmark(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String selection = "_id=?";
        String[] selectionArgs = { String.valueOf(id) };
        db.delete("bookmark", selection, selectionArgs);
    }

    /**
     * Delete-then-insert keeps one row per document and page: adding page 3 of document 7 twice
     * leaves a single row, with a fresh _id. The new _id is not written back to the passed
     * bookmark.
     */
    public void addBookmark(Bookmark bookmark) {
        deleteBookmark(bookmark.getDocId(), bookmark.getPage());

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doc_id", bookmark.getDocId());
        values.put("page", bookmark.getPage());
        db.insert("bookmark", null, values);
    }

    /**
     * Hashes the path text joined with ':' and the file's current length in bytes, so the same
     * path yields a different value once the file's size changes. File.length gives 0 for a
     * missing file. Returns an empty string if the MD5 algorithm is unavailable.
     */
    private String nameToMD5(String name)
    {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        File f = new File(name);
        // For a path /sdcard/a.pdf holding 1024 bytes, the hashed text is "/sdcard/a.pdf:1024".
        name = name + ":" + f.length();
        md5.update(name.getBytes());
        byte[] digest = md5.digest();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            sb.append(Integer.toHexString(digest[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Acts only when no note exists yet for the note's doc_id and page. Otherwise it writes
     * nothing and leaves the note's id untouched, so changing a page's text requires deleting the
     * old row first, as the update methods do. A null filepath is stored as an empty string.
     */
    public void addPageTextNote(PageTextNote note) {
        SQLiteDatabase db = getWritableDatabase();

        PageTextNote curr = getPageTextNoteForPage(note.getDocId(), note.getPage());
        if(curr==null) {
            ContentValues values = new ContentValues();
            values.put("filepath", note.getFilepath() != null ? note.getFilepath() : "");
            values.put("doc_id", note.getDocId());
            values.put("page", note.getPage());
            values.put("text", note.getText());
            long id = db.insert("page_text_note", null, values);
            // The row id from insert, -1 on failure, is narrowed to int; the cast keeps the low 32
            // bits, so -1 stays -1.
            note.setId((int) id);
            Log.d(TAG, "addPageTextNote id = "+id + " note = " + note.toString());
        }
    }

    /**
     * The filepath column is not passed to the constructor; only id, document id, page and text
     * come from the row.
     */
    private PageTextNote getPageTextNoteFromCursor(Cursor cursor) {
        return new PageTextNote(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("doc_id")),
                cursor.getInt(cursor.getColumnIndex("page")),
                cursor.getString(cursor.getColumnIndex("text"))
        );
    }

    /**
     * Finds notes by stored filepath. A null or blank name returns an empty list without a query,
     * which also keeps it from matching rows whose null filepath was saved as an empty string.
     */
    public List<PageTextNote> getPageTextNoteForFile(String filename) {
        Cursor cursor = null;
        List<PageTextNote> notes = new ArrayList<>();

        if(filename==null || filename.trim().isEmpty()) return notes;

        String selectQuery = "SELECT * FROM page_text_note WHERE filepath=?";

        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, new String[]{filename});

        try {
            if (cursor.moveToFirst()) {
                do {
                    notes.add(getPageTextNoteFromCursor(cursor));
                    // Maps the same row a second time only to log it; the logged object is not the
                    // one added to the list.
                    Log.d("NOTE note", getPageTextNoteFromCursor(cursor).toString());
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Same read loop and error handling as the filepath overload, keyed on doc_id instead.
     */
    public List<PageTextNote> getPageTextNoteForFile(long docId) {
        Cursor cursor = null;
        List<PageTextNote> notes = new ArrayList<>();

        String selectQuery = "SELECT * FROM page_text_note WHERE doc_id=?";

        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(docId)});

        try {
            if (cursor.moveToFirst()) {
                do {
                    notes.add(getPageTextNoteFromCursor(cursor));
                    Log.d("NOTE note", getPageTextNoteFromCursor(cursor).toString());
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Returns the first matching row, or null if the page has no note; addPageTextNote does not
     * insert a second note for the same page. This method has no catch, so query or mapping errors
     * reach the caller.
     */
    public PageTextNote getPageTextNoteForPage(long docId, int page) {
        Cursor cursor = null;
        PageTextNote note = null;

        String selectQuery = "SELECT * FROM page_text_note WHERE doc_id=? AND page=?";

        SQLiteDatabase db = this.getReadableDatabase();

        cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(docId), String.valueOf(page)});

        if (cursor.moveToFirst()) {
            note = getPageTextNoteFromCursor(cursor);
        }
        cursor.close();

        return note;
    }

    /**
     * Delete and insert run as separate statements. Because of AUTOINCREMENT the note comes back
     * with a new _id, which is written back to the note.
     */
    public void updatePageTextNote(int id, PageTextNote note) {
        // Deleting first matters because addPageTextNote skips the insert while any row for the
        // note's document and page exists. The insert therefore happens only if the deleted row
        // was that page's note or the page had none.
        deletePageTextNote(id);
        addPageTextNote(note);
    }

    /**
     * Deletes by the given docId and the note's page, then inserts the note under its own doc_id.
     * With the old row gone, addPageTextNote's duplicate check passes. If docId differs from the
     * note's document, the row of docId is removed and the note lands under its own document.
     */
    public void updatePageTextNoteDoc(long docId, PageTextNote note) {
        deletePageTextNote(docId, note.getPage());
        addPageTextNote(note);
    }

    /**
     * The number of removed rows, 0 or 1 for a primary key, is only logged and not returned.
     */
    public void deletePageTextNote(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        int cnt = db.delete("page_text_note", "_id = ?",
                new String[] { String.valueOf(id) });

        Log.d(TAG, "deletePageTextNote cnt = " + cnt);
    }

    /**
     * Removes the note for one document page regardless of its _id; zero matches is not an error.
     */
    public void deletePageTextNote(long docId, int page) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("page_text_note", "doc_id = ? AND page = ?",
                new String[] { String.valueOf(docId), String.valueOf(page) });
    }

    /**
     * Unlike page notes, this always inserts, so several text notes can exist on one page. A null
     * filepath becomes an empty string, and the RectF edges go into four REAL columns.
     */
    public void addTextNote(TextNote note) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("filepath", note.getFilepath()!=null?note.getFilepath():"");
        values.put("doc_id", note.getDocId());
        values.put("page", note.getPage());
        values.put("selected_text", note.getSelectedText());
        values.put("note", note.getText());
        values.put("left", note.getRectF().left);
        values.put("top", note.getRectF().top);
        values.put("right", note.getRectF().right);
        values.put("bottom", note.getRectF().bottom);
        // The insert's row id, -1 on failure, is narrowed to int and set on the note.
        note.setId((int) db.insert("text_note", null, values));
    }

    /**
     * The four edges are read first and a new RectF is built, so each returned note has its own
     * rectangle. The filepath column is not read back.
     */
    private TextNote getTextNoteFromCursor(Cursor cursor) {
        float left = cursor.getFloat(cursor.getColumnIndex("left"));
        float top = cursor.getFloat(cursor.getColumnIndex("top"));
        float right = cursor.getFloat(cursor.getColumnIndex("right"));
        float bottom = cursor.getFloat(cursor.getColumnIndex("bottom"));

        return new TextNote(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("doc_id")),
                cursor.getInt(cursor.getColumnIndex("page")),
                cursor.getString(cursor.getColumnIndex("selected_text")),
                cursor.getString(cursor.getColumnIndex("note")),
                new RectF(left, top, right, bottom)
        );
    }

    /**
     * There is no blank check here, unlike the page-note lookup, so an empty name matches rows
     * whose null filepath was saved as an empty string. Mapping errors are logged and the notes
     * read so far are returned.
     */
    public List<TextNote> getTextNoteForFile(String filename) {
        Cursor cursor = null;
        List<TextNote> notes = new ArrayList<>();

        String selectQuery = "SELECT * FROM text_note WHERE filepath=?";

        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, new String[]{filename});

        try {
            if (cursor.moveToFirst()) {
                do {
                    notes.add(getTextNoteFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Same read loop and error handling as the filepath overload, keyed on doc_id.
     */
    public List<TextNote> getTextNoteForFile(long docId) {
        Cursor cursor = null;
        List<TextNote> notes = new ArrayList<>();

        String selectQuery = "SELECT * FROM text_note WHERE doc_id=?";

        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(docId)});

        try {
            if (cursor.moveToFirst()) {
                do {
                    notes.add(getTextNoteFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Returns all selection notes on one page in query order, or an empty list when there are
     * none.
     */
    public List<TextNote> getTextNoteForPage(long docId, int page) {
        Cursor cursor = null;
        List<TextNote> notes = new ArrayList<>();

        String selectQuery = "SELECT * FROM text_note WHERE doc_id=? AND page=?";

        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(docId), String.valueOf(page)});

        try {
            if (cursor.moveToFirst()) {
                do {
                    notes.add(getTextNoteFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Like the page-note update, this replaces the row, and the note gets the new _id.
     */
    public void updateTextNote(int id, TextNote note) {
        // addTextNote always inserts. If no row has this id, the delete removes nothing and the
        // call simply adds the note as a new row.
        deleteTextNote(id);
        addTextNote(note);
    }

    /**
     * Removes one note by row id; notes on the same page with other ids stay.
     */
    public void deleteTextNote(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("text_note", "_id = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Columns are found by name because upgraded databases have the ALTER-added columns at the end
     * of the table, while fresh ones follow the CREATE order, so positions differ between
     * installs. Integer flags become true only when the stored value is exactly 1.
     */
    private Document getDocumentFromCursor(Cursor cursor) {
        return new Document(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("extension")),
                cursor.getString(cursor.getColumnIndex("filename")),
                cursor.getString(cursor.getColumnIndex("filepath")),
                cursor.getString(cursor.getColumnIndex("source_filepath")),
                cursor.getString(cursor.getColumnIndex("uri")),
                cursor.getInt(cursor.getColumnIndex("pages")),
                cursor.getInt(cursor.getColumnIndex("last_session_page")),
                cursor.getInt(cursor.getColumnIndex("is_new")) == 1,
                cursor.getInt(cursor.getColumnIndex("has_thumbnail")) == 1,
                cursor.getInt(cursor.getColumnIndex("digest")) == 1,
                cursor.getInt(cursor.getColumnIndex("digest_article_id")),
                cursor.getLong(cursor.getColumnIndex("parent_folder_id")),
                cursor.getLong(cursor.getColumnIndex("added_at")),
                cursor.getString(cursor.getColumnIndex("md5")),
                cursor.getInt(cursor.getColumnIndex("is_from_online_catalogue")) == 1,
                cursor.getString(cursor.getColumnIndex("online_catalogue_url")),
                cursor.getInt(cursor.getColumnIndex("online_catalogue_status")),
                cursor.getInt(cursor.getColumnIndex("online_catalogue_issue_id")),
                cursor.getString(cursor.getColumnIndex("online_catalogue_issue_name")),
                cursor.getString(cursor.getColumnIndex("online_catalogue_magazine_name")),
                cursor.getInt(cursor.getColumnIndex("online_catalogue_file_id")),
                cursor.getInt(cursor.getColumnIndex("online_catalogue_downloader_id")),
                cursor.getString(cursor.getColumnIndex("online_catalogue_cover_url")),
                cursor.getLong(cursor.getColumnIndex("date_as_read")),
                cursor.getString(cursor.getColumnIndex("service_codes"))
        );
    }

    /**
     * Writes every column from the Document and returns the new row id, or -1 if the insert fails.
     * Null filename and filepath become empty strings. getUri() is dereferenced, so the document
     * needs a non-null Uri here. The Document's own id is not written; SQLite assigns _id.
     */
    public long addDocument(Document doc) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", doc.getName());
        values.put("extension", doc.getExtension());
        values.put("filename", doc.getFilename()!=null?doc.getFilename():"");
        values.put("filepath", doc.getFilepath()!=null?doc.getFilepath():"");
        values.put("source_filepath", doc.getSourceFilePath());
        values.put("uri", doc.getUri().toString());
        values.put("pages", doc.getPages());
        values.put("last_session_page", doc.getLastSessionPage());
        values.put("is_new", doc.isNew() ? 1 : 0);
        values.put("has_thumbnail", doc.hasThumbnail() ? 1 : 0);
        values.put("digest", doc.isDigest() ? 1 : 0);
        values.put("digest_article_id", doc.getDigestArticleId());
        values.put("parent_folder_id", doc.getParentFolderId());
        values.put("added_at", doc.getAddedAt());
        values.put("md5", doc.getMd5());
        values.put("is_from_online_catalogue", doc.isFromOnlineCatalogue() ? 1 : 0);
        values.put("online_catalogue_url", doc.getOnlineCatalogueUrl());
        values.put("online_catalogue_status", doc.getOnlineCatalogueStatus());
        values.put("online_catalogue_issue_id", doc.getOnlineCatalogueIssueId());
        values.put("online_catalogue_issue_name", doc.getOnlineCatalogueIssueName());
        values.put("online_catalogue_magazine_name", doc.getOnlineCatalogueMagazineName());
        values.put("online_catalogue_file_id", doc.getOnlineCatalogueFileId());
        values.put("online_catalogue_downloader_id", doc.getOnlineCatalogueDownloaderId());
        values.put("online_catalogue_cover_url", doc.getOnlineCatalogueCoverUrl());
        values.put("date_as_read", doc.getDateAsRead());
        values.put("service_codes", doc.getServiceCodesAsString());

        return db.insert("document", null, values);
    }

    /**
     * Removes only the document row. Its bookmarks, notes and ink layers stay until clearDocument
     * is called for it.
     */
    public void deleteDocument(long docId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("document", "_id = ?",
                new String[]{String.valueOf(docId)});
    }

    /**
     * Returns null when no row has this id.
     */
    public Document getDocumentById(long docId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "document",                             // The table to query
                null,                                   // The array of columns to return (pass null to get all)
                "_id = ?",                              // The columns for the WHERE clause
                new String[]{ String.valueOf(docId) },  // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null                                    // The sort order
        );
        Document document = null;
        // getCount is checked before moveToFirst, so an empty result leaves the document null
        // instead of mapping a row that does not exist.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            document = getDocumentFromCursor(cursor);
        }
        cursor.close();
        return document;
    }

    /**
     * Rows whose online_catalogue_issue_id is -1, the column default, also match a call with -1.
     * When several rows match, the first row the query yields is returned; when none match, the
     * result is null.
     */
    public Document getDocumentByIssueId(int issueId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "document",                             // The table to query
                null,                                   // The array of columns to return (pass null to get all)
                "online_catalogue_issue_id = ?",        // The columns for the WHERE clause
                new String[]{ String.valueOf(issueId) },          // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null                                    // The sort order
        );
        Document document = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            document = getDocumentFromCursor(cursor);
        }
        cursor.close();
        return document;
    }

    /**
     * Same lookup pattern on online_catalogue_downloader_id, returning the first matching row or
     * null.
     */
    public Document getDocumentByDownloaderId(int downloaderId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "document",                             // The table to query
                null,                                   // The array of columns to return (pass null to get all)
                "online_catalogue_downloader_id = ?",   // The columns for the WHERE clause
                new String[]{ String.valueOf(downloaderId) },     // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null                                    // The sort order
        );
        Document document = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            document = getDocumentFromCursor(cursor);
        }
        cursor.close();
        return document;
    }

    /**
     * The id arrives as a string and is bound as text, and SQLite applies the column's INTEGER
     * affinity to the comparison. For example, the string "42" matches a stored integer 42.
     */
    public Document getDocumentByDigestArticleId(String digestArticleId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "document",                             // The table to query
                null,                                   // The array of columns to return (pass null to get all)
                "digest_article_id = ?",                // The columns for the WHERE clause
                new String[]{ digestArticleId },     // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null                                    // The sort order
        );
        Document document = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            document = getDocumentFromCursor(cursor);
        }
        cursor.close();
        return document;
    }

    /**
     * Collection documents are those with digest = 0; digest rows are left out. An empty table
     * gives an empty list.
     */
    public List<Document> getAllCollectionDocuments() {
        SQLiteDatabase db = getReadableDatabase();
        List<Document> documents = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM document WHERE digest = 0;", null);
        if (cursor.moveToFirst()) {
            do {
                documents.add(getDocumentFromCursor(cursor));
            } while(cursor.moveToNext());
        }
        cursor.close();
        return documents;
    }

    /**
     * Returns documents typed as CollectionItem, the element type Folder.setChildItems receives in
     * getFoldersByParentFolderId. Only non-digest documents directly inside that folder are
     * included; passing -1 returns those whose parent_folder_id is -1.
     */
    public List<CollectionItem> getCollectionDocumentsByParentFolderId(long parentFolderId) {
        SQLiteDatabase db = getReadableDatabase();
        List<CollectionItem> documents = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM document WHERE digest = 0"
                + " AND parent_folder_id = " + parentFolderId + ";", null);
        if (cursor.moveToFirst()) {
            do {
                documents.add(getDocumentFromCursor(cursor));
            } while(cursor.moveToNext());
        }
        cursor.close();
        return documents;
    }

    /**
     * Includes digest documents as well. Both documentAlreadyInCollection checks scan this full
     * list.
     */
    public List<Document> getAllDocuments() {
        SQLiteDatabase db = getReadableDatabase();
        List<Document> documents = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM document",null);
        if (cursor.moveToFirst()) {
            do {
                documents.add(getDocumentFromCursor(cursor));
            } while(cursor.moveToNext());
        }
        cursor.close();
        return documents;
    }

    /**
     * Updates only last_session_page and returns the number of rows changed, which is 0 when no
     * document has this id.
     */
    public int setLastSessionPageForDocument(long docId, int lastSessionPage) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_session_page", lastSessionPage);

        return db.update("document", values,
                "_id = ?",
                new String[] { String.valueOf(docId) });
    }

    /**
     * Overwrites every column of the row whose _id equals doc.getId() with the Document's values,
     * using the same null handling as addDocument. Returns the count of rows changed, so 0 means
     * the id was not found.
     */
    public int updateDocument(Document doc) {
        SQLiteDatabase db = getWritableDatabase();

        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(doc.getId()) };
        ContentValues values = new ContentValues();
        values.put("name", doc.getName());
        values.put("extension", doc.getExtension());
        values.put("filename", doc.getFilename()!=null?doc.getFilename():"");
        values.put("filepath", doc.getFilepath()!=null?doc.getFilepath():"");
        values.put("source_filepath", doc.getSourceFilePath());
        values.put("uri", doc.getUri().toString());
        values.put("pages", doc.getPages());
        values.put("last_session_page", doc.getLastSessionPage());
        values.put("is_new", doc.isNew() ? 1 : 0);
        values.put("has_thumbnail", doc.hasThumbnail() ? 1 : 0);
        values.put("digest", doc.isDigest() ? 1 : 0);
        values.put("digest_article_id", doc.getDigestArticleId());
        values.put("parent_folder_id", doc.getParentFolderId());
        values.put("added_at", doc.getAddedAt());
        values.put("md5", doc.getMd5());
        values.put("is_from_online_catalogue", doc.isFromOnlineCatalogue() ? 1 : 0);
        values.put("online_catalogue_url", doc.getOnlineCatalogueUrl());
        values.put("online_catalogue_status", doc.getOnlineCatalogueStatus());
        values.put("online_catalogue_issue_id", doc.getOnlineCatalogueIssueId());
        values.put("online_catalogue_issue_name", doc.getOnlineCatalogueIssueName());
        values.put("online_catalogue_magazine_name", doc.getOnlineCatalogueMagazineName());
        values.put("online_catalogue_file_id", doc.getOnlineCatalogueFileId());
        values.put("online_catalogue_downloader_id", doc.getOnlineCatalogueDownloaderId());
        values.put("online_catalogue_cover_url", doc.getOnlineCatalogueCoverUrl());
        values.put("date_as_read", doc.getDateAsRead());
        values.put("service_codes", doc.getServiceCodesAsString());

        return db.update("document", values, selection, selectionArgs);
    }

    /**
     * The constructor takes id, page, document id and bytes in that order; filepath is not read.
     */
    private InkAnnotLayer getInkAnnotLayerFromCursor(Cursor cursor) {
        return new InkAnnotLayer(
                cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getInt(cursor.getColumnIndex("page")),
                cursor.getLong(cursor.getColumnIndex("doc_id")),
                cursor.getBlob(cursor.getColumnIndex("bmp"))
        );
    }

    /**
     * Upsert keyed on document and page. When a layer exists, only its bytes are replaced and its
     * existing id is returned, so the caller gets the id of the row already holding that page.
     * Otherwise the new row id is returned, or -1 if the insert fails.
     */
    public long addInkAnnotLayer(InkAnnotLayer layer) {
        Log.d("INKINK ADD", layer.toString());

        InkAnnotLayer currentLayer = getInkAnnotLayer(layer.getDocId(), layer.getPage());
        if (currentLayer != null) {
            // The stored layer keeps its id, document id and page; only the bitmap bytes come from
            // the argument.
            currentLayer.setBytes(layer.getBytes());
            updateInkAnnotLayer(currentLayer);
            return currentLayer.getId();
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doc_id", layer.getDocId());
        values.put("filepath", layer.getFilepath() != null ? layer.getFilepath() : "");
        values.put("page", layer.getPage());
        values.put("bmp", layer.getBytes());
        return db.insert("ink_annot_layer", null, values);
    }

    /**
     * Returns the first layer stored for that page, or null if the page has none.
     */
    public InkAnnotLayer getInkAnnotLayer(long docId, int page) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "ink_annot_layer",                      // The table to query
                null,                                   // The array of columns to return (pass null to get all)
                "doc_id = ? AND page = ?",              // The columns for the WHERE clause
                new String[]{ String.valueOf(docId), String.valueOf(page) },         // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null                                    // The sort order
        );
        InkAnnotLayer inkAnnotLayer = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            inkAnnotLayer = getInkAnnotLayerFromCursor(cursor);
        }
        cursor.close();
        return inkAnnotLayer;
    }

    /**
     * Keyed by page number. If two rows share a page, the one read later replaces the earlier one
     * in the map. Read errors are logged, and the map holds whatever was read before them.
     */
    public HashMap<Integer, InkAnnotLayer> getInkAnnotLayersForDoc(long docId) {
        Cursor cursor = null;
        HashMap<Integer, InkAnnotLayer> layers = new HashMap<>();

        String selectQuery = "SELECT * FROM ink_annot_layer WHERE doc_id=?";

        SQLiteDatabase db = this.getReadableDatabase();
        cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(docId)});

        try {
            if (cursor.moveToFirst()) {
                do {
                    InkAnnotLayer layer = getInkAnnotLayerFromCursor(cursor);
                    layers.put(layer.getPage(), layer);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get posts from database");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return layers;
    }

    /**
     * Deletes by row id. To remove a page's drawing, get its id from getInkAnnotLayer or
     * getInkAnnotLayersForDoc first.
     */
    public void delInkAnnotLayer(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("ink_annot_layer", "_id = ?",
                new String[]{ String.valueOf(id) });
    }

    /**
     * Rewrites doc_id, page, filepath and bytes of the row matching layer.getId() and returns the
     * number of rows changed. addInkAnnotLayer calls this with a layer just read from the table,
     * so its id names an existing row.
     */
    public int updateInkAnnotLayer(InkAnnotLayer layer) {
        Log.d("INKINK UPD", layer.toString());
        SQLiteDatabase db = getWritableDatabase();
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(layer.getId()) };
        ContentValues values = new ContentValues();
        values.put("doc_id", layer.getDocId());
        values.put("page", layer.getPage());
        values.put("filepath", layer.getFilepath()!=null?layer.getFilepath():"");
        values.put("bmp", layer.getBytes());

        return db.update("ink_annot_layer", values, selection, selectionArgs);
    }

    /**
     * Deletes all four annotation kinds for the document but leaves the document row itself, which
     * deleteDocument removes.
     */
    public void clearDocument(Document doc) {
        SQLiteDatabase db = getWritableDatabase();
        String[] whereArgs = { String.valueOf(doc.getId()) };

        db.delete("bookmark", "doc_id=?", whereArgs);
        db.delete("ink_annot_layer", "doc_id=?", whereArgs);
        db.delete("text_note", "doc_id=?", whereArgs);
        db.delete("page_text_note", "doc_id=?", whereArgs);
    }

    /**
     * Scans every stored document, digest ones included, comparing with File.equals, which
     * compares abstract path strings. Two different spellings of the same location therefore do
     * not match. Returns true if any document matches.
     */
    public boolean documentAlreadyInCollection(File file) {
        boolean alreadyInCollection = false;
        List<Document> documents = getAllDocuments();
        for (Document doc : documents) {
            if (file.equals(doc.getFile())) {
                alreadyInCollection = true;
            }
        }
        return alreadyInCollection;
    }

    /**
     * Same scan using Uri.equals, which compares the encoded string forms of the two URIs.
     */
    public boolean documentAlreadyInCollection(Uri uri) {
        boolean alreadyInCollection = false;
        List<Document> documents = getAllDocuments();
        for (Document doc : documents) {
            if (uri.equals(doc.getUri())) {
                alreadyInCollection = true;
            }
        }
        return alreadyInCollection;
    }

    /**
     * Maps all five folder columns by name; the child item list is not filled here.
     */
    private Folder getFolderFromCursor(Cursor cursor) {
        return new Folder(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getLong(cursor.getColumnIndex("parent_folder_id")),
                cursor.getLong(cursor.getColumnIndex("added_at")),
                cursor.getLong(cursor.getColumnIndex("last_modified_at"))
        );
    }

    /**
     * Inserts the folder with its own timestamps and parent, and returns the new row id, or -1 on
     * failure.
     */
    public long addFolder(Folder folder) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", folder.getName());
        values.put("parent_folder_id", folder.getParentFolderId());
        values.put("added_at", folder.getAddedAt());
        values.put("last_modified_at", folder.getLastModifiedAt());

        return db.insert("folder", null, values);
    }

    /**
     * Removes only the folder row. Documents and child folders that point at it through
     * parent_folder_id are left unchanged.
     */
    public void deleteFolder(Folder folder) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("folder", "_id = ?",
                new String[]{String.valueOf(folder.getId())});
    }

    /**
     * Returns null when no folder has this id.
     */
    public Folder getFolderById(long folderId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                "folder",                               // The table to query
                null,                                   // The array of columns to return (pass null to get all)
                "_id = ?",                              // The columns for the WHERE clause
                new String[]{ String.valueOf(folderId) },  // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null                                    // The sort order
        );
        Folder folder = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            folder = getFolderFromCursor(cursor);
        }
        cursor.close();
        return folder;
    }

    /**
     * Returns every folder at every level, without child items attached.
     */
    public List<Folder> getAllFolders() {
        SQLiteDatabase db = getReadableDatabase();
        List<Folder> folders = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM folder",null);
        if (cursor.moveToFirst()) {
            do {
                folders.add(getFolderFromCursor(cursor));
            } while(cursor.moveToNext());
        }
        cursor.close();
        return folders;
    }

    /**
     * Lists one level of folders under the given parent, then runs one document query per folder
     * to fill its child items. Each folder's children are therefore its non-digest documents only;
     * subfolders are not added. For example, a parent holding three folders costs four queries in
     * total.
     */
    public List<Folder> getFoldersByParentFolderId(long parentFolderId) {
        SQLiteDatabase db = getReadableDatabase();
        List<Folder> folders = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM folder"
                + " WHERE parent_folder_id = " + parentFolderId + ";", null);
        if (cursor.moveToFirst()) {
            do {
                folders.add(getFolderFromCursor(cursor));
            } while(cursor.moveToNext());
        }
        cursor.close();
        for (Folder folder : folders) {
            folder.setChildItems(getCollectionDocumentsByParentFolderId(folder.getId()));
        }
        return folders;
    }

    /**
     * Overwrites name, parent and both timestamps for the folder's id, so moving a folder means
     * changing its parent here. Returns the number of rows changed.
     */
    public int updateFolder(Folder folder) {
        SQLiteDatabase db = getWritableDatabase();
        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(folder.getId()) };
        ContentValues values = new ContentValues();
        values.put("name", folder.getName());
        values.put("parent_folder_id", folder.getParentFolderId());
        values.put("added_at", folder.getAddedAt());
        values.put("last_modified_at", folder.getLastModifiedAt());
        return db.update("folder", values, selection, selectionArgs);
    }
}
