/*
 * Opens a comic through a Parser, from its file or from a cache copy of a content Uri, and shows
 * one decoded page at a time in a PageView, with that page's stored ink laid over it. Bookmarks,
 * page text notes and ink layers are read from DBHelper into three in-memory collections. Those
 * collections drive the seek-bar dots, the drag previews, the bookmark button and the details
 * tabs, which get the same objects. Every page change runs through setCurrentPage, which clamps
 * the page, saves pending ink in marker mode and then calls showPage. showPage decodes the page,
 * updates the bars and records it as the document's last session page. Thumbnails shown while a
 * bar is dragged are decoded by a PreviewTask, and only one of these is kept at a time.
 */
package ru.evsatix.kiosk.comics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import ru.evsatix.kiosk.HorizontalScrollbarBackgroundDrawable;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.fragments.ComicsBookmarksFragment2;
import ru.evsatix.kiosk.fragments.ComicsNotesFragment2;
import ru.evsatix.kiosk.parsers.Parser;
import ru.evsatix.kiosk.parsers.ParserFactory;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;
import ru.evsatix.kiosk.utils.Log;
import ru.evsatix.kiosk.views.VerticalSeekBar;

/**
 * The comic reader's page: shows one page at a time from the comic's Parser, turns pages by the
 * seek bars (horizontal in portrait, vertical in landscape), by taps on the page's outer quarters
 * and, through ReaderActivity, by the volume keys. Bookmarks, page notes and ink need the comic to
 * be in the collection, so their buttons show only once there is a Document. The views are bound
 * by ReaderFragment_ViewBinding. It must be hosted by ReaderActivity.
 */
public class ReaderFragment extends Fragment implements PageView.OnTapListener {

    /**
     * What PARAM_HANDLER holds when ReaderActivity is started without a view intent: a collection
     * document id in library mode, a File otherwise.
     */
    public enum Mode {
        MODE_LIBRARY,
        MODE_FILE
    }

