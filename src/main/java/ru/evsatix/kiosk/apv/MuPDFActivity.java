/*
 * Shows one page at a time of a document opened from an Intent's Uri, picking a DjVu, comic or PDF
 * core by file name, and lays a per-page ink bitmap over it for drawing. Bookmarks, page text
 * notes and ink layers are read from and written to DBHelper only once a Document record exists.
 * For a file from outside the collection, that record arrives later from AddToCollectionTask,
 * which reuses a document with the same MD5 or adds one. showPage is the hub: it saves pending
 * ink, clamps and renders the page, reloads that page's ink, and refreshes the label, bookmark
 * state and note panel. The details panel's fragments read back through the public getters and
 * hideDetails, and EventBus events keep the bookmark button and ink cache in step.
 */
package ru.evsatix.kiosk.apv;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.Note;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.events.DocumentAddedEvent;
import ru.evsatix.kiosk.events.InkAnnotLayerRemovedEvent;
import ru.evsatix.kiosk.events.PageBookmarkRemoveEvent;
import ru.evsatix.kiosk.fragments.BookmarksFragment2;
import ru.evsatix.kiosk.fragments.NotesFragment2;
import ru.evsatix.kiosk.models.DrawingUnit;
import ru.evsatix.kiosk.utils.ComicsUtils;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;
import ru.evsatix.kiosk.utils.MD5;

/**
 * The PDF and DjVu reader; comic archives (the CBZ made from a CBR) open too. It is started with
 * ACTION_VIEW, the file's Uri as data, "DocumentID" (long) and "go_to_page" (zero-based; -1 or
 * missing opens the page last read). Without "DocumentID" the file is added to the collection, in
 * the folder "ParentFolderID", unless a document with the same content is there already. Back
 * returns "document_id", "current_page_number" (one-based) and "max_page_number".
 */
public class MuPDFActivity extends AppCompatActivity {

    /**
     * Every page is rendered at this pixel height, with a width that keeps its aspect ratio; the
     * ink bitmap takes the same size.
     */
    private static final int RENDER_HEIGHT = 1280;
    /**
     * Marker colours as ARGB, cycled by the colour button; the first is the starting colour.
     */
    private static final int[] INK_COLORS = {0xFFFFEB3B, 0xFFF44336, 0xFF2196F3, 0xFF4CAF50};
    /**
     * Stroke widths in ink-bitmap pixels, cycled by the thickness button; the first is the
     * default.
     */
    private static final float[] INK_THICKNESS = {12f, 4f, 8f};

    /** Size of the first page; the bookmark and note lists size their thumbnails by it. */
    public PointF firstPageSize;

    /**
     * Set once in onCreate; when it stays null the activity finishes early, which is why onPause
     * and onDestroy check it.
     */
    private AbstractCore mCore;
    /**
     * Null until a database record is known, either from "DocumentID" or later from
     * AddToCollectionTask; the annotation features check it before touching the database.
     */
    private Document mDocument;
    private DBHelper mDbHelper;
    private String mFilename;
    private int mCurrentPage;
    /**
     * Sorted by page in loadAnnotations; final because getDocBookmarks hands out this same list.
     */
    private final ArrayList<Bookmark> mDocBookmarks = new ArrayList<>();
    /**
     * Ink layer per zero-based page; replaced as a whole by loadAnnotations, and kept in step by
     * saveInk, the delete button and the removal event.
     */
    private HashMap<Integer, InkAnnotLayer> mDocInkNotes = new HashMap<>();

    private ImageView mPageView;
    private ImageView mInkView;
    private TextView mPageNumber;
    private View mBookmarkBtn;
    private View mMarkerPanel;
    private View mPageTextNotePanel;
    private EditText mPageTextNoteEdit;
    private View mDetailsPanel;
    private TabLayout mDetailsTabLayout;
    private ViewPager mDetailsViewPager;