    private static final String TAG = "ReaderFragment";
    /**
     * Argument keys read back in onCreate; ARG_DOCUMENT_ID holds -1 when there is no collection
     * document.
     */
    private static final String ARG_URI = "uri";
    private static final String ARG_FILE = "file";
    private static final String ARG_DOCUMENT_ID = "document_id";
    /**
     * Saved-state key for the current page, which onCreateView prefers over the document's last
     * session page.
     */
    private static final String STATE_PAGE = "page";
    /** Longest side of a decoded page; larger pages are decoded at a power-of-two fraction. */
    private static final int MAX_PAGE_SIDE = 2048;
    /**
     * Palette of five ARGB colours, cycled by onClickMarkerColor through mColorIndex.
     */
    private static final int[] MARKER_COLORS = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFF212121};
    /** Stroke widths of the three thickness buttons, in dp. */
    private static final float[] MARKER_THICKNESS = {2, 5, 10};

    /**
     * Set by ButterKnife.bind in onCreateView; the details_ fields belong to the
     * bookmarks-and-notes panel.
     */
    RelativeLayout details_mRlDetailsContainer;
    ImageView details_mBackFloatBtn;
    TabLayout details_tabLayout;
    ViewPager details_viewPager;
    RelativeLayout mMainContainer;
    ViewAnimator mTopBarSwitcher;
    ImageView mBackBtn;
    TextView mFilenameView;
    TextView mPageNumberView;
    ImageButton mKebabButton;
    LinearLayout mTextNoteBtnContainer;
    ImageView mTextNoteBtn;
    LinearLayout mMarkerNoteBtnContainer;
    ImageButton mMarkerNoteBtn;
    ImageView mBookmarkBtn;
    LinearLayout mPagesBtnContainer;
    LinearLayout mBookmarkBtnContainer;
    ImageButton mPageShareBtn;
    LinearLayout mShareBtnContainer;
    RelativeLayout mRlHorScrContainer;
    SeekBar mSbHorScrBar;
    View mViewHorScrDarkOverlay;
    LinearLayout mLlHorScrPreviewContainer;
    LinearLayout mLlHorScrPreviewIndicatorsContainer;
    ImageView mIvHorScrPreviewBookmarkIndicator;
    ImageView mIvHorScrPreviewNoteIndicator;
    LinearLayout mLlHorScrPreviewThumbAndPagesContainer;
    ProgressBar mPbHorScrPreviewLoader;
    ImageView mIvHorScrPreviewThumb;
    TextView mTvHorScrPreviewPages;
    RelativeLayout mRlVerScrContainer;
    VerticalSeekBar mSbVerScrBar;
    View mViewVerScrDarkOverlay;
    LinearLayout mLlVerScrPreviewContainer;
    LinearLayout mLlVerScrPreviewIndicatorsContainer;
    ImageView mIvVerScrPreviewBookmarkIndicator;
    ImageView mIvVerScrPreviewNoteIndicator;
    LinearLayout mLlVerScrPreviewThumbAndPagesContainer;
    ProgressBar mPbVerScrPreviewLoader;
    ImageView mIvVerScrPreviewThumb;
    TextView mTvVerScrPreviewPages;
    LinearLayout mBottomButtons;
    LinearLayout mMarkerNoteSubmenu;
    LinearLayout mMarkerThinSubmenu;
    ImageButton mMarkerBackBtn;
    LinearLayout mMarkerBackBtnContainer;
    ImageButton mMarkerThinBtn;
    LinearLayout mMarkerThinBtnContainer;
    ImageButton mMarkerThin1Btn;
    LinearLayout mMarkerThin1BtnContainer;
    ImageButton mMarkerThin2Btn;
    LinearLayout mMarkerThin2BtnContainer;
    ImageButton mMarkerThin3Btn;
    LinearLayout mMarkerThin3BtnContainer;
    ImageButton mMarkerEraseBtn;
    LinearLayout mMarkerEraseBtnContainer;
    ImageButton mMarkerColorBtn;
    LinearLayout mMarkerColorBtnContainer;
    ImageButton mMarkerDeleteBtn;
    LinearLayout mMarkerDeleteBtnContainer;

    /**
     * Looked up by id straight after binding, rather than bound.
     */
    private PageView mPageView;
    private LinearLayout mPageTextNoteContainer;
    private EditText mPageTextNoteEdit;
    private Unbinder mUnbinder;

    private DBHelper mDbHelper;
    /**
     * Null while the comic is not in the collection; the annotation buttons are then hidden by
     * updateDocumentViews and their handlers return early.
     */
    private Document mDocument;
    private Uri mUri;
    private File mFile;
    /**
     * Handed to ReaderActivity in openComic and destroyed in onDestroy.
     */
    private Parser mParser;
    /**
     * Measured from the first page only, in its decoded pixels.
     */
    private PointF mPageSize;
    /**
     * -1 until the first showPage.
     */
    private int mCurrentPage = -1;
    /**
     * The three lists are filled together by loadAnnotations; the details tabs get these same
     * objects through the getDoc methods, and hideDetails reloads them afterwards.
     */
    private final ArrayList<Bookmark> mBookmarks = new ArrayList<>();
    private final List<PageTextNote> mPageTextNotes = new ArrayList<>();
    /**
     * Keyed by zero-based page, one ink layer per page.
     */
    private final HashMap<Integer, InkAnnotLayer> mInkNotes = new HashMap<>();
    private boolean mMarkerMode;
    private boolean mErase;
    private int mColorIndex;
    /**
     * Index into MARKER_THICKNESS; 1 starts the pen at the middle width, 5 dp.
     */
    private int mThicknessIndex = 1;
    /**
     * The latest preview task; a newer preview or onDestroyView cancels it.
     */
    private PreviewTask mPreviewTask;

    public static ReaderFragment create(Uri uri, File file, Document doc) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        args.putSerializable(ARG_FILE, file);
        // A null doc is stored as id -1, so onCreate keeps the uri and file exactly as given.
        args.putLong(ARG_DOCUMENT_ID, doc == null ? -1 : doc.getId());
        ReaderFragment fragment = new ReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Library mode: opens the collection document with this id.
     */
    public static ReaderFragment create(int documentId) {
        Bundle args = new Bundle();
        // No Uri or file is passed here; onCreate derives both from the document.
        args.putLong(ARG_DOCUMENT_ID, documentId);
        ReaderFragment fragment = new ReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = DBHelper.getInstance(getContext());
        Bundle args = getArguments();
        mUri = args.getParcelable(ARG_URI);
        mFile = (File) args.getSerializable(ARG_FILE);
        // The -1 default covers argument bundles without the key.
        long documentId = args.getLong(ARG_DOCUMENT_ID, -1);
        // Ids from 0 up are looked up in the database.
        if (documentId > -1) {
            mDocument = mDbHelper.getDocumentById(documentId);
        }
        // A Uri passed in takes precedence and leaves mFile as given; in library mode both come
        // from the document, and the file is the Uri's path.
        if (mUri == null && mDocument != null) {
            mUri = mDocument.getUri();
            mFile = new File(mUri.getPath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reader, container, false);
        // Binding comes first, because the listeners and openComic's callers below use the bound
        // views.
        mUnbinder = ButterKnife.bind(this, view);
        mPageView = view.findViewById(R.id.page_view);
        mPageTextNoteContainer = view.findViewById(R.id.page_text_note_container);
        mPageTextNoteEdit = view.findViewById(R.id.page_text_note_edit);
        // Taps on the page reach onTap.
        mPageView.setOnTapListener(this);

        // On failure the activity finishes and the rest of the setup is skipped, so mParser stays
        // null; setCurrentPage, onPause and onDestroy check for that.
        if (!openComic()) {
            Toast.makeText(getContext(), R.string.comics_open_error, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return view;
        }
        // Annotations must be loaded before updateDocumentViews draws the scrollbar dots and
        // showPage looks up the page's ink and bookmark.
        loadAnnotations();

        showScrollBar(true);
        // One listener per bar, each with its own preview views, so a drag shows its preview over
        // the bar being dragged.
        ScrollListener horizontal = new ScrollListener(mViewHorScrDarkOverlay, mLlHorScrPreviewContainer,
                mIvHorScrPreviewBookmarkIndicator, mIvHorScrPreviewNoteIndicator, mPbHorScrPreviewLoader,
                mIvHorScrPreviewThumb, mTvHorScrPreviewPages);
        ScrollListener vertical = new ScrollListener(mViewVerScrDarkOverlay, mLlVerScrPreviewContainer,
                mIvVerScrPreviewBookmarkIndicator, mIvVerScrPreviewNoteIndicator, mPbVerScrPreviewLoader,
                mIvVerScrPreviewThumb, mTvVerScrPreviewPages);
        for (SeekBar bar : new SeekBar[]{mSbHorScrBar, mSbVerScrBar}) {
            // Progress runs over zero-based pages, e.g. a 24-page comic gives a maximum of 23.
            bar.setMax(mParser.numPages() - 1);
            bar.setOnSeekBarChangeListener(bar == mSbHorScrBar ? horizontal : vertical);
        }
        updateDocumentViews();

        int page = 0;
        // Saved state wins over the document's last session page; clamp handles a stored page
        // beyond the comic, e.g. page 40 of a 30-page comic shows page 29.
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt(STATE_PAGE, 0);
        } else if (mDocument != null) {
            page = mDocument.getLastSessionPage();
        }
        showPage(clamp(page));
        return view;
    }

    /**
     * Opens the comic's file, or a cache copy of a content Uri, and hands the parser to the
     * activity. False when it cannot be read or holds no pages.
     */
    private boolean openComic() {
        File file = mFile;
        try {
            // ParserFactory needs a file, so when the given file is missing and the Uri is a
            // content Uri, its stream is copied into the cache file comic_from_content.
            if ((file == null || !file.exists()) && mUri != null && "content".equals(mUri.getScheme())) {
                file = new File(getContext().getCacheDir(), "comic_from_content");
                FileHelper.copy(getContext().getContentResolver().openInputStream(mUri), file);
            }
            // The extension comes from the document when there is one; otherwise an empty string
            // is passed.
            mParser = file == null ? null : ParserFactory.create(file, getContext(),
                    mDocument != null ? mDocument.getExtension() : "");
        } catch (IOException e) {
            // Any IOException, from the copy or from the parser, leaves mParser null so the check
            // below reports failure.
            Log.e(TAG, "Cannot open " + mUri, e);
            mParser = null;
        }
        // A comic with no pages also fails, which keeps numPages() - 1 at zero or more for the
        // seek bars and clamp.
        if (mParser == null || mParser.numPages() == 0) {
            return false;
        }
        ((ReaderActivity) getActivity()).mParser = mParser;
        // Only the first page's bounds are decoded here, not its pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try {
            byte[] first = readPage(0);
            BitmapFactory.decodeByteArray(first, 0, first.length, bounds);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read the first page", e);
        }
        // A failed read or decode leaves zero or negative bounds, which Math.max raises to 1, so
        // the size is never zero or negative.
        mPageSize = new PointF(Math.max(1, bounds.outWidth), Math.max(1, bounds.outHeight));
        return true;
    }

    /**
     * Reads the whole page stream into one byte array, 16 KiB at a time, so the same bytes can be
     * decoded twice, for bounds and then for pixels.
     */
    private byte[] readPage(int page) throws IOException {
        InputStream in = mParser.getPage(page);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * The page decoded at the smallest power-of-two fraction that keeps its longest side within
     * maxSide; null when it cannot be read.
     */
    private Bitmap decodePage(int page, int maxSide) {
        try {
            byte[] data = readPage(page);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass only fills outWidth and outHeight.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = 1;
            // Example: a 5000 by 3000 page with maxSide 2048 tries 5000, then 2500, then 1250 and
            // stops at inSampleSize 4, decoding about 1250 by 750. An undecodable page leaves
            // non-positive bounds, so the loop does not run and the final decode returns null.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read page " + page, e);
            return null;
        }
    }

    private void loadAnnotations() {
        // Cleared first so a reload does not duplicate entries; without a document all three stay
        // empty.
        mBookmarks.clear();
        mPageTextNotes.clear();
        mInkNotes.clear();
        if (mDocument == null) {
            return;
        }
        mBookmarks.addAll(mDbHelper.getBookmarks(mDocument.getId()));
        // Sorted ascending by page, so getBookmarks yields pages in order.
        Collections.sort(mBookmarks, new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark a, Bookmark b) {
                return a.getPage() - b.getPage();
            }
        });
        mPageTextNotes.addAll(mDbHelper.getPageTextNoteForFile(mDocument.getId()));
        // The page-to-layer map from the database fills the now empty map.
        mInkNotes.putAll(mDbHelper.getInkAnnotLayersForDoc(mDocument.getId()));
    }

    /**
     * Title, and the buttons that need a collection document; a collection document becomes the
     * recently read one.
     */
    private void updateDocumentViews() {
        mFilenameView.setText(getFilename());
        if (mDocument != null) {
            // Stored under recently_read_doc_id in the app's named preferences file.
            getContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                    .edit().putLong("recently_read_doc_id", mDocument.getId()).apply();
        }
        // GONE rather than INVISIBLE, so the hidden buttons take no space.
        int visibility = mDocument != null ? View.VISIBLE : View.GONE;
        mTextNoteBtnContainer.setVisibility(visibility);
        mMarkerNoteBtnContainer.setVisibility(visibility);
        mBookmarkBtnContainer.setVisibility(visibility);
        mPagesBtnContainer.setVisibility(visibility);
        updateScrollbarMarks();
    }

    private int clamp(int page) {
        // Example: with 10 pages, -1 becomes 0 and 12 becomes 9. It needs numPages() of at least
        // 1, which openComic ensures.
        return Math.max(0, Math.min(mParser.numPages() - 1, page));
    }

    private void showPage(int page) {
        mCurrentPage = page;
        InkAnnotLayer ink = mInkNotes.get(page);
        // Decodes on the calling thread, capped at MAX_PAGE_SIDE, and passes the page's saved ink
        // along; a null bitmap leaves the view blank and not responding to touch.
        mPageView.setPage(decodePage(page, MAX_PAGE_SIDE), ink == null ? null : ink.getBytes());
        // Shown one-based: zero-based page 0 reads as page 1 of N.
        mPageNumberView.setText(getString(R.string.comics_page_of, page + 1, mParser.numPages()));
        // Setting progress from code reaches onProgressChanged with fromUser false, so no preview
        // starts.
        mSbHorScrBar.setProgress(page);
        mSbVerScrBar.setProgress(page);
        mBookmarkBtn.setSelected(findBookmark(page) != null);
        // Both the in-memory document and the database get the page, so the next open resumes
        // here.
        if (mDocument != null) {
            mDocument.setLastSessionPage(page);
            mDbHelper.setLastSessionPageForDocument(mDocument.getId(), page);
        }
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Goes to the page, kept within the comic. Ink drawn on the page being left is saved first.
     *
     * @param force show the page again even when it is the current one
     */
    public void setCurrentPage(int page, boolean force) {
        if (mParser == null) {
            return;
        }
        page = clamp(page);
        if (page == mCurrentPage && !force) {
            return;
        }
        // Ink must be saved before showPage hands the view a new page, because setPage replaces
        // the ink bitmap.
        if (mMarkerMode) {
            saveInk();
        }
        showPage(page);
    }

    /**
     * Zero-based, like getCurrentPage.
     */
    public int getCurPage() {
        return mCurrentPage;
    }

    /**
     * Size of the first page, in its own pixels.
     */
    public PointF getFirstPageSize() {
        return mPageSize;
    }

    public int[] getBookmarks() {
        // Zero-based pages, one per bookmark, in list order.
        int[] pages = new int[mBookmarks.size()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = mBookmarks.get(i).getPage();
        }
        return pages;
    }

    public int[] getPageTextNotes() {
        // One entry per note, in list order: the loaded notes first, then those saved since.
        int[] pages = new int[mPageTextNotes.size()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = mPageTextNotes.get(i).getPage();
        }
        return pages;
    }

    /**
     * Closes the details panel, takes in what was deleted there and, when goToPage is set, goes to
     * the page.
     */
    public void hideDetails(int page, boolean goToPage) {
        details_mRlDetailsContainer.setVisibility(View.GONE);
        // Dropping the adapter releases the tab fragments; onClickPages makes a new adapter on
        // each opening.
        details_viewPager.setAdapter(null);
        // Reloads from the database, so deletions made in the tabs show in the lists, the dots and
        // the bookmark button.
        loadAnnotations();
        updateScrollbarMarks();
        // force makes showPage run even for the same page, refreshing its ink and bookmark state.
        setCurrentPage(goToPage ? page : mCurrentPage, true);
    }

    /**
     * The live list, sorted by page: the bookmarks tab deletes from it.
     */
    public ArrayList<Bookmark> getDocBookmarks() {
        return mBookmarks;
    }

    /**
     * The live map from page to ink layer; removing an entry takes away that page's dot and ink
     * here.
     */
    public HashMap<Integer, InkAnnotLayer> getDocInkNotes() {
        return mInkNotes;
    }

    public List<PageTextNote> getDocPageTextNotes() {
        return mPageTextNotes;
    }

    public String getFilename() {
        // The document's name first, then the file's name, else an empty string.
        if (mDocument != null) {
            return mDocument.getName();
        }
        return mFile != null ? mFile.getName() : "";
    }

    /**
     * The collection document, or null while the comic is not in the collection.
     */
    public Document getDocument() {
        return mDocument;
    }

    /**
     * The comic has been added to the collection: bookmarks and notes become possible.
     */
    public void setDocument(Document doc) {
        mDocument = doc;
        // Stored in the arguments too, so a recreated fragment finds the document again in
        // onCreate.
        getArguments().putLong(ARG_DOCUMENT_ID, doc.getId());
        // Before onCreateView, after a failed open or after the views are unbound, there is
        // nothing to update; onCreateView loads everything from mDocument later.
        if (mParser == null || mFilenameView == null) {
            return;
        }
        loadAnnotations();
        updateDocumentViews();
        // Shown again to refresh the bookmark button and to record the last session page for the
        // new document.
        showPage(mCurrentPage);
    }

    private Bookmark findBookmark(int page) {
        // Linear scan: the first bookmark on the page, or null.
        for (Bookmark bookmark : mBookmarks) {
            if (bookmark.getPage() == page) {
                return bookmark;
            }
        }
        return null;
    }

    private PageTextNote findPageTextNote(int page) {
        // Linear scan: the first note on the page, or null.
        for (PageTextNote note : mPageTextNotes) {
            if (note.getPage() == page) {
                return note;
            }
        }
        return null;
    }

    /**
     * Dots on the horizontal bar at the pages with a bookmark or a note.
     */
    private void updateScrollbarMarks() {
        HorizontalScrollbarBackgroundDrawable background = new HorizontalScrollbarBackgroundDrawable();
        // Colour 0 is fully transparent, so only the dots are painted.
        background.setBackgroundColor(0);
        background.setAccentColor(getResources().getColor(R.color.comics_reader_accent));
        float density = getResources().getDisplayMetrics().density;
        // A 3 dp dot radius, converted to pixels.
        background.setCirclesRadius(3 * density);
        // The bar's own paddings and thumb offset, so the dots line up with the thumb's positions.
        background.setLeftPadding(mSbHorScrBar.getPaddingLeft());
        background.setRightPadding(mSbHorScrBar.getPaddingRight());
        background.setTopPadding(mSbHorScrBar.getPaddingTop());
        background.setBottomPadding(mSbHorScrBar.getPaddingBottom());
        background.setThumbOffset(mSbHorScrBar.getThumbOffset());
        // Never below 2: a one-page comic is passed as 2.
        background.setNumPages(Math.max(2, mParser.numPages()));
        for (int page : getBookmarks()) {
            background.addBookmarkOrNote(page);
        }
        for (int page : getPageTextNotes()) {
            background.addBookmarkOrNote(page);
        }
        // Ink layers mark their pages too; a page with several kinds of annotation is added once
        // per kind.
        for (int page : mInkNotes.keySet()) {
            background.addBookmarkOrNote(page);
        }
        mSbHorScrBar.setBackground(background);
    }

    @Override
    public void onTap(float x) {
        // The left quarter goes back and the right quarter forward, e.g. a tap at 0.8 turns to the
        // next page; clamp and the unforced call make a tap past the first or last page do
        // nothing.
        if (x < 0.25f) {
            setCurrentPage(mCurrentPage - 1, false);
        } else if (x > 0.75f) {
            setCurrentPage(mCurrentPage + 1, false);
        } else {
            // The middle half toggles the top bar; in marker mode the bottom buttons and seek bar
            // stay hidden, because the marker submenu takes their place.
            boolean show = mTopBarSwitcher.getVisibility() != View.VISIBLE;
            mTopBarSwitcher.setVisibility(show ? View.VISIBLE : View.GONE);
            if (!mMarkerMode) {
                mBottomButtons.setVisibility(show ? View.VISIBLE : View.GONE);
                showScrollBar(show);
            }
        }
    }

    /**
     * The horizontal seek bar in portrait, the vertical one in landscape.
     */
    private void showScrollBar(boolean show) {
        // The orientation is read on every call, so after a rotation the right bar is shown.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mRlHorScrContainer.setVisibility(show && !landscape ? View.VISIBLE : View.GONE);
        mRlVerScrContainer.setVisibility(show && landscape ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreateView ahead of the document's last session page.
        outState.putInt(STATE_PAGE, mCurrentPage);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing to save when the comic failed to open.
        if (mParser == null) {
            return;
        }
        // Pending ink and an open note are saved on leaving, since otherwise they are stored only
        // on a page turn or a back button.
        if (mMarkerMode) {
            saveInk();
        }
        if (mPageTextNoteContainer.getVisibility() == View.VISIBLE) {
            savePageTextNote();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPreviewTask != null) {
            // A preview still decoding is cancelled along with the views it would fill.
            mPreviewTask.cancel(true);
        }
        mUnbinder.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mParser != null) {
            // The parser lives until the fragment itself is destroyed, across view recreation, and
            // ReaderActivity holds it too.
            mParser.destroy();
        }
    }

    void onClickDetailsBack() {
        hideDetails(mCurrentPage, false);
    }

    void onClickBack() {
        getActivity().onBackPressed();
    }

    /**
     * The reader's settings: whether the volume keys turn pages.
     */
    void onClickMenu() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        PopupMenu menu = new PopupMenu(getContext(), mKebabButton);
        // Defaults to true: the volume keys turn pages until this is switched off.
        menu.getMenu().add(R.string.comics_volume_keys_turn_pages).setCheckable(true)
                .setChecked(prefs.getBoolean("vol_btn_scroll", true));
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Stores the opposite of the current check; the menu is built anew on each
                // opening, so it then shows the stored value.
                prefs.edit().putBoolean("vol_btn_scroll", !item.isChecked()).apply();
                return true;
            }
        });
        menu.show();
    }

    /**
     * Opens the note panel with the current page's note.
     */
    void onClickTextNoteBtn() {
        if (mDocument == null) {
            return;
        }
        PageTextNote note = findPageTextNote(mCurrentPage);
        // A page without a note opens with an empty field.
        mPageTextNoteEdit.setText(note == null ? "" : note.getText());
        mPageTextNoteContainer.setVisibility(View.VISIBLE);
        mPageTextNoteEdit.requestFocus();
    }

    /**
     * Saves the note and closes the panel.
     */
    void onClickPageTextNoteBack() {
        savePageTextNote();
        mPageTextNoteContainer.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard that requestFocus may have brought up.
        imm.hideSoftInputFromWindow(mPageTextNoteEdit.getWindowToken(), 0);
    }

    void onClickPageTextNoteClear() {
        mPageTextNoteEdit.setText("");
    }

    /**
     * A trimmed text replaces the page's note; an empty one deletes it.
     */
    private void savePageTextNote() {
        String text = mPageTextNoteEdit.getText().toString().trim();
        PageTextNote old = findPageTextNote(mCurrentPage);
        // Unchanged text skips the database, e.g. opening and closing the panel without typing
        // writes nothing.
        if (old != null && old.getText() != null && old.getText().equals(text)) {
            return;
        }
        // The old note leaves the list before any new one is added, so the page is not listed
        // twice.
        if (old != null) {
            mPageTextNotes.remove(old);
        }
        // Text that is empty after trimming, e.g. only spaces, deletes the stored note.
        if (text.isEmpty()) {
            mDbHelper.deletePageTextNote(mDocument.getId(), mCurrentPage);
        } else {
            PageTextNote note = new PageTextNote(mDocument.getId(), mCurrentPage, text);
            mDbHelper.updatePageTextNoteDoc(mDocument.getId(), note);
            mPageTextNotes.add(note);
        }
        // Redrawn because the page may have gained or lost its dot.
        updateScrollbarMarks();
    }

    void onClickBookmark() {
        if (mDocument == null) {
            return;
        }
        Bookmark bookmark = findBookmark(mCurrentPage);
        // Toggles the bookmark: an existing one is removed from the database and from the list.
        if (bookmark != null) {
            mDbHelper.deleteBookmark(bookmark.getId());
            mBookmarks.remove(bookmark);
        } else {
            mDbHelper.addBookmark(new Bookmark(-1, mDocument.getId(), mCurrentPage));
            // The lists are re-read from the database and sorted again, instead of keeping the
            // object built with id -1.
            loadAnnotations();
        }
        mBookmarkBtn.setSelected(findBookmark(mCurrentPage) != null);
        updateScrollbarMarks();
    }

    /**
     * Shares the current page as a PNG, as the bookmarks tab does.
     */
    void onClickShare() {
        Bitmap page = mPageView.getPage();
        if (page == null) {
            return;
        }
        try {
            // A temporary file in the external cache dir, named from the current time in seconds
            // plus the random part createTempFile adds.
            File file = File.createTempFile(String.valueOf(System.currentTimeMillis() / 1000), ".png",
                    getContext().getExternalCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            // Only the page bitmap is written, without the ink layer.
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_bookmark_text, "https://kiosk.example/app"));
            intent.setType("image/png");
            startActivity(intent);
        } catch (IOException e) {
            Log.e(TAG, "Cannot share the page", e);
        }
    }

    /**
     * The comic has no text layer, so the search bar only switches back and forth.
     */
    void onClickSearch() {
        // Child 1 is the search bar and child 0 the normal top bar.
        mTopBarSwitcher.setDisplayedChild(1);
    }

    void onClickSearchClear() {
        mTopBarSwitcher.setDisplayedChild(0);
    }

    /**
     * Opens the details panel: the bookmarks and notes tabs.
     */
    void onClickPages() {
        if (mDocument == null) {
            return;
        }
        // A new adapter on each opening; hideDetails sets it back to null.
        details_viewPager.setAdapter(new DetailsPagerAdapter(getChildFragmentManager()));
        details_tabLayout.setupWithViewPager(details_viewPager);
        details_mRlDetailsContainer.setVisibility(View.VISIBLE);
    }

    void onClickMarker() {
        if (mDocument == null) {
            return;
        }
        // Entering marker mode always starts with the pen, not the eraser; thickness and colour
        // keep their last choice.
        mMarkerMode = true;
        mErase = false;
        mBottomButtons.setVisibility(View.GONE);
        showScrollBar(false);
        mMarkerNoteSubmenu.setVisibility(View.VISIBLE);
        // Passes marker mode, colour and width on to the PageView, which switches it from tapping
        // to drawing.
        updateMarker();
    }

    /**
     * Saves the page's ink and leaves marker mode.
     */
    void onClickMarkerBack() {
        // Saved while marker mode is still on, before drawing is switched off.
        saveInk();
        mMarkerMode = false;
        // Zeroed values only switch drawing off.
        mPageView.setDrawing(false, 0, 0, false);
        mMarkerNoteSubmenu.setVisibility(View.GONE);
        mMarkerThinSubmenu.setVisibility(View.GONE);
        mBottomButtons.setVisibility(View.VISIBLE);
        showScrollBar(true);
        // Redrawn because the page may have gained or lost its ink layer.
        updateScrollbarMarks();
    }

    void onClickMarkerThin() {
        // Opens the width submenu when it is hidden and closes it when it is shown.
        mMarkerThinSubmenu.setVisibility(mMarkerThinSubmenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    void onClickThin1() {
        setThickness(0);
    }

    void onClickThin2() {
        setThickness(1);
    }

    void onClickThin3() {
        setThickness(2);
    }

    private void setThickness(int index) {
        mThicknessIndex = index;
        // Picking a width switches from the eraser back to the pen.
        mErase = false;
        mMarkerThinSubmenu.setVisibility(View.GONE);
        updateMarker();
    }

    void onClickMarkerErase() {
        // Toggles the eraser, keeping colour and width; PageView makes the eraser three times as
        // wide.
        mErase = !mErase;
        updateMarker();
    }

    /**
     * Takes the next colour of the palette.
     */
    void onClickMarkerColor() {
        // Wraps around: after the last colour comes the first. Picking a colour also leaves the
        // eraser.
        mColorIndex = (mColorIndex + 1) % MARKER_COLORS.length;
        mErase = false;
        updateMarker();
    }

    /**
     * Deletes the current page's ink.
     */
    void onClickMarkerDelete() {
        // Removed from the map and from the database by its id; clearInk also marks the ink
        // unchanged, so a later saveInk writes nothing.
        InkAnnotLayer layer = mInkNotes.remove(mCurrentPage);
        if (layer != null) {
            mDbHelper.delInkAnnotLayer(layer.getId());
        }
        mPageView.clearInk();
    }

    private void updateMarker() {
        // Example: the middle width of 5 dp on a density-2 screen gives 10 view pixels, which
        // PageView converts to page pixels.
        float thickness = MARKER_THICKNESS[mThicknessIndex] * getResources().getDisplayMetrics().density;
        // While mMarkerMode is false this leaves the view tapping, not drawing.
        mPageView.setDrawing(mMarkerMode, MARKER_COLORS[mColorIndex], thickness, mErase);
        mMarkerEraseBtn.setSelected(mErase);
        // Tints the colour button with the chosen colour.
        mMarkerColorBtn.setColorFilter(MARKER_COLORS[mColorIndex], PorterDuff.Mode.SRC_IN);
        ImageButton[] thin = {mMarkerThin1Btn, mMarkerThin2Btn, mMarkerThin3Btn};
        for (int i = 0; i < thin.length; i++) {
            thin[i].setSelected(i == mThicknessIndex);
        }
    }

    /**
     * Stores the current page's ink as its InkAnnotLayer, or deletes the layer when all ink was
     * erased.
     */
    private void saveInk() {
        // Nothing is saved without a document, or when the ink has not changed since setPage,
        // clearInk or the last save.
        if (mDocument == null || !mPageView.isInkChanged()) {
            return;
        }
        // A page erased to nothing deletes its stored layer instead of saving an empty image.
        if (mPageView.isInkEmpty()) {
            onClickMarkerDelete();
            return;
        }
        // takeInkPng also marks the ink as saved; the id -1 is then replaced by the value
        // addInkAnnotLayer returns, cast to int.
        InkAnnotLayer layer = new InkAnnotLayer(-1, mCurrentPage, mDocument.getId(), mPageView.takeInkPng());
        layer.setId((int) mDbHelper.addInkAnnotLayer(layer));
        // Replaces any earlier layer for this page in the map.
        mInkNotes.put(mCurrentPage, layer);
    }

    /**
     * Shows, while a seek bar is dragged, the page it points at: number, thumbnail and whether it
     * has a bookmark or a note. The page is turned when the bar is let go.
     */
    private class ScrollListener implements SeekBar.OnSeekBarChangeListener {
        private final View overlay;
        private final View preview;
        private final View bookmarkIndicator;
        private final View noteIndicator;
        private final ProgressBar loader;
        private final ImageView thumb;
        private final TextView pages;

        ScrollListener(View overlay, View preview, View bookmarkIndicator, View noteIndicator,
                       ProgressBar loader, ImageView thumb, TextView pages) {
            this.overlay = overlay;
            this.preview = preview;
            this.bookmarkIndicator = bookmarkIndicator;
            this.noteIndicator = noteIndicator;
            this.loader = loader;
            this.thumb = thumb;
            this.pages = pages;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            overlay.setVisibility(View.VISIBLE);
            preview.setVisibility(View.VISIBLE);
            // The preview starts at the bar's current page, before any move.
            showPreview(seekBar.getProgress());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the preview; progress set by showPage does not.
            if (fromUser) {
                showPreview(progress);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            overlay.setVisibility(View.GONE);
            preview.setVisibility(View.GONE);
            // The full-size decode happens once, when the bar is let go; unforced, so releasing on
            // the current page does nothing.
            setCurrentPage(seekBar.getProgress(), false);
        }

        private void showPreview(int page) {
            pages.setText(getString(R.string.comics_page_of, page + 1, mParser.numPages()));
            bookmarkIndicator.setVisibility(findBookmark(page) != null ? View.VISIBLE : View.GONE);
            // The note indicator covers both text notes and ink layers.
            noteIndicator.setVisibility(findPageTextNote(page) != null || mInkNotes.containsKey(page) ? View.VISIBLE : View.GONE);
            // Both bars share mPreviewTask, so a new position cancels the previous preview before
            // starting its own.
            if (mPreviewTask != null) {
                mPreviewTask.cancel(true);
            }
            loader.setVisibility(View.VISIBLE);
            // Clears the old thumbnail while the loader shows.
            thumb.setImageDrawable(null);
            mPreviewTask = new PreviewTask(page, loader, thumb);
            mPreviewTask.execute();
        }
    }

    private class PreviewTask extends AsyncTask<Void, Void, Bitmap> {
        private final int page;
        private final ProgressBar loader;
        private final ImageView thumb;
        /**
         * The preview's pixel height, used as the longest side when decoding; e.g. 200 pixels for
         * a 3000-pixel page stops at inSampleSize 16, about 187 pixels.
         */
        private final int size;

        PreviewTask(int page, ProgressBar loader, ImageView thumb) {
            this.page = page;
            this.loader = loader;
            this.thumb = thumb;
            this.size = getResources().getDimensionPixelSize(R.dimen.preview_height);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Returns null for an unreadable page, which leaves the thumb empty.
            return decodePage(page, size);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The loader is hidden whether or not a bitmap came back.
            loader.setVisibility(View.GONE);
            thumb.setImageBitmap(bitmap);
        }
    }

    private class DetailsPagerAdapter extends FragmentStatePagerAdapter {
        DetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Tab 0 holds the bookmarks and tab 1 the notes; a new fragment is made whenever the
            // adapter asks for one.
            return position == 0 ? new ComicsBookmarksFragment2() : new ComicsNotesFragment2();
        }

        @Override
        public int getCount() {
            // Always two tabs, matching getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.comics_tab_bookmarks : R.string.comics_tab_notes);
        }
    }
}