    /**
     * Sized like the rendered page; strokes are drawn straight into it, and saveInk encodes it.
     */
    private Bitmap mInkBitmap;
    /**
     * The stroke between a touch down and its up; null otherwise, so moves without a down draw
     * nothing.
     */
    private DrawingUnit mStroke;
    /**
     * Set by drawSegment and cleared when a layer is loaded or saved, so saveInk writes only pages
     * that were drawn on.
     */
    private boolean mInkChanged;
    private int mInkColor = INK_COLORS[0];
    private float mInkThickness = INK_THICKNESS[0];
    /**
     * When true, new strokes clear pixels instead of painting.
     */
    private boolean mErase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mupdf);
        mDbHelper = DBHelper.getInstance(this);
        findViews();

        Intent intent = getIntent();
        Uri uri = intent.getData();
        long documentId = intent.getLongExtra("DocumentID", -1);
        // -1 is the default for a missing extra, so only a given ID is looked up; the lookup
        // itself may still return null.
        if (documentId > -1) {
            mDocument = mDbHelper.getDocumentById(documentId);
        }
        // Called after mDocument is read, so fileName can fall back to the stored name.
        mFilename = fileName(uri);
        try {
            mCore = openCore(uri, mFilename);
        } catch (IOException e) {
            // A failure leaves mCore null, which the check below handles.
            e.printStackTrace();
        }
        // A core that failed or is not ready, such as a PDF that needs a password, ends the
        // activity with a message before any event registration.
        if (mCore == null || !mCore.isReady()) {
            Toast.makeText(this, R.string.reader_cannot_open, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mCore.setDisplayPages(1);
        firstPageSize = mCore.getPageSize(0);
        EventBus.getDefault().register(this);

        // Runs in the background; until it posts back, mDocument stays null and the annotation
        // buttons do nothing.
        if (mDocument == null && uri != null) {
            new AddToCollectionTask(uri, intent.getLongExtra("ParentFolderID", -1)).execute();
        }
        loadAnnotations();
        // An explicit non-negative "go_to_page" wins, else the last session page, else page 0. For
        // example, "go_to_page" 5 opens index 5, labelled page 6.
        int page = intent.getIntExtra("go_to_page", -1);
        if (page < 0) {
            page = mDocument != null ? mDocument.getLastSessionPage() : 0;
        }
        // After recreation, the page stored by onSaveInstanceState overrides both choices.
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("page", page);
        }
        // showPage clamps, so an out-of-range number opens the first or last page.
        showPage(page);
    }

    private void findViews() {
        mPageView = findViewById(R.id.page_view);
        mInkView = findViewById(R.id.ink_view);
        mPageNumber = findViewById(R.id.page_number);
        mBookmarkBtn = findViewById(R.id.bookmark_btn);
        mMarkerPanel = findViewById(R.id.marker_panel);
        mPageTextNotePanel = findViewById(R.id.page_text_note_panel);
        mPageTextNoteEdit = findViewById(R.id.page_text_note_edit);
        mDetailsPanel = findViewById(R.id.details_panel);
        mDetailsTabLayout = findViewById(R.id.details_tabLayout);
        mDetailsViewPager = findViewById(R.id.details_viewPager);

        // One listener serves every button and dispatches by view ID in onButton.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(v.getId());
            }
        };
        for (int id : new int[]{R.id.prev_btn, R.id.next_btn, R.id.bookmark_btn, R.id.text_note_btn,
                R.id.marker_note_btn, R.id.details_btn, R.id.marker_color_btn, R.id.marker_thin_btn,
                R.id.marker_erase_btn, R.id.marker_delete_btn, R.id.page_text_note_save,
                R.id.page_text_note_clear}) {
            findViewById(id).setOnClickListener(listener);
        }
        // Touches on the ink overlay go to onInkTouch, which ignores them unless the marker panel
        // is open.
        mInkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onInkTouch(event);
            }
        });
    }

    private void onButton(int id) {
        if (id == R.id.prev_btn) {
            // Prev and next rely on showPage clamping, so they stop at the first and last page.
            showPage(mCurrentPage - 1);
        } else if (id == R.id.next_btn) {
            showPage(mCurrentPage + 1);
        } else if (id == R.id.bookmark_btn) {
            toggleBookmark();
        } else if (id == R.id.text_note_btn) {
            togglePageTextNote();
        } else if (id == R.id.marker_note_btn) {
            if (mMarkerPanel.getVisibility() == View.VISIBLE) {
                // Closing the marker panel saves the page's ink first; it opens only with a
                // document record, because ink cannot be stored without one.
                saveInk();
                mMarkerPanel.setVisibility(View.GONE);
            } else if (mDocument != null) {
                mMarkerPanel.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.marker_color_btn) {
            // Choosing a colour also leaves erase mode.
            mInkColor = next(INK_COLORS, mInkColor);
            mErase = false;
        } else if (id == R.id.marker_thin_btn) {
            // The loop always finds a match because mInkThickness is only ever set from
            // INK_THICKNESS; the width then steps cyclically, 12 to 4 to 8 and back to 12.
            int i = 0;
            while (INK_THICKNESS[i] != mInkThickness) i++;
            mInkThickness = INK_THICKNESS[(i + 1) % INK_THICKNESS.length];
        } else if (id == R.id.marker_erase_btn) {
            mErase = !mErase;
            findViewById(R.id.marker_erase_btn).setSelected(mErase);
        } else if (id == R.id.marker_delete_btn) {
            // Drops the current page's cached and stored layer, then reloads a blank bitmap of the
            // same size.
            InkAnnotLayer layer = mDocInkNotes.remove(mCurrentPage);
            if (layer != null) {
                mDbHelper.delInkAnnotLayer(layer.getId());
            }
            loadInk(mInkBitmap.getWidth(), mInkBitmap.getHeight());
        } else if (id == R.id.details_btn) {
            showDetails();
        } else if (id == R.id.page_text_note_save) {
            savePageTextNote();
        } else if (id == R.id.page_text_note_clear) {
            // Deletes the stored note for this page, then empties and hides the panel.
            mDbHelper.deletePageTextNote(mDocument.getId(), mCurrentPage);
            mPageTextNoteEdit.setText("");
            mPageTextNotePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the value after current, wrapping around; a value not in the array gives the first.
     * With INK_COLORS, the last colour steps back to the first.
     */
    private static int next(int[] values, int current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    /**
     * The name that tells the file's type: the Uri's last segment when it has a known extension
     * (a CBR's cached CBZ has one), else the stored file name, else the provider's display name.
     */
    private String fileName(Uri uri) {
        // Tried first because a file Uri's segment usually carries the extension, while a content
        // Uri's often does not.
        String segment = uri == null ? null : uri.getLastPathSegment();
        if (segment != null && (ComicsUtils.isPdf(segment) || ComicsUtils.isDjvu(segment) || ComicsUtils.isComic(segment))) {
            return segment;
        }
        if (mDocument != null && mDocument.getFilename() != null && !mDocument.getFilename().isEmpty()) {
            return mDocument.getFilename();
        }
        if (uri != null && "content".equals(uri.getScheme())) {
            // The provider is queried only for content Uris, and the cursor is closed on every
            // path out.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                        return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Last resort: the segment even without a known extension, or an empty string.
        return segment == null ? "" : segment;
    }

    private AbstractCore openCore(Uri uri, String name) throws IOException {
        if (uri == null) {
            return null;
        }
        // The type is chosen by name alone: DjVu, then comic, and anything else is tried as a PDF
        // with an empty password.
        if (ComicsUtils.isDjvu(name)) {
            return new DjvuDocumentWrap(getApplicationContext(), uri);
        }
        if (ComicsUtils.isComic(name)) {
            return new ComicsCore(getApplicationContext(), uri);
        }
        return new PDFiumCore(getApplicationContext(), uri, "");
    }

    private void loadAnnotations() {
        // Cleared first, so with no document the list ends empty; the ink map is then left as it
        // was.
        mDocBookmarks.clear();
        if (mDocument == null) {
            return;
        }
        mDocBookmarks.addAll(mDbHelper.getBookmarks(mDocument.getId()));
        // Sorted ascending by page for the bookmark list.
        Collections.sort(mDocBookmarks, new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark a, Bookmark b) {
                return a.getPage() - b.getPage();
            }
        });
        // Replaces the map object, so later puts and removes act on the freshly read layers.
        mDocInkNotes = mDbHelper.getInkAnnotLayersForDoc(mDocument.getId());
    }

    private void showPage(int page) {
        // Saved before mCurrentPage changes, because saveInk stores the bitmap under the current
        // page.
        saveInk();
        // Clamps into 0 to count − 1. With 10 pages, 12 gives 9 and −1 gives 0.
        mCurrentPage = Math.max(0, Math.min(page, mCore.countPages() - 1));
        PointF size = mCore.getPageSize(mCurrentPage);
        int h = RENDER_HEIGHT;
        // Width keeps the aspect ratio: a 612 by 792 point page gives round(1280 × 612 / 792) =
        // 989 pixels, never less than 1.
        int w = Math.max(1, Math.round(h * size.x / size.y));
        mPageView.setImageBitmap(mCore.drawPage(mCurrentPage, w, h, 0, 0, w, h));
        // The ink bitmap is created at the page bitmap's size so the two overlay exactly.
        loadInk(w, h);
        // The label is one-based, while mCurrentPage is zero-based.
        mPageNumber.setText(getString(R.string.reader_page_of, mCurrentPage + 1, mCore.countPages()));
        mBookmarkBtn.setSelected(findBookmark(mCurrentPage) != null);
        // An open note panel belongs to the previous page, so it is hidden.
        mPageTextNotePanel.setVisibility(View.GONE);
    }

    private Bookmark findBookmark(int page) {
        // Linear scan; the first bookmark on the page is returned.
        for (Bookmark bookmark : mDocBookmarks) {
            if (bookmark.getPage() == page) {
                return bookmark;
            }
        }
        return null;
    }

    private void toggleBookmark() {
        if (mDocument == null) {
            return;
        }
        Bookmark bookmark = findBookmark(mCurrentPage);
        if (bookmark != null) {
            mDbHelper.deleteBookmark(bookmark.getId());
        } else {
            mDbHelper.addBookmark(new Bookmark(-1, mDocument.getId(), mCurrentPage));
        }
        // Reloaded from the database so a new bookmark carries its stored ID for a later delete.
        loadAnnotations();
        // The button shows the opposite of what was found: a removed bookmark leaves it
        // unselected.
        mBookmarkBtn.setSelected(bookmark == null);
    }

    private void togglePageTextNote() {
        // A second press hides the panel; with no document it only ever hides.
        if (mDocument == null || mPageTextNotePanel.getVisibility() == View.VISIBLE) {
            mPageTextNotePanel.setVisibility(View.GONE);
            return;
        }
        PageTextNote note = mDbHelper.getPageTextNoteForPage(mDocument.getId(), mCurrentPage);
        mPageTextNoteEdit.setText(note == null ? "" : note.getText());
        // Clears an error left from an earlier empty save.
        mPageTextNoteEdit.setError(null);
        mPageTextNotePanel.setVisibility(View.VISIBLE);
    }

    private void savePageTextNote() {
        String text = mPageTextNoteEdit.getText().toString().trim();
        // Trimmed text; blank input shows an error and keeps the panel open instead of saving.
        if (text.isEmpty()) {
            mPageTextNoteEdit.setError(getString(R.string.empty_note_error));
            return;
        }
        mDbHelper.updatePageTextNoteDoc(mDocument.getId(), new PageTextNote(mDocument.getId(), mCurrentPage, text));
        mPageTextNotePanel.setVisibility(View.GONE);
        Toast.makeText(this, R.string.text_note_updated, Toast.LENGTH_SHORT).show();
    }

    private void loadInk(int w, int h) {
        mInkChanged = false;
        // A fresh transparent bitmap each time, so strokes from another page never carry over.
        mInkBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        InkAnnotLayer layer = mDocInkNotes.get(mCurrentPage);
        if (layer != null && layer.getBytes() != null) {
            Bitmap saved = BitmapFactory.decodeByteArray(layer.getBytes(), 0, layer.getBytes().length);
            if (saved != null) {
                // The stored image is scaled to the full bitmap, so a layer saved at another size
                // still covers the whole page.
                new Canvas(mInkBitmap).drawBitmap(saved, null, new Rect(0, 0, w, h), null);
            }
        }
        mInkView.setImageBitmap(mInkBitmap);
    }

    /**
     * Draws with the finger while the marker panel is open. Points are kept in the ink bitmap's
     * coordinates, so the layer lines up with the page whatever the view's size.
     */
    private boolean onInkTouch(MotionEvent event) {
        if (mMarkerPanel.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Touch coordinates are in view pixels; inverting the image matrix maps them to bitmap
        // pixels. If the view shows the bitmap at half scale, a touch at (100, 200) maps to (200,
        // 400).
        float[] point = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        mInkView.getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        PointF p = new PointF(point[0], point[1]);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStroke = new DrawingUnit(mInkColor, mInkThickness, mErase);
                mStroke.addPoint(p);
                // A down alone draws a dot, as a zero-length segment.
                drawSegment(mStroke, p, p);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mStroke != null) {
                    // Draws from the last recorded point to the new one, then records it.
                    drawSegment(mStroke, mStroke.points.get(mStroke.points.size() - 1), p);
                    mStroke.addPoint(p);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        mStroke = null;
                    }
                }
                return true;
            default:
                // Returning true keeps the rest of the gesture coming to this view.
                return true;
        }
    }

    private void drawSegment(DrawingUnit unit, PointF from, PointF to) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(unit.thickness);
        paint.setColor(unit.color);
        if (unit.erase) {
            // CLEAR makes the pixels under the stroke transparent, showing the page beneath.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        // The 0.1 offset gives a tap a non-zero length, so its round cap shows as a dot.
        new Canvas(mInkBitmap).drawLine(from.x, from.y, to.x + 0.1f, to.y, paint);
        mInkView.invalidate();
        mInkChanged = true;
    }

    private void saveInk() {
        // Skipped when nothing was drawn, before any page was loaded, or without a document
        // record.
        if (!mInkChanged || mInkBitmap == null || mDocument == null) {
            return;
        }
        // Cleared first, so a repeat call does nothing until more is drawn.
        mInkChanged = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG keeps the alpha channel, which marks where there is no ink.
        mInkBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Built with -1 as its ID, then given the ID the database returns; it also records the
        // document's file path.
        InkAnnotLayer layer = new InkAnnotLayer(-1, mCurrentPage, mDocument.getId(), out.toByteArray());
        layer.setFilepath(mDocument.getFilepath());
        layer.setId((int) mDbHelper.addInkAnnotLayer(layer));
        // The cache is updated so returning to this page shows the new layer.
        mDocInkNotes.put(mCurrentPage, layer);
    }

    private void showDetails() {
        // Ink is saved first so the notes tab lists the current page's latest layer.
        saveInk();
        mPageTextNotePanel.setVisibility(View.GONE);
        mDetailsViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is bookmarks; the notes tab exists only when getCount allows a second
                // page.
                return position == 0 ? new BookmarksFragment2() : new NotesFragment2();
            }

            @Override
            public int getCount() {
                // Only the bookmarks tab appears without a document record.
                return mDocument == null ? 1 : 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.reader_tab_bookmarks : R.string.reader_tab_notes);
            }
        });
        mDetailsTabLayout.setupWithViewPager(mDetailsViewPager);
        mDetailsPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the details panel and shows {@code page} when {@code goToPage}, else the current page
     * again, with the bookmarks and ink layers as the panel left them.
     */
    public void hideDetails(int page, boolean goToPage) {
        mDetailsPanel.setVisibility(View.GONE);
        // Dropping the adapter removes the panel's fragments.
        mDetailsViewPager.setAdapter(null);
        // Reloaded because the fragments may have removed bookmarks or layers.
        loadAnnotations();
        // showPage re-renders the page with the reloaded ink and bookmark state.
        showPage(goToPage ? page : mCurrentPage);
    }

    public AbstractCore getCore() {
        return mCore;
    }

    /** The live list of the document's bookmarks, by page. */
    public ArrayList<Bookmark> getDocBookmarks() {
        return mDocBookmarks;
    }

    /** The document's text notes, page notes and ink layers, read afresh. */
    public List<Note> getDocNotes() {
        List<Note> notes = new ArrayList<>();
        if (mDocument != null) {
            notes.addAll(mDbHelper.getTextNoteForFile(mDocument.getId()));
            notes.addAll(mDbHelper.getPageTextNoteForFile(mDocument.getId()));
            // Ink layers are read from the database here, not from the cached map.
            notes.addAll(mDbHelper.getInkAnnotLayersForDoc(mDocument.getId()).values());
        }
        return notes;
    }

    public String getFilename() {
        return mFilename;
    }

    @Subscribe
    public void onEvent(PageBookmarkRemoveEvent event) {
        // Refreshes only the button from mDocBookmarks; the full reload happens in hideDetails.
        mBookmarkBtn.setSelected(findBookmark(mCurrentPage) != null);
    }

    @Subscribe
    public void onEvent(InkAnnotLayerRemovedEvent event) {
        // Drops the cached layer; if it was on the current page, a blank bitmap of the same size
        // is loaded.
        mDocInkNotes.remove(event.removedLayer.getPage());
        if (event.removedLayer.getPage() == mCurrentPage && mInkBitmap != null) {
            loadInk(mInkBitmap.getWidth(), mInkBitmap.getHeight());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The panel's fragments need the core, which a recreated reader opens only after them.
        if (mDetailsPanel != null && mDetailsPanel.getVisibility() == View.VISIBLE) {
            hideDetails(mCurrentPage, false);
        }
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where it overrides the other page choices.
        outState.putInt("page", mCurrentPage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCore == null) {
            return;
        }
        // Ink and the last page read are saved on every pause.
        saveInk();
        if (mDocument != null) {
            mDbHelper.setLastSessionPageForDocument(mDocument.getId(), mCurrentPage);
            // Records this document's ID as the one most recently read.
            getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                    .putLong("recently_read_doc_id", mDocument.getId()).apply();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the details panel and stays in the reader.
        if (mDetailsPanel != null && mDetailsPanel.getVisibility() == View.VISIBLE) {
            hideDetails(mCurrentPage, false);
            return;
        }
        if (mDocument != null && mCore != null) {
            // A result is set only with a document record and an open core.
            Intent data = new Intent();
            data.putExtra(FileHelper.EXTRA_DOCUMENT_ID, mDocument.getId());
            // One-based, matching the page label.
            data.putExtra(FileHelper.EXTRA_CURRENT_PAGE_NUMBER, mCurrentPage + 1);
            data.putExtra(FileHelper.EXTRA_MAX_PAGE_NUMBER, mCore.countPages());
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCore != null) {
            // Reached only when a core was opened.
            EventBus.getDefault().unregister(this);
            mCore.onDestroy();
        }
    }

    /**
     * Adds a file opened from outside the collection, or finds the document that has the same
     * content, in the background.
     */
    private class AddToCollectionTask extends AsyncTask<Void, Void, Document> {
        private final Uri mUri;
        private final long mParentFolderId;
        private boolean mAdded;

        AddToCollectionTask(Uri uri, long parentFolderId) {
            mUri = uri;
            mParentFolderId = parentFolderId;
        }

        @Override
        protected Document doInBackground(Void... params) {
            // A null hash ends the task with no document.
            String hash = MD5.calculateMD5(mUri, getContentResolver());
            if (hash == null) {
                return null;
            }
            for (Document d : mDbHelper.getAllCollectionDocuments()) {
                String md5 = d.getMd5();
                // A document stored without a hash gets one computed and saved, so later searches
                // skip that work.
                if (md5 == null || md5.trim().isEmpty()) {
                    md5 = MD5.calculateMD5(d.getUri(), getContentResolver());
                    d.setMd5(md5);
                    mDbHelper.updateDocument(d);
                }
                // The first document with the same content is reused, and no copy is added.
                if (hash.equals(md5)) {
                    return d;
                }
            }
            // Unless the preference is off, the file is kept as a local copy.
            boolean saveLocalCopy = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("save_local_copy_of_file", true);
            Document document = FileHelper.addUriToCollection(mUri, getApplicationContext(), mDbHelper,
                    saveLocalCopy, mParentFolderId);
            if (document != null) {
                // The new document stores its hash for later matches.
                document.setMd5(hash);
                mDbHelper.updateDocument(document);
                // Marks a new document, as opposed to a match, so only a new one is announced.
                mAdded = true;
            }
            return document;
        }

        @Override
        protected void onPostExecute(Document document) {
            // The result is dropped if the reader is closing.
            if (document == null || isFinishing()) {
                return;
            }
            mDocument = document;
            // The found document's annotations apply from the next page shown.
            loadAnnotations();
            if (mAdded) {
                EventBus.getDefault().post(new DocumentAddedEvent(document));
            }
        }
    }
}
