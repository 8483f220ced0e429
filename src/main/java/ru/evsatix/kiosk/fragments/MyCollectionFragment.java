package ru.evsatix.kiosk.fragments;

import android.app.ActivityManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.ScanDownloadsDirService;
import ru.evsatix.kiosk.adapters.DialogMoveToFoldersAdapter;
import ru.evsatix.kiosk.adapters.FileListAdapter;
import ru.evsatix.kiosk.adapters.FileListAdapterCommon;
import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.MainActivityCommon;
import ru.evsatix.kiosk.apv.MuPDFActivity;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.Folder;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.apv.models.TextNote;
import ru.evsatix.kiosk.comics.ReaderActivity;
import ru.evsatix.kiosk.events.ActivityToServiceEvent;
import ru.evsatix.kiosk.events.CollectionBannerClosedEvent;
import ru.evsatix.kiosk.events.DocumentAddedEvent;
import ru.evsatix.kiosk.events.DocumentChangedEvent;
import ru.evsatix.kiosk.events.FileManagerChangedEvent;
import ru.evsatix.kiosk.events.FileRemoveEvent;
import ru.evsatix.kiosk.events.FolderAddedEvent;
import ru.evsatix.kiosk.events.ServiceToActivityEvent;
import ru.evsatix.kiosk.events.ThumbnailLoadedEvent;
import ru.evsatix.kiosk.filemanager.BookFilePickerFragment;
import ru.evsatix.kiosk.filemanager.FileChooser;
import ru.evsatix.kiosk.models.CollectionBanner;
import ru.evsatix.kiosk.utils.CollectionItem;
import ru.evsatix.kiosk.utils.ComicsUtils;
import ru.evsatix.kiosk.utils.Consts;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;
import ru.evsatix.kiosk.utils.Log;
import ru.evsatix.kiosk.utils.MD5;
import ru.evsatix.kiosk.views.GridAutofitLayoutManager;
import ru.evsatix.kiosk.views.TopCropImageView;

import static android.app.Activity.RESULT_OK;
import static android.support.design.widget.Snackbar.LENGTH_INDEFINITE;
import static android.support.design.widget.Snackbar.LENGTH_SHORT;
import static ru.evsatix.kiosk.utils.CollectionItem.SortType.BY_DATE_ASC;
import static ru.evsatix.kiosk.utils.CollectionItem.SortType.BY_DATE_DESC;
import static ru.evsatix.kiosk.utils.CollectionItem.SortType.BY_EXT_ASC;
import static ru.evsatix.kiosk.utils.CollectionItem.SortType.BY_EXT_DESC;
import static ru.evsatix.kiosk.utils.CollectionItem.SortType.BY_NAME_ASC;
import static ru.evsatix.kiosk.utils.CollectionItem.SortType.BY_NAME_DESC;

/**
 * The hosting activity must be both a MainActivityCommon and an AppCompatActivity, because
 * getActivity() is cast to each in several places; the views found in onCreateView must exist
 * before onResume, cd or the event handlers run, since those use them without null checks.
 */
public class MyCollectionFragment extends Fragment {

    private final static String TAG = "FULLSCAN FRAGM";
    private RelativeLayout mRecentlyReadContainer;
    private FloatingActionButton mFloatingPlusButton;
    private RecyclerView mRecyclerView;
    private CoordinatorLayout mCoordinatorLayout;
    private DBHelper mDbHelper;
    private SearchView mSearchView;
    private LinearLayout mChooseSorting;
    private TextView mSearchLabel, mSortLabel;
    private ImageButton mSortIcon;
    private TextView mEmptyView, mEmptySearchResultView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Scroll state captured by cd when it switches to the root folder, taken from whichever layout
     * manager is in use at that moment; only one of the two is non-null at a time, and cd restores
     * that one into the new manager after updateRecycler has replaced both.
     */
    private Parcelable mGridState, mLinearState;
    /**
     * Both this field and sharedPreferences hold the application's default preferences;
     * mSharedPrefs keeps the sort type, the file-manager choice, the migration flag and the scan
     * status, while onResume and askForDoFullScan read and write the scan-done flag in the
     * activity-private preferences instead.
     */
    private SharedPreferences mSharedPrefs;
    private SharedPreferences sharedPreferences;
    private Snackbar mSnackBar;
    private Thread mFullScanThread;
    /**
     * Preference key marking that the Downloads scan question has been answered or dismissed; once
     * it is true, onResume no longer offers the scan.
     */
    private static final String SH_PREF_FULL_SCAN_DONE = "full_scan_done";
    /**
     * The sort choice is saved as the SortType ordinal and read back through SortType.fromInteger,
     * so reordering the enum constants would change what already stored values mean.
     */
    private static final String SH_PREF_COLLECTION_SORT_TYPE = "collection_sort_type";
    /**
     * Debounce timer for typed queries; each keystroke cancels the previous timer and starts a new
     * one, and a submit cancels it so the filter does not run twice for the same text.
     */
    private CountDownTimer autoSearchTimer;
    /**
     * Set by the cancel action of the snackbar in doFullScanOld and read by that scan's background
     * loop between files.
     */
    private boolean mFullScanCanceled = false;
    /**
     * Replaced by each updateRecycler call, so listeners that read mAdapter when they fire act on
     * the newest adapter, while any selection held by an older adapter is dropped.
     */
    private FileListAdapter mAdapter;
    /**
     * Items of the open folder as bound to the adapter: documents and subfolders, plus a
     * CollectionBanner at index 0 when the header preference is on; a search inside a folder
     * filters this list.
     */
    private List<CollectionItem> documents;
    /**
     * Every collection document regardless of folder; a search started at the root folder (id -1)
     * filters this list instead of documents, so matches from inner folders appear too.
     */
    private List<CollectionItem> allDocuments;

    private AsyncTask<Void, Void, ArrayList<Document>> mFullScan;
    private ArrayList<Document> mFoundDocs;
    /**
     * Kept while the move dialog is open so onFolderAddedEvent can insert a folder created from
     * inside that dialog at the top of the dialog's list.
     */
    private DialogMoveToFoldersAdapter mDialogMoveToFoldersAdapter;
    private ActionMode mActionMode;
    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private Handler mHandler = new Handler();
    /**
     * In-memory copy of the scan stage, used so the same dialog or snackbar is not shown twice
     * when both onResume and a ServiceToActivityEvent report one stage.
     */
    private FullScanStatus mScanStatus = FullScanStatus.NOT_STARTED;
    private Thread mFullScanCopyFilesThread;
    private RecyclerView mDialogMoveToFoldersRecyclerView;
    private MenuItem mMenuItemMoveTo;
    private MenuItem mMenuItemCreateFolder;
    private MenuItem mMenuItemRemove;
    private boolean mActionModeActive = false;
    /**
     * Id of the open folder; -1 stands for the root, the same value goParentFolder and the move
     * dialog treat as the top level.
     */
    private long mCurrentFolderId = -1;
    private boolean mIsGrid;
    /**
     * Request code used with the in-app FileChooser; onActivityResult reads its result as either
     * one URI or a multi-selection.
     */
    public static final int REQUEST_SELECT_FILES = 2;
    /**
     * Request code used with the system content picker; the picker also offers comic archives, so
     * the result may be a PDF, CBZ or CBR file.
     */
    public static final int REQUEST_PICK_PDF_FILE = 1;
    /**
     * Depth limit used by cd: with folder A at the root and B inside A, entering A gives 0
     * ancestors + 1 = 1, below 2, so subfolders can still be created; entering B gives 1 + 1 = 2,
     * which reaches the limit and disables folder creation there.
     */
    public static final int LIMIT_INNER_FOLDER = 2;
    private static final CollectionItem.SortType DEFAULT_SORT_TYPE = BY_DATE_DESC;
    /**
     * True when the open folder is already at the depth limit; it hides the create button in the
     * move dialog and disables the create-folder action in action mode.
     */
    private boolean limitInnerFolderIsOver = false;
    private GridAutofitLayoutManager mGridLayoutManager;
    /**
     * Mirrors the "show_header" preference; it decides whether a CollectionBanner occupies
     * position 0 and whether that position spans the whole grid row.
     */
    private boolean mHeader = false;
    /**
     * Document shown in the recently-read panel above the list, or null when there is none or it
     * was removed.
     */
    private Document recentlyReadDocument;
    private int color;
    /**
     * Entries of the sort popup; hideChosenSortMenuItem hides the one matching the active sort and
     * shows the rest.
     */
    private View mSortAlphAsc, mSortAlphDesc, mSortDateAsc, mSortDateDesc, mSortExtDesc, mSortExtAsc;
    private PopupWindow mSortMenuPopup;
    /**
     * Picker chosen in the file-manager dialog: 0 opens the in-app FileChooser, 1 the system
     * content picker; it is reloaded from preferences each time the dialog opens.
     */
    private int mSelectedPicker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Inflates the layout, runs the one-time database migration, finds the views and wires the
     * search bar, sort popup and floating button; documents and allDocuments are filled only
     * later, in onResume.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_collection, container, false);
        mFoundDocs = new ArrayList<>();
        mDbHelper = DBHelper.getInstance(getActivity().getApplicationContext());
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        ((MainActivityCommon)getActivity()).setOnActionModeEventListener(() -> mAdapter.setIsActionMode(true));

        // If the package lookup fails, versionCode stays -1, which is below the 12000 threshold,
        // so the migration below is skipped.
        String versionName = "";
        int versionCode = -1;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The migration runs once per install: it needs a versionCode of at least 12000 and the
        // "patchAlreadyApplied_v12000" flag still unset.
        boolean patchAlreadyApplied = mSharedPrefs.getBoolean("patchAlreadyApplied_v12000", false);
        boolean patchNeeded = versionCode >= 12000 && !patchAlreadyApplied;
        if (patchNeeded) {
            List<Document> allCollectionDocuments = mDbHelper.getAllCollectionDocuments();
            // rewrite document URIs as file URIs and link notes to documents by id
            for (Document doc : allCollectionDocuments) {
                doc.setUri(doc.getFilepath() == null || doc.getFilepath().trim().isEmpty()
                        ? Uri.fromFile(new File(doc.getSourceFilePath()))
                        : Uri.fromFile(new File(doc.getFilepath())));
                mDbHelper.updateDocument(doc);
                // Text notes and page notes are found by file path, so documents without a
                // filepath keep their notes untouched; each matching note is rewritten with the
                // document's id.
                List<TextNote> docTextNotes = new ArrayList<>();
                if (doc.getFilepath() != null && !doc.getFilepath().trim().isEmpty()) {
                    docTextNotes = mDbHelper.getTextNoteForFile(doc.getFilepath());
                }
                for (TextNote tn : docTextNotes) {
                    tn.setDocId(doc.getId());
                    mDbHelper.updateTextNote(tn.getId(), tn);
                }
                List<PageTextNote> docPageTextNotes = new ArrayList<>();
                if (doc.getFilepath() != null && !doc.getFilepath().trim().isEmpty()) {
                    docPageTextNotes = mDbHelper.getPageTextNoteForFile(doc.getFilepath());
                }
                for (PageTextNote ptn : docPageTextNotes) {
                    ptn.setDocId(doc.getId());
                    mDbHelper.updatePageTextNote(ptn.getId(), ptn);
                }
            }
            // The flag is stored only after every document has been processed, so an exception
            // inside the loop leaves it unset and the whole migration runs again on the next view
            // creation.
            mSharedPrefs.edit().putBoolean("patchAlreadyApplied_v12000", true).apply();
        }

        // Read here and again in onResume; the onResume read is the one that fills the
        // recently-read panel.
        recentlyReadDocument = getRecentlyReadDocument();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mRecentlyReadContainer = rootView.findViewById(R.id.recently_read_container);
        mAppBarLayout      = rootView.findViewById(R.id.appBar);
        mCollapsingToolbarLayout = rootView.findViewById(R.id.collapsing_toolbar);
        mSearchView = rootView.findViewById(R.id.search_container);
        mChooseSorting = rootView.findViewById(R.id.choose_sorting_container);
        mSearchLabel = rootView.findViewById(R.id.search_container_label);
        mSortLabel = rootView.findViewById(R.id.sort_label);
        mSortIcon = rootView.findViewById(R.id.sort_icon);

        // verticalOffset is 0 when the app bar is fully expanded and grows negative as it
        // collapses; reaching minus the panel's height while action mode is active hides the
        // panel, and onDestroyActionMode shows it again.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                Log.d(TAG, "onOffsetChanged: "+verticalOffset);
                if (verticalOffset == -mRecentlyReadContainer.getHeight() && mActionModeActive) {
                    mRecentlyReadContainer.setVisibility(View.GONE);
                }
            }
        });

        mCoordinatorLayout = rootView.findViewById(R.id.coordinator);
        mFloatingPlusButton = rootView.findViewById(R.id.floating_plus);
        // If a file manager was confirmed before, a tap goes straight to it; otherwise the choice
        // dialog opens, and only its OK button marks the choice as confirmed.
        mFloatingPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean fileManagerSelected = mSharedPrefs.getBoolean("file_manager_selected", false);
                if (fileManagerSelected) {
                    int fileManager = mSharedPrefs.getInt("selected_file_manager", 0);
                    showDialogSelectFile(fileManager);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.choose_file_manager_dialog_title);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Confirming posts FileManagerChangedEvent so other subscribers can
                            // react to the stored choice, then opens the picker that is selected
                            // at that moment.
                            mSharedPrefs.edit().putBoolean("file_manager_selected", true).apply();
                            EventBus.getDefault().post(new FileManagerChangedEvent());
                            showDialogSelectFile(mSelectedPicker);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    // Loaded before the dialog is built so that pressing OK without touching the
                    // radio buttons opens the stored picker.
                    mSelectedPicker = mSharedPrefs.getInt("selected_file_manager", 0);
                    View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.chose_file_manager_dialog, null);
                    final RadioGroup rgFileManagers = view1.findViewById(R.id.rg_file_managers);
                    // Only 0 maps to the first button; any other stored value selects the second.
                    rgFileManagers.check(mSelectedPicker == 0 ? R.id.rb_0 : R.id.rb_1);
                    // The radio choice is written to preferences as soon as it changes, even if
                    // the dialog is later cancelled; cancelling only leaves
                    // "file_manager_selected" unchanged.
                    rgFileManagers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                            int selectedPicker = 0;
                            switch (i) {
                                case R.id.rb_0:
                                    selectedPicker = 0;
                                    break;
                                case R.id.rb_1:
                                    selectedPicker = 1;
                                    break;
                            }
                            mSharedPrefs.edit().putInt("selected_file_manager", selectedPicker).apply();
                            mSelectedPicker = selectedPicker;
                        }
                    });
                    builder.setView(view1);
                    builder.create().show();
                }

            }
        });

        // A long press always reopens the file manager choice, whether or not one was confirmed
        // before. Returning true consumes the long click, so no click follows it.
        mFloatingPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.choose_file_manager_dialog_title);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mSharedPrefs.edit().putBoolean("file_manager_selected", true).apply();
                        EventBus.getDefault().post(new FileManagerChangedEvent());
                        showDialogSelectFile(mSelectedPicker);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                mSelectedPicker = mSharedPrefs.getInt("selected_file_manager", 0);
                View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.chose_file_manager_dialog, null);
                final RadioGroup rgFileManagers = view1.findViewById(R.id.rg_file_managers);
                rgFileManagers.check(mSelectedPicker == 0 ? R.id.rb_0 : R.id.rb_1);
                rgFileManagers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                        int selectedPicker = 0;
                        switch (i) {
                            case R.id.rb_0:
                                selectedPicker = 0;
                                break;
                            case R.id.rb_1:
                                selectedPicker = 1;
                                break;
                        }
                        mSharedPrefs.edit().putInt("selected_file_manager", selectedPicker).apply();
                        mSelectedPicker = selectedPicker;
                    }
                });
                builder.setView(view1);
                builder.create().show();
                return true;
            }
        });

        // Tapping anywhere in the search bar wrapper opens the SearchView, not only its icon.
        RelativeLayout searchBarWrapper = rootView.findViewById(R.id.search_bar);
        searchBarWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchView.setIconified(false);
            }
        });
        mSearchView.setQueryHint(getString(R.string.search));

        // The SearchView's own icon and text views are looked up by id to restyle them with the
        // app's drawables and colors.
        ImageView magImage = mSearchView.findViewById(R.id.search_button);
        magImage.setImageResource(R.drawable.ic_search_grey);

        ImageView closeImage = mSearchView.findViewById(R.id.search_close_btn);
        closeImage.setImageResource(R.drawable.ic_delete_text);

        AutoCompleteTextView searchPlate = mSearchView.findViewById(R.id.search_src_text);
        searchPlate.setTextColor(getResources().getColor(R.color.text_grey));
        searchPlate.setHintTextColor(getResources().getColor(R.color.text_search_bar));

        // Opening the search hides the sort control, which onQueryTextChange treats as the sign
        // that search is open, and collapses the app bar to give the results room.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChooseSorting.setVisibility(View.GONE);
                mSearchLabel.setVisibility(View.GONE);
                if (mAppBarLayout != null) {
                    mAppBarLayout.setExpanded(false);
                }
            }
        });

        // Closing restores the unfiltered open-folder list, even after a root-level search that
        // showed items from all folders; returning false lets the SearchView also run its own
        // close handling.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mChooseSorting.setVisibility(View.VISIBLE);
                mSearchLabel.setVisibility(View.VISIBLE);
                mAdapter.animateTo(documents);
                mRecyclerView.scrollToPosition(0);
                return false;
            }
        });

        // A submit filters at once and cancels any pending debounce; at the root it searches
        // allDocuments, inside a folder only documents.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String pQuery) {
                if (autoSearchTimer != null) {
                    autoSearchTimer.cancel();
                }
                List<CollectionItem> filteredModelList = filter((mCurrentFolderId == -1) ? allDocuments : documents, pQuery);
                mAdapter.animateTo(filteredModelList);
                mRecyclerView.scrollToPosition(0);
                // With matches the list is shown; with none the list is hidden, and the no-results
                // message appears only if the empty-collection message is not already on screen.
                if (filteredModelList.size() > 0) {
                    mEmptySearchResultView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    if (mEmptyView.getVisibility() == View.GONE) mEmptySearchResultView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String pQuery) {
                if (mChooseSorting.getVisibility() != View.VISIBLE) {
                    if (autoSearchTimer != null) {
                        autoSearchTimer.cancel();
                    }
                    autoSearchTimer = new CountDownTimer(1000, 100) {
                        public void onTick(long millisUntilFinished) {
                        }
                        public void onFinish() {
                            // The timer can fire after the views are gone, so the adapter and list
                            // are checked before use.
                            if (mAdapter != null && mRecyclerView != null) {
                                List<CollectionItem> filteredModelList = filter((mCurrentFolderId == -1) ? allDocuments : documents, pQuery);
                                mAdapter.animateTo(filteredModelList);
                                mRecyclerView.scrollToPosition(0);
                                if (filteredModelList.size() > 0) {
                                    mEmptySearchResultView.setVisibility(View.GONE);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                } else {
                                    if (mEmptyView.getVisibility() == View.GONE) mEmptySearchResultView.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }.start();
                }
                return true;
            }

        });

        // The popup content is inflated once here, and the same view is put into a new PopupWindow
        // each time the sort control opens it.
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View menuView = layoutInflater.inflate(R.layout.sort_popup_menu, null);
        mSortAlphAsc = menuView.findViewById(R.id.sort_alph_asc);
        mSortAlphDesc = menuView.findViewById(R.id.sort_alph_desc);
        mSortDateAsc = menuView.findViewById(R.id.sort_date_asc);
        mSortDateDesc = menuView.findViewById(R.id.sort_date_desc);
        mSortExtAsc = menuView.findViewById(R.id.sort_ext_asc);
        mSortExtDesc = menuView.findViewById(R.id.sort_ext_desc);

        // Each sort entry re-sorts both lists with the same comparator so search results follow
        // the chosen order, saves the ordinal for the next onResume and cd, shows the open folder
        // from the top and closes the popup.
        mSortAlphAsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                documents = sortAlphAsc(documents);
                allDocuments = sortAlphAsc(allDocuments);
                editor.putInt(SH_PREF_COLLECTION_SORT_TYPE, BY_NAME_ASC.ordinal());
                mAdapter.animateTo(documents);
                mRecyclerView.scrollToPosition(0);
                editor.apply();
                mSortMenuPopup.dismiss();
            }
        });

        // Besides sorting, sortAlphDesc switches the icon to the upward arrow and hides this entry
        // from the popup.
        mSortAlphDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                documents = sortAlphDesc(documents);
                allDocuments = sortAlphDesc(allDocuments);
                editor.putInt(SH_PREF_COLLECTION_SORT_TYPE, BY_NAME_DESC.ordinal());
                mAdapter.animateTo(documents);
                mRecyclerView.scrollToPosition(0);
                editor.apply();
                mSortMenuPopup.dismiss();
            }
        });

        // The comparator comes from CollectionItem, so which date is compared is decided there.
        mSortDateAsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                documents = sortByDateAsc(documents);
                allDocuments = sortByDateAsc(allDocuments);
                editor.putInt(SH_PREF_COLLECTION_SORT_TYPE, BY_DATE_ASC.ordinal());
                mAdapter.animateTo(documents);
                mRecyclerView.scrollToPosition(0);
                editor.apply();
                mSortMenuPopup.dismiss();
            }
        });

        // Date descending is also the default applied when no sort type has been saved yet.
        mSortDateDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                documents = sortByDateDesc(documents);
                allDocuments = sortByDateDesc(allDocuments);
                editor.putInt(SH_PREF_COLLECTION_SORT_TYPE, BY_DATE_DESC.ordinal());
                mAdapter.animateTo(documents);
                mRecyclerView.scrollToPosition(0);
                editor.apply();
                mSortMenuPopup.dismiss();
            }
        });

        // The extension orders apply to the collection lists only; showMoveToDialog keeps its
        // folders in database order for them.
        mSortExtAsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                documents = sortByExtAsc(documents);
                allDocuments = sortByExtAsc(allDocuments);
                editor.putInt(SH_PREF_COLLECTION_SORT_TYPE, BY_EXT_ASC.ordinal());
                mAdapter.animateTo(documents);
                mRecyclerView.scrollToPosition(0);
                editor.apply();
                mSortMenuPopup.dismiss();
            }
        });

        mSortExtDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                documents = sortByExtDesc(documents);
                allDocuments = sortByExtDesc(allDocuments);
                editor.putInt(SH_PREF_COLLECTION_SORT_TYPE, BY_EXT_DESC.ordinal());
                mAdapter.animateTo(documents);
                mRecyclerView.scrollToPosition(0);
                editor.apply();
                mSortMenuPopup.dismiss();
            }
        });

        // A second tap while the popup is open dismisses it; otherwise a new popup is shown below
        // the sort control, shifted 50 px to the left.
        mChooseSorting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((mSortMenuPopup != null) && mSortMenuPopup.isShowing()){
                    mSortMenuPopup.dismiss();
                } else {
                    mSortMenuPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Outside-touchable together with a non-null background lets a tap outside
                    // close the popup, and focusable lets the back key close it; elevation is only
                    // available from Lollipop on.
                    mSortMenuPopup.setOutsideTouchable(true);
                    mSortMenuPopup.setFocusable(true);
                    mSortMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mSortMenuPopup.setElevation(15);
                    }
                    mSortMenuPopup.showAsDropDown(mChooseSorting, -50, 0);
                }
            }
        });

        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mEmptyView = rootView.findViewById(R.id.empty_view);
        mEmptySearchResultView = rootView.findViewById(R.id.empty_search_result);
        // Each new view starts at the root; cd changes this later.
        mCurrentFolderId = -1;

        return rootView;
    }

    /**
     * Launches the picker chosen by selectedPicker: 0 uses the in-app FileChooser with
     * REQUEST_SELECT_FILES, 1 uses the system picker with REQUEST_PICK_PDF_FILE, and any other
     * value does nothing.
     */
    private void showDialogSelectFile(int selectedPicker) {
        switch (selectedPicker) {
            case 0:
                FileChooser fileChooser = new FileChooser();
                fileChooser.selectFiles(getActivity(), this, REQUEST_SELECT_FILES, true);
                break;
            case 1:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                String[] mimeTypes = {"application/pdf", "application/x-cbz", "application/x-cbr"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

                // The grant flags ask for read, write and persistable access to the chosen URIs.
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The chooser is started from the activity, so its result is delivered to the
                // activity's onActivityResult rather than to this fragment's directly.
                Runnable runnable = () -> {
                    getActivity().startActivityForResult(Intent.createChooser(intent,
                            "Select a File to Upload"), REQUEST_PICK_PDF_FILE);
                };
                getActivity().runOnUiThread(runnable);
                break;
        }
    }

    /**
     * Rebuilds the adapter and layout managers 100 ms after a configuration change, once the new
     * screen size is in effect, so a fresh GridAutofitLayoutManager is created for the new width.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRecycler();
            }
        }, 100);
    }

    /**
     * Routes picker results: cancelled or failed results are dropped, REQUEST_SELECT_FILES may
     * carry one or many URIs, and REQUEST_PICK_PDF_FILE carries one URI whose type decides between
     * the comic importer and the PDF viewer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        Uri uri;
        switch (requestCode) {
            case REQUEST_SELECT_FILES:
                // The result intent's ALLOW_MULTIPLE extra decides whether the selection is read
                // as a batch or as a single data URI.
                if (data.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false)) {
                    // From Jelly Bean on, multiple URIs come in ClipData; earlier versions read
                    // the "nononsense.intent.PATHS" string list and parse each entry as a URI. A
                    // null ClipData or null list imports nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ClipData clip = data.getClipData();

                        if (clip != null) {
                            List<Uri> uris = new ArrayList<>();

                            for (int i = 0; i < clip.getItemCount(); i++) {
                                uris.add(clip.getItemAt(i).getUri());
                            }
                            // The batch task hashes, deduplicates and adds each URI in the
                            // background and reports duplicates when it is done.
                            BunchProcessUriTask bunchProcessUriTask = new BunchProcessUriTask(getActivity(), uris);
                            bunchProcessUriTask.execute();
                        }
                    } else {
                        ArrayList<String> paths = data.getStringArrayListExtra("nononsense.intent.PATHS");

                        if (paths != null) {
                            List<Uri> uris = new ArrayList<>();

                            for (String path : paths) {
                                uris.add(Uri.parse(path));
                            }
                            BunchProcessUriTask bunchProcessUriTask = new BunchProcessUriTask(getActivity(), uris);
                            bunchProcessUriTask.execute();
                        }
                    }
                } else {
                    addSingle(data.getData());
                }
                break;
            case REQUEST_PICK_PDF_FILE:
                if (data != null) {
                    // The steps below match addSingle: find a display name, work out an extension,
                    // then ask the user when the type is not recognized.
                    uri = data.getData();
                    Crashlytics.log("FULLSCAN FRAGM | onActivityResult (PICK_FILE) | uri: " + (uri == null ? "null" : uri.toString()));

                    String displayName = "";
                    String path = uri.toString();
                    File f1 = new File(path);
                    // Content URIs get their name from the provider's DISPLAY_NAME column and file
                    // URIs from the last path segment; any other scheme leaves the name empty.
                    if (path.startsWith("content://")) {
                        // The cursor is closed in the finally block even if reading the column
                        // throws.
                        Cursor cursor = null;
                        try {
                            cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            }
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                    } else if (path.startsWith("file://")) {
                        displayName = f1.getName();
                    }
                    // Decoding turns escapes into characters, e.g. "My%20Book.cbz" becomes "My
                    // Book.cbz"; a malformed escape throws IllegalArgumentException and the name
                    // is kept as it was.
                    try {
                        displayName = URLDecoder.decode(displayName,"UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    }
                    String ext;
                    // Content URIs take the extension from the provider's MIME type, other URIs
                    // from the path; if that yields nothing, the display name's extension is used.
                    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        ext = mime.getExtensionFromMimeType(getActivity().getContentResolver().getType(uri));
                    } else {
                        ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
                    }

                    if (ext == null || ext.trim().isEmpty()) {
                        if (displayName != null && !displayName.trim().isEmpty()) {
                            ext = com.google.common.io.Files.getFileExtension(displayName);
                        }
                    }

                    // The extension is wrapped in a dummy file name so the ComicsUtils name checks
                    // can be reused, e.g. "cbz" becomes "abc.cbz".
                    String fakeName = "abc." + ext;
                    // A type that is neither comic, PDF nor DjVu opens a dialog where the user
                    // picks CBZ, CBR or PDF.
                    if (!ComicsUtils.isComic(fakeName) && !ComicsUtils.isPdf(fakeName) && !ComicsUtils.isDjvu(fakeName)) {
                        final String finalDisplayName = displayName;
                        int colorUnselected = Color.parseColor("#9B9B9B");
                        int colorSelected = ResourcesCompat.getColor(getActivity().getResources(), R.color.primary, null);
                        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.identify_file_ext_dialog, null);
                        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
                        String titlePartPattern = getActivity().getResources().getString(R.string.collection_identify_extension_dialog_title);
                        String title = String.format(titlePartPattern, displayName);
                        SpannableString spannableString = new SpannableString(title);
                        // The bold span covers the last displayName.length() characters of the
                        // formatted title, which is the name when the pattern ends with it.
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), spannableString.length()-displayName.length(), spannableString.length(), 0);
                        tvTitle.setText(spannableString);
                        RadioGroup rgExtensions = dialogView.findViewById(R.id.rg_extensions);
                        final AppCompatRadioButton rbExtensionCbzZip = dialogView.findViewById(R.id.rb_extension_cbz_zip);
                        AppCompatRadioButton rbExtensionCbrRar = dialogView.findViewById(R.id.rb_extension_cbr_rar);
                        AppCompatRadioButton rbExtensionPdf = dialogView.findViewById(R.id.rb_extension_pdf);
                        // Radio buttons and their labels are tinted grey when unchecked and in the
                        // primary color when checked.
                        ColorStateList colorStateList = new ColorStateList(
                                new int[][]{
                                        new int[]{-android.R.attr.state_checked}, // unchecked
                                        new int[]{android.R.attr.state_checked}  // checked
                                },
                                new int[]{

                                        colorUnselected,
                                        colorSelected}
                        );
                        rbExtensionCbzZip.setSupportButtonTintList(colorStateList);
                        rbExtensionCbrRar.setSupportButtonTintList(colorStateList);
                        rbExtensionPdf.setSupportButtonTintList(colorStateList);

                        rbExtensionCbzZip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    rbExtensionCbzZip.setTextColor(colorSelected);
                                } else {
                                    rbExtensionCbzZip.setTextColor(colorUnselected);
                                }
                            }
                        });
                        rbExtensionCbrRar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    rbExtensionCbrRar.setTextColor(colorSelected);
                                } else {
                                    rbExtensionCbrRar.setTextColor(colorUnselected);
                                }
                            }
                        });
                        rbExtensionPdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    rbExtensionPdf.setTextColor(colorSelected);
                                } else {
                                    rbExtensionPdf.setTextColor(colorUnselected);
                                }
                            }
                        });

                        new AlertDialog.Builder(getActivity())
                                .setView(dialogView)
                                .setPositiveButton(R.string.collection_identify_extension_dialog_pos_btn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The checked radio button is mapped to an extension by
                                        // comparing ids; with nothing checked ext1 stays empty,
                                        // "abc." is not a comic, and the file goes to the PDF
                                        // viewer.
                                        int checkedId = rgExtensions.getCheckedRadioButtonId();
                                        int idExtensionCbzZip = rbExtensionCbzZip.getId();
                                        int idExtensionCbrRar = rbExtensionCbrRar.getId();
                                        int idExtensionPdf = rbExtensionPdf.getId();
                                        String ext1 = "";
                                        if (checkedId == idExtensionCbzZip) {
                                            ext1 += "cbz";
                                        } else if (checkedId == idExtensionCbrRar) {
                                            ext1 += "cbr";
                                        } else if (checkedId == idExtensionPdf) {
                                            ext1 += "pdf";
                                        }

                                        // A comic is imported with the chosen extension by
                                        // ProcessUriTask; everything else is handed to
                                        // MuPDFActivity together with the open folder id as
                                        // "ParentFolderID".
                                        if (ComicsUtils.isComic("abc." + ext1)) {
                                            new ProcessUriTask(getActivity(), uri, finalDisplayName, ext1).execute();
                                        } else {
                                            Intent intent = new Intent(getActivity(), MuPDFActivity.class);
                                            intent.putExtra("ParentFolderID", mCurrentFolderId);
                                            intent.setDataAndType(uri, "application/pdf");
                                            intent.setAction(Intent.ACTION_VIEW);
                                            getActivity().startActivity(intent);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.collection_identify_extension_dialog_neg_btn, null)
                                .show();
                    } else {
                        // With a recognized type, the display name decides between the comic
                        // importer and the PDF viewer; DjVu files take the viewer branch.
                        if (ComicsUtils.isComic(displayName)) {
                            new ProcessUriTask(getActivity(), uri, displayName, "").execute();
                        } else {
                            Intent intent = new Intent(getActivity(), MuPDFActivity.class);
                            intent.putExtra("ParentFolderID", mCurrentFolderId);
                            intent.setDataAndType(uri, "application/pdf");
                            intent.setAction(Intent.ACTION_VIEW);
                            getActivity().startActivity(intent);
                        }
                    }
                }
                break;
        }

    }

    /**
     * Handles one URI from the in-app FileChooser with the same naming, extension and dialog steps
     * as the REQUEST_PICK_PDF_FILE branch of onActivityResult.
     */
    private void addSingle(Uri uri) {
        Crashlytics.log("FULLSCAN FRAGM | onActivityResult (PICK_FILE) | uri: " + (uri == null ? "null" : uri.toString()));

        String displayName = "";
        String path = uri.toString();
        File f1 = new File(path);
        if (path.startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if (path.startsWith("file://")) {
            displayName = f1.getName();
        }
        try {
            displayName = URLDecoder.decode(displayName,"UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        String ext;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            ext = mime.getExtensionFromMimeType(getActivity().getContentResolver().getType(uri));
        } else {
            ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }

        if (ext == null || ext.trim().isEmpty()) {
            if (displayName != null && !displayName.trim().isEmpty()) {
                ext = com.google.common.io.Files.getFileExtension(displayName);
            }
        }

        String fakeName = "abc." + ext;
        if (!ComicsUtils.isComic(fakeName) && !ComicsUtils.isPdf(fakeName) && !ComicsUtils.isDjvu(fakeName)) {
            final String finalDisplayName = displayName;
            int colorUnselected = Color.parseColor("#9B9B9B");
            int colorSelected = ResourcesCompat.getColor(getActivity().getResources(), R.color.primary, null);
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.identify_file_ext_dialog, null);
            TextView tvTitle = dialogView.findViewById(R.id.tv_title);
            String titlePartPattern = getActivity().getResources().getString(R.string.collection_identify_extension_dialog_title);
            String title = String.format(titlePartPattern, displayName);
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), spannableString.length()-displayName.length(), spannableString.length(), 0);
            tvTitle.setText(spannableString);
            RadioGroup rgExtensions = dialogView.findViewById(R.id.rg_extensions);
            final AppCompatRadioButton rbExtensionCbzZip = dialogView.findViewById(R.id.rb_extension_cbz_zip);
            AppCompatRadioButton rbExtensionCbrRar = dialogView.findViewById(R.id.rb_extension_cbr_rar);
            AppCompatRadioButton rbExtensionPdf = dialogView.findViewById(R.id.rb_extension_pdf);
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{android.R.attr.state_checked}  // checked
                    },
                    new int[]{

                            colorUnselected,
                            colorSelected}
            );
            rbExtensionCbzZip.setSupportButtonTintList(colorStateList);
            rbExtensionCbrRar.setSupportButtonTintList(colorStateList);
            rbExtensionPdf.setSupportButtonTintList(colorStateList);

            rbExtensionCbzZip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        rbExtensionCbzZip.setTextColor(colorSelected);
                    } else {
                        rbExtensionCbzZip.setTextColor(colorUnselected);
                    }
                }
            });
            rbExtensionCbrRar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        rbExtensionCbrRar.setTextColor(colorSelected);
                    } else {
                        rbExtensionCbrRar.setTextColor(colorUnselected);
                    }
                }
            });
            rbExtensionPdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        rbExtensionPdf.setTextColor(colorSelected);
                    } else {
                        rbExtensionPdf.setTextColor(colorUnselected);
                    }
                }
            });

            new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .setPositiveButton(R.string.collection_identify_extension_dialog_pos_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int checkedId = rgExtensions.getCheckedRadioButtonId();
                            int idExtensionCbzZip = rbExtensionCbzZip.getId();
                            int idExtensionCbrRar = rbExtensionCbrRar.getId();
                            int idExtensionPdf = rbExtensionPdf.getId();
                            String ext1 = "";
                            if (checkedId == idExtensionCbzZip) {
                                ext1 += "cbz";
                            } else if (checkedId == idExtensionCbrRar) {
                                ext1 += "cbr";
                            } else if (checkedId == idExtensionPdf) {
                                ext1 += "pdf";
                            }

                            if (ComicsUtils.isComic("abc." + ext1)) {
                                new ProcessUriTask(getActivity(), uri, finalDisplayName, ext1).execute();
                            } else {
                                Intent intent = new Intent(getActivity(), MuPDFActivity.class);
                                intent.putExtra("ParentFolderID", mCurrentFolderId);
                                intent.setDataAndType(uri, "application/pdf");
                                intent.setAction(Intent.ACTION_VIEW);
                                getActivity().startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(R.string.collection_identify_extension_dialog_neg_btn, null)
                    .show();
        } else {
            if (ComicsUtils.isComic(displayName)) {
                new ProcessUriTask(getActivity(), uri, displayName, "").execute();
            } else {
                Intent intent = new Intent(getActivity(), MuPDFActivity.class);
                intent.putExtra("ParentFolderID", mCurrentFolderId);
                intent.setDataAndType(uri, "application/pdf");
                intent.setAction(Intent.ACTION_VIEW);
                getActivity().startActivity(intent);
            }
        }
    }


    /**
     * The scan runs in ScanDownloadsDirService. Its progress comes back as a
     * ServiceToActivityEvent, which onServiceToActivityEvent handles.
     */
    private void doFullScan() {
        Log.d(TAG, "doFullScan -> startService");
        getActivity().startService(new Intent(getActivity(), ScanDownloadsDirService.class));
    }

    /**
     * Relays the user's answer about copying large files: a running scan service gets
     * "answer_true" or "answer_false", and if the service is no longer running a new scan is
     * started instead.
     */
    private void fullScanCopyFiles(boolean okPressed) {
        if (isServiceRunning(ScanDownloadsDirService.class)) {
            EventBus.getDefault().post(new ActivityToServiceEvent(okPressed ? "answer_true" : "answer_false"));
            Log.d(TAG, okPressed ? "answer_true" : "answer_false"+" event sent");
        } else {
            doFullScan();
        }
    }

    /**
     * Posts a "cancel" request to the scan service; the fragment's own status changes only once a
     * "canceled" event comes back through onServiceToActivityEvent.
     */
    private void cancelFullScanThread(boolean cancel) {
        EventBus.getDefault().post(new ActivityToServiceEvent("cancel"));
        Log.d(TAG, "cancel event sent");
    }

    /**
     * The status guard makes repeated "canceled" events dismiss the snackbar only once.
     */
    private void onFullScanCanceled() {
        if (mScanStatus != FullScanStatus.CANCELED) {
            mSnackBar.dismiss();
            mScanStatus = FullScanStatus.CANCELED;
        }
    }

    /**
     * Interrupts the copy thread if it is alive; with isCancel it also marks the scan as done in
     * the default preferences and hides the snackbar if one exists.
     */
    private void cancelFullScanCopyFilesThread(boolean isCancel) {
        if (mFullScanCopyFilesThread != null && mFullScanCopyFilesThread.isAlive()) {
            mFullScanCopyFilesThread.interrupt();
        }
        if (isCancel) {
            Log.d("FILE COPY RESULT", "CANCELED");
            mSharedPrefs.edit().putBoolean(SH_PREF_FULL_SCAN_DONE, true).apply();
            if (mSnackBar != null) {
                mSnackBar.dismiss();
            }
        }
    }

    /**
     * Scans and imports within the fragment using two chained AsyncTasks: mFullScan lists and
     * hashes candidate files in Downloads, then copyFiles adds them to the collection, with a
     * confirmation step when their total size is large.
     */
    private void doFullScanOld() {
        AsyncTask<Document, Void, ArrayList<Document>> copyFiles = new AsyncTask<Document, Void, ArrayList<Document>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (mSnackBar != null) {
                    mSnackBar.setText(R.string.search_all_pdfs_copying);
                    mSnackBar.setAction(null, null);
                    if (!mSnackBar.isShown()) {
                        mSnackBar.show();
                    }
                }
            }

            @Override
            protected ArrayList<Document> doInBackground(Document... docs) {
                // Each file is added through FileHelper.addFileToCollection; files for which it
                // returns null are left out of the result.
                ArrayList<Document> tempFoundDocs = new ArrayList<>(Arrays.asList(docs));
                ArrayList<Document> foundDocs = new ArrayList<>();
                for (Document doc : tempFoundDocs) {
                    File file = doc.getFile();
                    // The local-copy preference defaults to true, so files are copied into the
                    // collection unless the user turned that off.
                    boolean savingLocalCopy = sharedPreferences.getBoolean("save_local_copy_of_file", true);
                    Document addedDoc = FileHelper.addFileToCollection(getActivity(), file, mDbHelper, savingLocalCopy);
                    if (addedDoc != null) {
                        foundDocs.add(addedDoc);
                    }
                }
                return foundDocs;
            }

            @Override
            protected void onPostExecute(ArrayList<Document> result) {
                super.onPostExecute(result);

                // The list is made visible only when at least one file was added; each added
                // document then reaches the list through DocumentAddedEvent.
                if (result.size() > 0) {
                    mEmptyView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                for (Document doc : result) {
                    EventBus.getDefault().post(new DocumentAddedEvent(doc));
                }
                Log.d("FILE COPY RESULT", "FINISHED");
                mSharedPrefs.edit().putBoolean(SH_PREF_FULL_SCAN_DONE, true).apply();
                mSnackBar = Snackbar.make(mCoordinatorLayout, R.string.search_all_pdfs_done, LENGTH_SHORT)
                        .setActionTextColor(getResources().getColor(R.color.primary));
                mSnackBar.show();
            }

            // Cancelling the copy still marks the scan as done so it is not offered again.
            @Override
            protected void onCancelled(ArrayList<Document> result) {
                super.onCancelled();
                Log.d("FILE COPY RESULT", "CANCELED");
                mSharedPrefs.edit().putBoolean(SH_PREF_FULL_SCAN_DONE, true).apply();
                mSnackBar.dismiss();
            }
        };

        mFullScan = new AsyncTask<Void, Void, ArrayList<Document>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The indefinite snackbar stays until the scan finishes or is cancelled; its
                // action cancels the task and sets mFullScanCanceled, which the background loop
                // checks.
                mSnackBar = Snackbar.make(mCoordinatorLayout, R.string.search_all_pdfs_, LENGTH_INDEFINITE)
                        .setActionTextColor(getResources().getColor(R.color.primary))
                        .setAction(R.string.cancel_search_all_pdfs, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mFullScan != null) {
                                    mFullScan.cancel(true);
                                    mFullScanCanceled = true;
                                    mSharedPrefs.edit().putBoolean(SH_PREF_FULL_SCAN_DONE, true).apply();
                                }
                            }
                        });
                mSnackBar.show();
            }

            @Override
            protected ArrayList<Document> doInBackground(Void... params) {
                ArrayList<File> tempFoundDocs = new ArrayList<>();
                ArrayList<Document> foundDocs = new ArrayList<>();

                // Only the top level of the public Downloads folder is listed; subfolders are not
                // entered.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (dir.exists()) {
                    File[] pdfs = dir.listFiles(new FileFilter() {

                        @Override
                        public boolean accept(File file) {
                            // Matches .pdf, .cbz and .cbr in all-lower or all-upper case only, so
                            // a name such as "Book.Pdf" is not picked up.
                            return file.getName().endsWith(".pdf") || file.getName().endsWith(".PDF") ||
                                    file.getName().endsWith(".cbz") || file.getName().endsWith(".CBZ") ||
                                    file.getName().endsWith(".cbr") || file.getName().endsWith(".CBR");
                        }
                    });

                    if (pdfs != null) {
                        for (int i = 0; i < pdfs.length; ++i) {
                            tempFoundDocs.add(pdfs[i]);
                        }
                    }
                }

                for (File file : tempFoundDocs) {
                    // The cancel flag is checked before each file, so the file being hashed when
                    // cancel is pressed still finishes, and the partial list is returned.
                    if (mFullScanCanceled) {
                        return foundDocs;
                    }
                    String hash = MD5.calculateMD5(file);

                    // A null hash means the file could not be read, and such files are skipped.
                    if (hash != null) {
                        File collectionDir = new File(Consts.COLLECTION_PATH);
                        if (!collectionDir.exists()) {
                            collectionDir.mkdir();
                        }

                        foundDocs.add(new Document(file));
                    }
                }

                return foundDocs;
            }


            @Override
            protected void onPostExecute(ArrayList<Document> result) {
                super.onPostExecute(result);
                long sum = 0;
                for (Document doc : result) {
                    sum += doc.getFile().length();
                }
                Log.d("FULL SCAN RESULT", "FINISHED, sum size: " + String.valueOf(sum));
                // The threshold is 100 * 1024 * 1024 = 104,857,600 bytes summed over all found
                // files. Below it copying starts at once; at or above it the user is asked, and
                // answering no turns off local copies before adding the files anyway.
                if (sum < 100 * 1024 * 1024) {
                    copyFiles.execute(result.toArray(new Document[result.size()]));
                } else {
                    final String title = getString(R.string.auto_scan_big_size_dialog_title);
                    final String msg = getString(R.string.auto_scan_big_size_dialog_msg);
                    final String yes = getString(R.string.auto_scan_big_size_dialog_yes);
                    final String no = getString(R.string.auto_scan_big_size_dialog_no);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    copyFiles.execute(result.toArray(new Document[result.size()]));
                                }
                            }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                                    .edit()
                                    .putBoolean("save_local_copy_of_file", false)
                                    .apply();
                            ((MainActivityCommon) getActivity()).setSwitchChecked(false);
                            copyFiles.execute(result.toArray(new Document[result.size()]));
                        }
                    })
                            .show();
                }
            }

            @Override
            protected void onCancelled(ArrayList<Document> result) {
                super.onCancelled();
                mSnackBar.dismiss();
                Log.d("FULL SCAN RESULT", "CANCELED");
            }
        }.execute();
    }

    /**
     * Sorts a copy, so the list passed in keeps its order; as a side effect it sets the sort
     * label, shows the downward icon and hides this sort's popup entry, which is why onResume and
     * cd also call these helpers to refresh the control.
     */
    private List<CollectionItem> sortAlphAsc(List<CollectionItem> items) {
        ArrayList<CollectionItem> res = new ArrayList<CollectionItem>(items);
        Collections.sort(res, new CollectionItem.AlphAscComparator());
        mSortLabel.setText(R.string.alphabetically);
        mSortIcon.setImageResource(R.drawable.ic_dropdown);
        hideChosenSortMenuItem(BY_NAME_ASC);

        return res;
    }

    /**
     * Same pattern as sortAlphAsc with the reverse comparator; descending orders show the upward
     * arrow icon.
     */
    private List<CollectionItem> sortAlphDesc(List<CollectionItem> items) {
        ArrayList<CollectionItem> res = new ArrayList<CollectionItem>(items);
        Collections.sort(res, new CollectionItem.AlphDescComparator());
        mSortLabel.setText(R.string.alphabetically);
        mSortIcon.setImageResource(R.drawable.ic_sort_up);
        hideChosenSortMenuItem(BY_NAME_DESC);

        return res;
    }

    private List<CollectionItem> sortByDateAsc(List<CollectionItem> items) {
        ArrayList<CollectionItem> res = new ArrayList<CollectionItem>(items);
        Collections.sort(res, new CollectionItem.ByDateAscComparator());
        mSortLabel.setText(R.string.by_date);
        mSortIcon.setImageResource(R.drawable.ic_dropdown);
        hideChosenSortMenuItem(BY_DATE_ASC);

        return res;
    }

    private List<CollectionItem> sortByDateDesc(List<CollectionItem> items) {
        ArrayList<CollectionItem> res = new ArrayList<CollectionItem>(items);
        Collections.sort(res, new CollectionItem.ByDateDescComparator());
        mSortLabel.setText(R.string.by_date);
        mSortIcon.setImageResource(R.drawable.ic_sort_up);
        hideChosenSortMenuItem(BY_DATE_DESC);

        return res;
    }

    private List<CollectionItem> sortByExtAsc(List<CollectionItem> items) {
        ArrayList<CollectionItem> res = new ArrayList<CollectionItem>(items);
        Collections.sort(res, new CollectionItem.ByExtAscComparator());
        mSortLabel.setText(R.string.by_ext);
        mSortIcon.setImageResource(R.drawable.ic_dropdown);
        hideChosenSortMenuItem(BY_EXT_ASC);

        return res;
    }

    private List<CollectionItem> sortByExtDesc(List<CollectionItem> items) {
        ArrayList<CollectionItem> res = new ArrayList<CollectionItem>(items);
        Collections.sort(res, new CollectionItem.ByExtDescComparator());
        mSortLabel.setText(R.string.by_ext);
        mSortIcon.setImageResource(R.drawable.ic_sort_up);
        hideChosenSortMenuItem(BY_EXT_DESC);

        return res;
    }

    /**
     * Case-insensitive substring match on getName: query "com" keeps "My Comics.cbz" and drops
     * "Atlas.pdf". A null or empty query returns the same list instance, not a copy; lowercasing
     * uses the default locale.
     */
    private List<CollectionItem> filter(List<CollectionItem> items, String query) {
        if (query == null || query.length() == 0) {
            return items;
        } else {
            query = query.toLowerCase();
            final List<CollectionItem> filteredModelList = new ArrayList<>();
            for (CollectionItem item : items) {
                final String text = item.getName().toLowerCase();
                if (text.contains(query)) {
                    filteredModelList.add(item);
                }
            }
            return filteredModelList;
        }
    }

    /**
     * Reads the id from the named preference file given by preference_file_key, separate from the
     * default preferences; -1 means no document has been read yet and yields null.
     */
    private Document getRecentlyReadDocument() {
        long documentID = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getLong("recently_read_doc_id", -1);
        Log.d("GETRECENTLY", documentID + "");
        if (documentID != -1) {
            return mDbHelper.getDocumentById(documentID);
        } else {
            return null;
        }
    }

    private void pdfView (long documentID, File sourcePath, Context context) {
        int pageNumber = -1;
        FileHelper.openFile(context, documentID, sourcePath, pageNumber);
    }

    /**
     * Opens a collection document, choosing the reader by extension: it first checks that the URI
     * can still be opened, then takes the extension from the stored value, the MIME type or the
     * name, and asks the user when none is recognized.
     */
    private void pdfView (Document doc, Uri uri, Context context) {
        Crashlytics.log("FULLSCAN FRAGM | recentlyReadClicked. Document: " + (doc == null ? "null" : doc.toString()));
        int pageNumber = -1;

        long documentID = doc.getId();
        Uri sourcePath = doc.getUri();
        String filePathName = doc.getName();

        String path = sourcePath.toString();
        File f1 = new File(path);
        //get file title from f1
        if (filePathName.trim().isEmpty()) {
            // The display name is looked up only when the stored name is blank, the same way as in
            // addSingle.
            if (path.startsWith("content://")) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(sourcePath, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        filePathName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            } else if (path.startsWith("file://")) {
                filePathName = f1.getName();
            }
        }
        try {
            // Opening and immediately closing a stream checks that the URI is still reachable: a
            // moved or deleted file throws FileNotFoundException, which leads to the dialog
            // offering to remove the entry.
            InputStream inputStream = context.getContentResolver().openInputStream(sourcePath);
            Closeables.closeQuietly(inputStream);
            String ext = doc.getExtension();
            // A stored extension wins; otherwise it is derived from the MIME type or URL, and
            // finally from the name.
            if (ext == null || ext.trim().isEmpty()) {
                if (sourcePath.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    ext = mime.getExtensionFromMimeType(context.getContentResolver().getType(sourcePath));
                } else {
                    String url = Uri.fromFile(new File(sourcePath.getPath())).toString();
                    ext = MimeTypeMap.getFileExtensionFromUrl(url);
                }
            }

            if (ext == null || ext.trim().isEmpty()) {
                if (filePathName != null && !filePathName.trim().isEmpty()) {
                    ext = com.google.common.io.Files.getFileExtension(filePathName);
                }
            }

            String fakeName = "abc." + ext;
            // For an unrecognized type the dialog's choice is saved to the database with
            // setExtension and updateDocument, so the next open uses the stored extension without
            // asking.
            if (!ComicsUtils.isComic(fakeName) && !ComicsUtils.isPdf(fakeName) && !ComicsUtils.isDjvu(fakeName)) {
                View dialogView;
                RadioGroup rgExtensions;
                AppCompatRadioButton rbExtensionCbzZip;
                AppCompatRadioButton rbExtensionCbrRar;
                AppCompatRadioButton rbExtensionPdf;
                DialogInterface.OnClickListener listenerPos;
                int colorUnselected = Color.parseColor("#9B9B9B");
                int colorSelected = ResourcesCompat.getColor(this.getResources(), R.color.primary, null);
                dialogView = LayoutInflater.from(context).inflate(R.layout.identify_file_ext_dialog, null);
                TextView tvTitle = dialogView.findViewById(R.id.tv_title);
                String titlePartPattern = this.getResources().getString(R.string.collection_identify_extension_dialog_title);
                String title = String.format(titlePartPattern, doc.getName());
                SpannableString spannableString = new SpannableString(title);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), spannableString.length() - doc.getName().length(), spannableString.length(), 0);
                tvTitle.setText(spannableString);
                rgExtensions = dialogView.findViewById(R.id.rg_extensions);
                rbExtensionCbzZip = dialogView.findViewById(R.id.rb_extension_cbz_zip);
                rbExtensionCbrRar = dialogView.findViewById(R.id.rb_extension_cbr_rar);
                rbExtensionPdf = dialogView.findViewById(R.id.rb_extension_pdf);
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked}, // unchecked
                                new int[]{android.R.attr.state_checked}  // checked
                        },
                        new int[]{

                                colorUnselected,
                                colorSelected}
                );
                rbExtensionCbzZip.setSupportButtonTintList(colorStateList);
                rbExtensionCbrRar.setSupportButtonTintList(colorStateList);
                rbExtensionPdf.setSupportButtonTintList(colorStateList);

                rbExtensionCbzZip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            rbExtensionCbzZip.setTextColor(colorSelected);
                        } else {
                            rbExtensionCbzZip.setTextColor(colorUnselected);
                        }
                    }
                });
                rbExtensionCbrRar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            rbExtensionCbrRar.setTextColor(colorSelected);
                        } else {
                            rbExtensionCbrRar.setTextColor(colorUnselected);
                        }
                    }
                });
                rbExtensionPdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            rbExtensionPdf.setTextColor(colorSelected);
                        } else {
                            rbExtensionPdf.setTextColor(colorUnselected);
                        }
                    }
                });

                listenerPos = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int checkedId = rgExtensions.getCheckedRadioButtonId();
                        int idExtensionCbzZip = rbExtensionCbzZip.getId();
                        int idExtensionCbrRar = rbExtensionCbrRar.getId();
                        int idExtensionPdf = rbExtensionPdf.getId();
                        // With no radio button checked nothing is saved, and the old, unrecognized
                        // extension makes the file open through FileHelper.openFile.
                        if (checkedId == idExtensionCbzZip) {
                            doc.setExtension("cbz");
                            mDbHelper.updateDocument(doc);
                        } else if (checkedId == idExtensionCbrRar) {
                            doc.setExtension("cbr");
                            mDbHelper.updateDocument(doc);
                        } else if (checkedId == idExtensionPdf) {
                            doc.setExtension("pdf");
                            mDbHelper.updateDocument(doc);
                        }

                        // decide by the extension the user has just chosen
                        if (ComicsUtils.isComic("abc." + doc.getExtension())) {
                            openComicFile(doc);
                        } else {
                            FileHelper.openFile(context, documentID, sourcePath, pageNumber);
                        }
                    }
                };
                new AlertDialog.Builder(context)
                        .setView(dialogView)
                        .setPositiveButton(R.string.collection_identify_extension_dialog_pos_btn, listenerPos)
                        .setNegativeButton(R.string.collection_identify_extension_dialog_neg_btn, null)
                        .show();

            } else {
                // e.g. an extension of "cbr" gives "abc.cbr", a comic, and goes to openComicFile;
                // PDF and DjVu types go to FileHelper.openFile.
                if (ComicsUtils.isComic(fakeName)) {
                    openComicFile(doc);
                } else {
                    FileHelper.openFile(context, documentID, sourcePath, pageNumber);
                }
            }
        } catch (FileNotFoundException e) {
            // Removal happens only when the user confirms; the adapter then drops the entry.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.file_not_found_dialog_title)
                    .setMessage(R.string.file_not_found_dialog_message)
                    .setPositiveButton(R.string.file_not_found_dialog_btn_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            removeNotFoundDocFromCollection(doc);
                        }
                    })
                    .setNegativeButton(R.string.file_not_found_dialog_btn_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        }
    }


    /**
     * Content URIs are first copied into the collection by BringToCollectionTask, which then opens
     * the reader; file URIs open ReaderActivity right away with the document id.
     */
    public void openComicFile(Document doc) {
        Crashlytics.log("FULLSCAN FRAGM | openComicsFile | Document: " + (doc == null ? "null" : doc.toString()));
        if (doc.getUri().getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            new BringToCollectionTask(getActivity()).execute(doc);
        } else {
            Intent intent = new Intent(getActivity(), ReaderActivity.class);
            intent.putExtra("DocumentId", doc.getId());
            intent.setData(doc.getUri());
            intent.setAction(Intent.ACTION_VIEW);
            getActivity().startActivity(intent);
        }
    }

    private void removeNotFoundDocFromCollection(Document doc) {
        mAdapter.removeNotFoundDocFromCollection(doc);
    }

    /**
     * Offers the Downloads scan once: the dismiss listener runs after either button or a back
     * press and sets the done flag in the activity preferences, so onResume does not ask again.
     */
    private void askForDoFullScan() {
        final SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);

        String title = getString(R.string.dialog_ask_for_scan_downloads_folder_title);
        String message = getString(R.string.dialog_ask_for_scan_downloads_folder_message);
        String btnPositive = getString(R.string.dialog_ask_for_scan_downloads_folder_pos_btn);
        String btnNegative = getString(R.string.dialog_ask_for_scan_downloads_folder_neg_btn);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doFullScan();
                    }
                })
                .setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit()
                                .putBoolean(SH_PREF_FULL_SCAN_DONE, true)
                                .apply();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        preferences.edit()
                                .putBoolean(SH_PREF_FULL_SCAN_DONE, true)
                                .apply();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        mHeader = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("show_header", false);
        final SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The question is asked only while the done flag is unset and no scan has started; the
        // other stored stages re-create the dialog or snackbar that matches them, e.g. after
        // rotation or returning to the app.
        boolean doScan = !preferences.getBoolean(SH_PREF_FULL_SCAN_DONE, false);
        String status = mSharedPrefs.getString("full_scan_status", "not_started");
        Log.d("FULLSCAN", "onResume current status: " + status);
        boolean isServiceRunning = isServiceRunning(ScanDownloadsDirService.class);
        if (doScan && "not_started".equals(status)) {
            askForDoFullScan();
        } else if ("dir_scanning".equals(status)) {
            showStartSnackbar();
        } else if ("waiting_for_response".equals(status)) {
            askForCopyLargeFiles();
        } else if ("copying_files".equals(status)) {
            replaceInitialSnackbarByCopyingFile();
        }

        List<CollectionItem> items = new ArrayList<>();
        // Both lists are rebuilt from the database, so changes made while the fragment was
        // stopped, whose events it did not receive, show up here.
        allDocuments = new ArrayList<>();
        allDocuments.addAll(mDbHelper.getAllCollectionDocuments());
        documents = new ArrayList<>();
        documents.addAll(mDbHelper.getCollectionDocumentsByParentFolderId(mCurrentFolderId));
        documents.addAll(mDbHelper.getFoldersByParentFolderId(mCurrentFolderId));
        // The banner goes in only at the root and only while "show_header" is on.
        if (mHeader && mCurrentFolderId == -1) {
            documents.add(0, new CollectionBanner("", -1, -1));
        }
        // The activity is told whether a folder is open.
        if (mCurrentFolderId == -1) {
            ((MainActivityCommon)getActivity()).onClosed();
        } else {
            ((MainActivityCommon)getActivity()).onOpened();
        }
        mRecyclerView.setHasFixedSize(true);

        if (documents.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        // Bookmarks and notes are cleared and reloaded for each document in the open folder,
        // combining text notes, page notes and ink annotation layers into doc.notes; folders and
        // the banner are skipped by getDocuments.
        for (Document doc : getDocuments()) {
            doc.bookmarks.clear();
            doc.notes.clear();

            doc.bookmarks.addAll(mDbHelper.getBookmarks(doc.getId()));

            doc.notes.addAll(mDbHelper.getTextNoteForFile(doc.getId()));
            doc.notes.addAll(mDbHelper.getPageTextNoteForFile(doc.getId()));
            doc.notes.addAll(mDbHelper.getInkAnnotLayersForDoc(doc.getId()).values());
        }

        // An unsaved sort falls back to the default ordinal; both lists are sorted so a later
        // search shows results in the same order.
        CollectionItem.SortType sortType = CollectionItem.SortType.fromInteger(mSharedPrefs.getInt(SH_PREF_COLLECTION_SORT_TYPE,
                DEFAULT_SORT_TYPE.ordinal()));
        switch (sortType) {
            case BY_NAME_ASC:
                documents = sortAlphAsc(documents);
                allDocuments = sortAlphAsc(allDocuments);
                break;
            case BY_NAME_DESC:
                documents = sortAlphDesc(documents);
                allDocuments = sortAlphDesc(allDocuments);
                break;
            case BY_DATE_ASC:
                documents = sortByDateAsc(documents);
                allDocuments = sortByDateAsc(allDocuments);
                break;
            case BY_DATE_DESC:
                documents = sortByDateDesc(documents);
                allDocuments = sortByDateDesc(allDocuments);
                break;
            case BY_EXT_ASC:
                documents = sortByExtAsc(documents);
                allDocuments = sortByExtAsc(allDocuments);
                break;
            case BY_EXT_DESC:
                documents = sortByExtDesc(documents);
                allDocuments = sortByExtDesc(allDocuments);
                break;
        }

        // The adapter is rebuilt only after sorting, since it is created over the current
        // documents list.
        updateRecycler();
        registerForContextMenu(mRecyclerView);
        recentlyReadDocument = getRecentlyReadDocument();
        loadRecentlyReadContainer();
    }

    /**
     * Shows the large-files question once per WAITING_FOR_RESPONSE stage. The dialog is posted to
     * mHandler because ServiceToActivityEvent is delivered on the posting thread, which need not
     * be the UI thread.
     */
    private void askForCopyLargeFiles() {
        Log.d(TAG, "askForCopyLargeFiles dialog");
        if (mScanStatus != FullScanStatus.WAITING_FOR_RESPONSE) {
            mScanStatus = FullScanStatus.WAITING_FOR_RESPONSE;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String title = getString(R.string.auto_scan_big_size_dialog_title);
                    final String msg = getString(R.string.auto_scan_big_size_dialog_msg);
                    final String yes = getString(R.string.auto_scan_big_size_dialog_yes);
                    final String no = getString(R.string.auto_scan_big_size_dialog_no);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "askForCopyLargeFiles positive button pressed");
                                    fullScanCopyFiles(true);
                                }
                            }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Answering no turns off local copies, updates the activity's switch
                            // to match and sends "answer_false" to the service.
                            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                                    .edit()
                                    .putBoolean("save_local_copy_of_file", false)
                                    .apply();
                            ((MainActivityCommon) getActivity()).setSwitchChecked(false);
                            Log.d(TAG, "askForCopyLargeFiles negative button pressed");
                            fullScanCopyFiles(false);
                        }
                    }).show();
                }
            });
        }
    }

    /**
     * Builds the indefinite "scanning" snackbar through mHandler; its action sends the cancel
     * request to the service.
     */
    private void showStartSnackbar() {
        if (mScanStatus != FullScanStatus.DIR_SCANNING) {
            Log.d(TAG, "initial snackbar shown");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSnackBar = Snackbar.make(mCoordinatorLayout, R.string.search_all_pdfs_, LENGTH_INDEFINITE)
                            .setActionTextColor(getResources().getColor(R.color.primary))
                            .setAction(R.string.cancel_search_all_pdfs, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    cancelFullScanThread(true);
                                }
                            });
                    mSnackBar.show();
                }
            });
        }
    }

    /**
     * Replaces the scan snackbar with a "copying" one that has no action, so copying cannot be
     * cancelled from it; the status is set before the posted runnable runs.
     */
    private void replaceInitialSnackbarByCopyingFile() {
        Log.d(TAG, "initial snackbar replaced by 'copying files'");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSnackBar = Snackbar.make(mCoordinatorLayout, R.string.search_all_pdfs_copying, LENGTH_INDEFINITE);
                mSnackBar.setAction(null, null);
                mSnackBar.show();
            }
        });
        mScanStatus = FullScanStatus.COPYING_FILES;

    }

    /**
     * Shows a short "done" snackbar once per FINISHED stage.
     */
    private void showFinishScanSnackbar() {
        if (mScanStatus != FullScanStatus.FINISHED) {
            Log.d(TAG, "final snackbar shown");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSnackBar = Snackbar.make(mCoordinatorLayout, R.string.search_all_pdfs_done, LENGTH_SHORT)
                            .setActionTextColor(getResources().getColor(R.color.primary));
                    mSnackBar.show();
                }
            });
            mScanStatus = FullScanStatus.FINISHED;
        }
    }

    /**
     * Compares the class name with each service ActivityManager reports as running;
     * Integer.MAX_VALUE asks for the whole list.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inflates the collection context menu only for long presses on the list itself.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.recycler_view) {

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.my_collection_context_menu, menu);
        }
    }

    /**
     * Hides the menu entry for the active sort.
     */
    private void hideChosenSortMenuItem(CollectionItem.SortType chosenSortType) {
        // Exactly one entry is hidden and the other five are shown again, so switching sorts
        // brings back the previously hidden entry.
        mSortAlphAsc.setVisibility(chosenSortType == BY_NAME_ASC ? View.GONE : View.VISIBLE);
        mSortAlphDesc.setVisibility(chosenSortType == BY_NAME_DESC ? View.GONE : View.VISIBLE);
        mSortDateAsc.setVisibility(chosenSortType == BY_DATE_ASC ? View.GONE : View.VISIBLE);
        mSortDateDesc.setVisibility(chosenSortType == BY_DATE_DESC ? View.GONE : View.VISIBLE);
        mSortExtAsc.setVisibility(chosenSortType == BY_EXT_ASC ? View.GONE : View.VISIBLE);
        mSortExtDesc.setVisibility(chosenSortType == BY_EXT_DESC ? View.GONE : View.VISIBLE);
    }

    /**
     * With a recently read document, colors the action bar, status bar (Lollipop and later), panel
     * background and continue label with the activity's color, opens the document on a tap and
     * loads its thumbnail; without one, the panel is hidden.
     */
    private void loadRecentlyReadContainer() {
        if (recentlyReadDocument != null) {

            color = ((MainActivityCommon) getActivity()).color;
            ((AppCompatActivity)getActivity()).getSupportActionBar()
                    .setBackgroundDrawable(new ColorDrawable(color));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if ("beeline".equals("mtn")) {
                    window.setStatusBarColor(getResources().getColor(R.color.status_bar));
                } else {
                    window.setStatusBarColor(color);
                }
            }

            // The panel and its thumbnail both open the document through pdfView, which first
            // checks that the file can still be opened.
            mRecentlyReadContainer.setVisibility(View.VISIBLE);

            mRecentlyReadContainer.setBackgroundColor(color);

            TextView recentlyReadName = mRecentlyReadContainer.findViewById(R.id.recently_read_name);
            TextView recentlyReadContinueBtnTxt = mRecentlyReadContainer.findViewById(R.id.recently_read_continue_btn_txt);
            TopCropImageView recentlyReadHalfThumb = mRecentlyReadContainer.findViewById(R.id.recently_read_half_thumb);
            ImageButton recentlyReadContinueBtn = mRecentlyReadContainer.findViewById(R.id.recently_read_continue_btn);

            if ("beeline".equals("mtn")) {
                recentlyReadContinueBtnTxt.setTextColor(getResources().getColor(R.color.last_read_continue));
            } else {
                recentlyReadContinueBtnTxt.setTextColor(color);
            }

            mRecentlyReadContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pdfView(recentlyReadDocument, recentlyReadDocument.getUri(), getActivity());
                }
            });
            recentlyReadHalfThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pdfView(recentlyReadDocument, recentlyReadDocument.getUri(), getActivity());
                }
            });

            recentlyReadName.setText(recentlyReadDocument.getName());

            // Thumbnails are files named by document id under filesDir/KioskThumbnails, e.g.
            // ".../files/KioskThumbnails/42" for id 42. Picasso's cache entry is invalidated first
            // because a new cover is written to the same path, and the placeholder is used when no
            // file exists.
            String cacheFolder = getActivity().getFilesDir().getAbsolutePath() + File.separator +  "KioskThumbnails" + File.separator;
            File f = new File(cacheFolder + recentlyReadDocument.getId());
            if (f.exists()) {
                Picasso.with(getActivity().getApplicationContext()).invalidate(f);
                Picasso.with(getActivity().getApplicationContext()).load(f).into(recentlyReadHalfThumb);
            } else {
                Picasso.with(getActivity().getApplicationContext()).load(R.drawable.cover_preview_android).into(recentlyReadHalfThumb);
            }
        } else {
            hideRecentlyReadContainer();
            if ("beeline".equals("mtn")) {
                color = ((MainActivityCommon) getActivity()).color;
                ((AppCompatActivity) getActivity()).getSupportActionBar()
                        .setBackgroundDrawable(new ColorDrawable(color));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getActivity().getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    if ("beeline".equals("mtn")) {
                        window.setStatusBarColor(getResources().getColor(R.color.status_bar));
                    } else {
                        window.setStatusBarColor(color);
                    }
                }
            }
        }
    }

    /**
     * Expands the app bar without animation, forgets the document and hides the panel; callers use
     * it when the document is removed or absent.
     */
    private void hideRecentlyReadContainer() {
        if (mAppBarLayout != null) {
            mAppBarLayout.setExpanded(true, false);
        }
        recentlyReadDocument = null;
        mRecentlyReadContainer.setVisibility(View.GONE);
    }

    /**
     * Registration lasts from onStart to onStop; events posted while stopped are not received, and
     * onResume reloads the lists from the database.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Turns the header off and replaces the grid's span lookup; since the lookup reads mHeader
     * when it runs, position 0 now takes one column.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onCollectionBannerClosedEvent(final CollectionBannerClosedEvent event) {
        mHeader = false;
        if (mGridLayoutManager != null) {
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 && mHeader ? mGridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onThumbnailLoaded(final ThumbnailLoadedEvent event) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    if (mRecentlyReadContainer != null && recentlyReadDocument != null
                            && recentlyReadDocument.getId() == event.docId) {
                        loadRecentlyReadContainer();
                    }

                    mAdapter.invalidateDocumentById(event.docId);
                }
            }
        }, 1000);
    }

    /**
     * Maps the service's stage strings to UI updates, and unknown strings are ignored. With the
     * default thread mode this runs on the posting thread, which is why the UI helpers post to
     * mHandler.
     */
    @Subscribe
    public void onServiceToActivityEvent(ServiceToActivityEvent event) {
        String eventMsg = event.event;
        if (eventMsg.equals("dir_scanning")) {
            Log.d(TAG, "dir_scanning event received");
            showStartSnackbar();
        } else if (eventMsg.equals("waiting_for_response")) {
            Log.d(TAG, "waiting_for_response event received");
            askForCopyLargeFiles();
        } else if (eventMsg.equals("copying_files")) {
            Log.d(TAG, "copying_files event received");
            replaceInitialSnackbarByCopyingFile();
        } else if (eventMsg.equals("finished")) {
            Log.d(TAG, "finished event received");
            showFinishScanSnackbar();
        } else if (eventMsg.equals("canceled")) {
            Log.d(TAG, "canceled event received");
            onFullScanCanceled();
        }
    }

    /**
     * Runs on the UI thread: removes the document from both lists by equals, hides the
     * recently-read panel if it shows the same id, and shows the empty message when the folder
     * becomes empty.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onFileRemoveEvent(final FileRemoveEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                documents.remove(event.removedDocument);
                allDocuments.remove(event.removedDocument);
                if (recentlyReadDocument != null && event.removedDocument.getId() == recentlyReadDocument.getId()) {
                    hideRecentlyReadContainer();
                }
                if (documents.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Only the recently-read panel's name is updated; other fields of the changed document are not
     * shown there.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onDocumentChangedEvent(final DocumentChangedEvent event) {
        if (recentlyReadDocument != null && event.changedDocument.getId() == recentlyReadDocument.getId()) {
            TextView recentlyReadName = mRecentlyReadContainer.findViewById(R.id.recently_read_name);
            recentlyReadName.setText(event.changedDocument.getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDocumentAddedEvent(final DocumentAddedEvent event) {
        // Containment uses equals, so a document already listed is not added twice. A new document
        // of the open folder is appended to documents but inserted at adapter position 0.
        if (!allDocuments.contains(event.addedDocument)) {
            // New documents are appended to allDocuments unsorted; the saved order is applied
            // again on the next resume or sort choice.
            allDocuments.add(event.addedDocument);
        }

        if (!documents.contains(event.addedDocument) && event.addedDocument.getParentFolderId() == mCurrentFolderId) {
            documents.add(event.addedDocument);
            mAdapter.insertDocument(0, event.addedDocument);
        }

        // BunchProcessUriTask posts this event from its background thread; it is delivered on the
        // UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmptyView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mRecyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * A new folder goes to the top of allDocuments; it enters documents and the adapter only when
     * created in the open folder, and it is also added to the move dialog's list while that dialog
     * is open.
     */
    @Subscribe
    public void onFolderAddedEvent(final FolderAddedEvent event) {
        Folder addedFolder = event.folder;
        if (!allDocuments.contains(addedFolder)) {
            allDocuments.add(0, addedFolder);
        }

        if (mCurrentFolderId == addedFolder.getParentFolderId() && !documents.contains(addedFolder)) {
            documents.add(0, addedFolder);
            mAdapter.addItem(0, addedFolder);
            mRecyclerView.smoothScrollToPosition(0);
        }

        if (mDialogMoveToFoldersAdapter != null && mDialogMoveToFoldersRecyclerView != null) {
            mDialogMoveToFoldersAdapter.addItem(0, addedFolder);
            mDialogMoveToFoldersRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Copies a content-URI document into the collection in the background behind a non-cancelable
     * progress dialog, then opens ReaderActivity and posts DocumentAddedEvent; only the first
     * document passed to execute is used.
     */
    private class BringToCollectionTask extends AsyncTask<Document, Integer, Document> {
        Context        atContext;
        ProgressDialog atProgressDialog;

        public BringToCollectionTask(Context context) {
            atContext = context;
            atProgressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
            atProgressDialog.setMessage(getString(R.string.importing_wait_please));
            atProgressDialog.setCancelable(false);
            atProgressDialog.setIndeterminate(true);
        }

        protected void onPreExecute() {
            atProgressDialog.show();
        }


        @Override
        protected Document doInBackground(Document... docs) {
            return FileHelper.bringContentToCollection(docs[0], atContext, DBHelper.getInstance(atContext));
        }

        protected void onPostExecute(Document res) {
            if (atProgressDialog != null) {
                atProgressDialog.dismiss();
            }

            if (res != null) {
                Intent intent = new Intent(getActivity(), ReaderActivity.class);
                intent.putExtra("DocumentId", res.getId());
                intent.setData(res.getUri());
                intent.setAction(Intent.ACTION_VIEW);
                getActivity().startActivity(intent);
                EventBus.getDefault().post(new DocumentAddedEvent(res));
            }
        }
    }

    /**
     * Imports one picked URI: checks its MD5 against the whole collection, adds it unless it is a
     * duplicate, stores the display name, hash and chosen extension, then opens the reader. The
     * URI comes from the constructor rather than from the execute arguments.
     */
    private class ProcessUriTask extends AsyncTask<Uri, Integer, Document> {

        Context mContext;
        Uri mUri;
        String mFilename;
        String mExt;
        ProgressDialog mProgressDialog;

        public ProcessUriTask(Context context, Uri uri, String fileName, String ext) {
            mContext = context;
            mUri = uri;
            mFilename = fileName;
            mExt = ext;
            mProgressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
            mProgressDialog.setMessage(getString(R.string.importing_wait_please));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected Document doInBackground(Uri... uris) {
            Document res = null;

            // Duplicates are found by hash: every collection document's stored MD5 is compared
            // with the new one, and documents without an MD5 get one computed and saved on the
            // way, so the first import can hash the whole collection.
            String hash = MD5.calculateMD5(mUri, getActivity().getContentResolver());
            boolean duplicate = false;
            List<Document> documents = mDbHelper.getAllCollectionDocuments();
            for (Document doc : documents) {
                String md5 = doc.getMd5();
                if (md5 == null || md5.trim().isEmpty()) {
                    md5 = MD5.calculateMD5(doc.getUri(), getActivity().getContentResolver());
                    doc.setMd5(md5);
                    mDbHelper.updateDocument(doc);
                }
                if (md5 != null && md5.equals(hash)) duplicate = true;
            }

            // A null hash means the URI could not be read; the task then returns null without a
            // message.
            if (hash != null) {
                if (!duplicate) {
                    boolean savingLocalCopy = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("save_local_copy_of_file", true);
                    // Content URIs are always copied locally, whatever the preference says.
                    if (mUri.toString().startsWith("content://")) {
                        savingLocalCopy = true;
                    }
                    res = FileHelper.addUriToCollection(mUri, getActivity().getApplicationContext(), mDbHelper, savingLocalCopy, mCurrentFolderId);

                    if (res != null) {
                        // The name from the picker and a non-empty extension chosen in the dialog
                        // overwrite what addUriToCollection stored, and the hash is saved for
                        // later duplicate checks.
                        res.setName(mFilename);
                        res.setMd5(hash);
                        if (mExt != null && !mExt.trim().isEmpty()) {
                            res.setExtension(mExt);
                        }
                        mDbHelper.updateDocument(res);

                    }
                } else {
                    // doInBackground runs off the UI thread, so the duplicate snackbar is posted
                    // to the main looper.
                    Handler mainHandler = new Handler(mContext.getMainLooper());
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Snackbar.make(mCoordinatorLayout, R.string.file_already_exists, LENGTH_SHORT).show();
                        }
                    });
                }

            }

            return res;
        }

        protected void onPostExecute(Document res) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // A null result (duplicate, unreadable or rejected) just closes the dialog; otherwise
            // the reader opens and DocumentAddedEvent updates the lists.
            if (res != null) {
                Intent intent = new Intent(getActivity(), ReaderActivity.class);
                intent.putExtra("DocumentId", res.getId());
                intent.setData(res.getUri());
                intent.setAction(Intent.ACTION_VIEW);
                getActivity().startActivity(intent);
                EventBus.getDefault().post(new DocumentAddedEvent(res));
            }
        }
    }

    /**
     * Imports a batch of URIs: directories are expanded into the book files inside them, each URI
     * is hashed and checked against the collection, new ones are added and announced with
     * DocumentAddedEvent, and the number of duplicates is reported at the end.
     */
    private class BunchProcessUriTask extends AsyncTask<Uri, Integer, Integer> {

        Context mContext;
        List<Uri> mUris;
        ProgressDialog mProgressDialog;

        public BunchProcessUriTask(Context context, List<Uri> uris) {
            mContext = context;
            mUris = uris;
            mProgressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
            mProgressDialog.setMessage(getString(R.string.importing_wait_please));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Uri... uris) {
            int filesFound = 0;
            // An empty or null list does nothing and returns 0.
            if (mUris != null && mUris.size() > 0) {

                // replace selected directories by the files found inside them
                List<Uri> temp = new ArrayList<>(mUris);
                // The loop walks a copy because mUris, the caller's list, is changed in place:
                // each directory is removed and its files are appended, and the second loop then
                // processes them.
                for (Uri u : temp) {
                    // Every "/root" substring is removed from the path before the file system is
                    // checked, e.g. "/root/storage/books" becomes "/storage/books".
                    String path = u.getPath().replace("/root", "");
                    if (path != null && !path.trim().isEmpty()) {
                        File dirFile = new File(path);
                        if (dirFile.exists()) {
                            if (dirFile.isDirectory()) {
                                List<File> files = getFilesRecursively(dirFile);
                                List<Uri> fileUris = new ArrayList<>();
                                for (File file : files) {
                                    fileUris.add(Uri.fromFile(file));
                                }
                                mUris.remove(u);
                                mUris.addAll(fileUris);
                            }
                        }
                    }
                }

                // Each URI gets its display name from the provider or the file name, decoded from
                // URL escapes as in addSingle; no dialog is shown in a batch.
                for (Uri uri : mUris) {
                    Document res = null;
                    String filePathName = "";
                    String path = uri.toString();
                    File f1 = new File(path);
                    if (path.startsWith("content://")) {
                        Cursor cursor = null;
                        try {
                            cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                filePathName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            }
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                    } else if (path.startsWith("file://")) {
                        filePathName = f1.getName();
                    }

                    // detect MIME type
                    String ext;
                    try {
                        filePathName = URLDecoder.decode(filePathName,"UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    }

                    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        ext = mime.getExtensionFromMimeType(getActivity().getContentResolver().getType(uri));
                    } else {
                        ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
                    }

                    if (ext == null || ext.trim().isEmpty()) {
                        if (filePathName != null && !filePathName.trim().isEmpty()) {
                            ext = com.google.common.io.Files.getFileExtension(filePathName);
                        }
                    }

                    // Unreadable URIs (null hash) are skipped silently; they are neither added nor
                    // counted.
                    String hash = MD5.calculateMD5(uri, getActivity().getContentResolver());
                    if (hash != null) {
                        boolean duplicate = false;
                        // The collection is read again for each URI, so a document added earlier
                        // in the batch, with its hash saved, takes part in the check for later
                        // URIs.
                        List<Document> documents = mDbHelper.getAllCollectionDocuments();
                        for (Document doc : documents) {
                            String md5 = doc.getMd5();
                            if (md5 == null || md5.trim().isEmpty()) {
                                md5 = MD5.calculateMD5(doc.getUri(), getActivity().getContentResolver());
                                doc.setMd5(md5);
                                mDbHelper.updateDocument(doc);
                            }
                            if (md5 != null && md5.equals(hash)) duplicate = true;
                        }

                        if (!duplicate) {
                            boolean savingLocalCopy = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("save_local_copy_of_file", true);
                            if (uri.toString().startsWith("content://")) {
                                savingLocalCopy = true;
                            }
                            res = FileHelper.addUriToCollection(uri, getActivity().getApplicationContext(), mDbHelper, savingLocalCopy, mCurrentFolderId);

                            if (res != null) {
                                // The event is posted before the hash is saved;
                                // onDocumentAddedEvent is delivered on the main thread.
                                EventBus.getDefault().post(new DocumentAddedEvent(res));

                                res.setMd5(hash);
                                mDbHelper.updateDocument(res);
                            }
                        } else {
                            // filesFound counts duplicates only, which is what onPostExecute
                            // reports.
                            filesFound++;
                        }
                    }
                }

            }
            return filesFound;
        }

        /**
         * One duplicate shows the singular message, more show the plural with the count, zero
         * shows nothing; the progress dialog closes in every case.
         */
        protected void onPostExecute(Integer filesFound) {
            if (filesFound != null) {
                String msg = "";
                if (filesFound == 1) {
                    msg = getString(R.string.file_already_exists);
                } else if (filesFound > 1) {
                    msg = getString(R.string.files_already_exist, filesFound);
                }

                if (!Strings.isNullOrEmpty(msg)) {
                    Snackbar.make(mCoordinatorLayout, msg, LENGTH_SHORT).show();
                }
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Adds a single local file: hashes it, makes sure the collection directory exists and adds it
     * according to the local-copy preference; a non-null result is announced with
     * DocumentAddedEvent.
     */
    private class ProcessFileTask extends AsyncTask<File, Integer, Document> {

        Context mContext;
        ProgressDialog mProgressDialog;

        public ProcessFileTask(Context context) {
            mContext = context;
            mProgressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
            mProgressDialog.setMessage(getString(R.string.importing_wait_please));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected Document doInBackground(File... files) {
            if (files.length == 0 || files[0] == null) {
                return null;
            }

            File file = files[0];
            String hash = MD5.calculateMD5(file);

            if (hash != null) {
                File collectionDir = new File(Consts.COLLECTION_PATH);
                boolean collectionDirExists = true;
                if (!collectionDir.exists()) {
                    // If the directory cannot be created, the file is not added and null is
                    // returned.
                    collectionDirExists = collectionDir.mkdir();
                }

                if (collectionDirExists) {
                    boolean savingLocalCopy = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("save_local_copy_of_file", true);
                    return FileHelper.addFileToCollection(getActivity(), file, mDbHelper, savingLocalCopy);
                } else {
                    return null;
                }
            } else {
                Snackbar.make(mCoordinatorLayout, R.string.file_already_exists, Snackbar.LENGTH_SHORT).show();
            }

            return null;
        }

        protected void onPostExecute(Document res) {
            if (mProgressDialog != null) {
                // cancel() also dismisses the progress dialog.
                mProgressDialog.cancel();
            }
            if (res != null) {
                EventBus.getDefault().post(new DocumentAddedEvent(res));
            }
        }
    }

    /**
     * Collects book files under a directory: entries that are directories or whose lowercased name
     * ends with one of BookFilePickerFragment.EXTENSION_ARR are followed, a file returns itself,
     * and other entries are dropped. With "a/x.pdf", "a/notes.txt" and "a/sub/y.cbz", and ".pdf"
     * and ".cbz" in the array, the result is x.pdf and y.cbz.
     */
    private List<File> getFilesRecursively(File parentDir) {
        List<File> fileList = new ArrayList<>();
        boolean isDirectory = parentDir.isDirectory();
        File[] files = parentDir.listFiles();
        // A directory whose listing returns null falls into the else branch and is returned as if
        // it were a file.
        if (isDirectory && files != null) {

            for (File file : files) {
                boolean hasBookExtension = false;
                for (String extension : BookFilePickerFragment.EXTENSION_ARR) {
                    if (file.getName().toLowerCase().endsWith(extension)) {
                        hasBookExtension = true;
                        break;
                    }
                }
                if (hasBookExtension || file.isDirectory()) {
                    fileList.addAll(getFilesRecursively(file));
                }
            }
        } else {
            fileList.add(parentDir);
        }
        return fileList;
    }

    /**
     * Stores the layout choice and rebuilds the list only while attached to an activity, since
     * updateRecycler needs it.
     */
    public void setIsGrid(boolean isGrid) {
        mIsGrid = isGrid;
        if (this.getActivity() != null) {
            updateRecycler();
        }
    }

    /**
     * Builds new layout managers and a new adapter on every call, so selection and scroll position
     * are not carried over; cd puts the saved root scroll state back afterwards.
     */
    private void updateRecycler() {
        mHeader = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("show_header", false);
        mLayoutManager = new LinearLayoutManager(getActivity());
        float tileLook = 150;
        // The 150 dp tile size is converted to pixels, e.g. 300 px at density 2.0, and passed to
        // GridAutofitLayoutManager.
        tileLook = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tileLook, getResources().getDisplayMetrics());
        mGridLayoutManager = new GridAutofitLayoutManager(getActivity(), (int)tileLook);
        mRecyclerView.setLayoutManager(mIsGrid ? mGridLayoutManager : mLayoutManager);

        // Keeps the banner in step with the preference: a leading banner is removed when the
        // header is off, and one is inserted when the header is on and the first item is not
        // already a banner.
        if (!mHeader && documents != null && !documents.isEmpty() && documents.get(0) instanceof CollectionBanner) {
            documents.remove(0);
        } else if (mHeader && !(!documents.isEmpty() && documents.get(0) instanceof CollectionBanner)) {
            documents.add(0, new CollectionBanner("", -1, -1));
        }

        // The adapter is created over the current documents list in COLLECTION mode, as a grid or
        // a list according to mIsGrid.
        mAdapter = new FileListAdapter(documents, (AppCompatActivity)getActivity(), FileListAdapterCommon.AdapterMode.COLLECTION, mIsGrid);

        // A newly chosen cover refreshes the recently-read panel when it shows that document, and
        // the adapter redraws the item.
        mAdapter.setOnCoverChosen(new FileListAdapterCommon.OnCoverChosen() {
            @Override
            public void onCoverChosen(int docId) {
                if (recentlyReadDocument != null && recentlyReadDocument.getId() == docId) {
                    loadRecentlyReadContainer();
                }

                mAdapter.invalidateDocumentById(docId);
            }
        });

        // Tapping a folder opens it through cd, which reloads documents and rebuilds the adapter.
        mAdapter.setOnFolderClickListener(new FileListAdapterCommon.OnFolderClickListener() {
            @Override
            public void onClick(Folder folder) {
                cd(folder, false);
            }
        });

        mAdapter.setOnActionModeEventListener(new FileListAdapterCommon.OnActionModeEventListener() {
            @Override
            public void onStart() {
                startActionMode();
            }

            @Override
            public void onItemSelected() {
                if (mActionMode != null) {
                    // The title shows the selection count in grey, and the menu items' enabled
                    // state is refreshed to match.
                    String title = getResources().getString(R.string.action_mode_count_selected, mAdapter.countSelectedItems());
                    Spannable spannableTitle = new SpannableString(title);
                    int color = getResources().getColor(R.color.text_grey);
                    spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mActionMode.setTitle(spannableTitle);
                    updateActionModeButtonsState();
                }
            }

            @Override
            public void onItemUnselected() {
                if (mActionMode != null) {
                    String title = getResources().getString(R.string.action_mode_count_selected, mAdapter.countSelectedItems());
                    Spannable spannableTitle = new SpannableString(title);
                    int color = getResources().getColor(R.color.text_grey);
                    spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mActionMode.setTitle(spannableTitle);
                    updateActionModeButtonsState();
                }
            }

            // Finishing ends the action mode, whose onDestroyActionMode clears the adapter
            // selection.
            @Override
            public void onFinish() {
                if (mActionMode != null) {
                    mActionMode.finish();
                    mActionModeActive = false;
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        // In grid mode the banner at position 0 spans the whole row; the lookup checks mHeader
        // again when it runs, so closing the banner takes effect.
        if (mHeader) {
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 && mHeader ? mGridLayoutManager.getSpanCount() : 1;
                }
            });
        }

    }

    /**
     * Linear search by id; a negative id or an empty list yields null.
     */
    private Folder findFolder(List<Folder> allFolders, long folderId) {
        if (folderId < 0 || allFolders == null || allFolders.isEmpty()) return null;
        for (Folder folder : allFolders) {
            if (folder.getId() == folderId) {
                return folder;
            }
        }
        return null;
    }

    // counts the ancestor folders of the given folder, capped at a depth of about ten levels
    private int countAncestorFolders(long parentFolderId, List<Folder> allFolders, int level) {
        // Returns the number of folders from parentFolderId up to the root. With A at the root and
        // B inside A, a call with A's id gives 1 and with B's id gives 1 + 1 = 2, while -1 gives
        // 0. A folder that is not found counts as 1 and ends the walk.
        if (parentFolderId < 0 || allFolders == null || allFolders.isEmpty()) return 0;
        Folder folder = findFolder(allFolders, parentFolderId);
        if (folder == null || folder.getParentFolderId() < 0 || level > 10) {
            return 1;
        }
        return 1 + countAncestorFolders(folder.getParentFolderId(), allFolders, level + 1);
    }

    /**
     * Opens a folder, or the root for null: updates the depth limit, reloads and sorts that
     * folder's items, rebuilds the adapter, collapses the app bar and tells the activity, passing
     * fromBackIcon along.
     */
    public void cd(Folder folder, boolean fromBackIcon) {
        mHeader = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("show_header", false);
        limitInnerFolderIsOver = false;
        if (folder != null) {
            List<Folder> folders = DBHelper.getInstance(getActivity()).getAllFolders();
            // The +1 counts the folder being opened; the resulting numbers are traced at
            // LIMIT_INNER_FOLDER.
            limitInnerFolderIsOver = countAncestorFolders(folder.getParentFolderId(), folders, 0) + 1 >= LIMIT_INNER_FOLDER;
        }
        long currentFolderId = folder == null ? -1 : folder.getId();
        mCurrentFolderId = currentFolderId;
        // Going to the root captures the scroll state of the manager in use so it can be put back
        // after updateRecycler replaces the managers.
        if (currentFolderId == -1) {
            if (mIsGrid) {
                mGridState = mGridLayoutManager.onSaveInstanceState();
                mLinearState = null;
            } else {
                mGridState = null;
                mLinearState = mLayoutManager.onSaveInstanceState();
            }
        }

        // Only documents is rebuilt; allDocuments stays as loaded by onResume and updated by the
        // events.
        documents = new ArrayList<>();
        documents.addAll(mDbHelper.getCollectionDocumentsByParentFolderId(mCurrentFolderId));
        documents.addAll(mDbHelper.getFoldersByParentFolderId(mCurrentFolderId));
        if (mHeader && currentFolderId == -1) {
            documents.add(0, new CollectionBanner("", -1, -1));
        }
        mRecyclerView.setHasFixedSize(true);

        if (documents.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        for (Document doc : getDocuments()) {
            doc.bookmarks.clear();
            doc.notes.clear();

            doc.bookmarks.addAll(mDbHelper.getBookmarks(doc.getId()));

            doc.notes.addAll(mDbHelper.getTextNoteForFile(doc.getId()));
            doc.notes.addAll(mDbHelper.getPageTextNoteForFile(doc.getId()));
            doc.notes.addAll(mDbHelper.getInkAnnotLayersForDoc(doc.getId()).values());
        }

        // Only the open folder's list is sorted here; allDocuments keeps the order applied in
        // onResume.
        CollectionItem.SortType sortType = CollectionItem.SortType.fromInteger(mSharedPrefs.getInt(SH_PREF_COLLECTION_SORT_TYPE,
                DEFAULT_SORT_TYPE.ordinal()));
        switch (sortType) {
            case BY_NAME_ASC:
                documents = sortAlphAsc(documents);
                break;
            case BY_NAME_DESC:
                documents = sortAlphDesc(documents);
                break;
            case BY_DATE_ASC:
                documents = sortByDateAsc(documents);
                break;
            case BY_DATE_DESC:
                documents = sortByDateDesc(documents);
                break;
            case BY_EXT_ASC:
                documents = sortByExtAsc(documents);
                break;
            case BY_EXT_DESC:
                documents = sortByExtDesc(documents);
                break;
        }

        updateRecycler();

        // Only one of the two states is non-null, matching the layout that was active when it was
        // saved.
        if (currentFolderId == -1) {
            if (mLinearState != null) {
                mLayoutManager.onRestoreInstanceState(mLinearState);
            } else if (mGridState != null) {
                mGridLayoutManager.onRestoreInstanceState(mGridState);
            }
        }

        mAppBarLayout.setExpanded(false, true);

        ((MainActivityCommon)getActivity()).cd(folder, fromBackIcon);
    }

    /**
     * Returns the Document items of documents, skipping folders and the banner; the objects
     * themselves are shared, so changes to their bookmarks and notes show in the list.
     */
    private List<Document> getDocuments() {
        List<Document> result = new ArrayList<>();
        for (CollectionItem item : documents) {
            if (item instanceof Document) {
                result.add((Document)item);
            }
        }
        return result;
    }

    /**
     * Starts the support action mode for multi-selection; it does nothing while detached.
     */
    private void startActionMode() {
        if (this.getActivity() != null) {
            mActionMode = ((AppCompatActivity) this.getActivity()).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    Log.d("ACTION_MODE", "onCreateActionMode");
                    String title = getResources().getString(R.string.action_mode_count_selected, mAdapter.countSelectedItems());
                    Spannable spannableTitle = new SpannableString(title);
                    int color = getResources().getColor(R.color.text_grey);
                    spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    MenuInflater menuInflater = mode.getMenuInflater();
                    menuInflater.inflate(R.menu.collection_action_mode_menu, menu);
                    mode.setTitle(spannableTitle);

                    mMenuItemMoveTo = menu.findItem(R.id.move_to);
                    mMenuItemCreateFolder = menu.findItem(R.id.create_folder);
                    mMenuItemRemove = menu.findItem(R.id.remove);
                    updateActionModeButtonsState();
                    mFloatingPlusButton.setEnabled(false);
                    mFloatingPlusButton.setVisibility(View.INVISIBLE);
                    mActionModeActive = true;
                    mAppBarLayout.setExpanded(false, true);
                    mRecyclerView.setNestedScrollingEnabled(true);

                    return true;
                }

                // Returning false tells the framework the menu was not changed.
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    Log.d("ACTION_MODE", "onPrepareActionMode");
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    Log.d("ACTION_MODE", "onActionItemClicked");
                    switch (item.getItemId()) {
                        case R.id.create_folder:
                            showCreateFolderDialog();
                            break;
                        case R.id.move_to:
                            showMoveToDialog();
                            break;
                        case R.id.remove:
                            mAdapter.showDeleteListOfDocumentsDialog();
                            break;
                    }
                    // Every item click is reported as not handled; each action manages its own
                    // dialog.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    Log.d("ACTION_MODE", "onDestroyActionMode");
                    mFloatingPlusButton.setEnabled(true);
                    mFloatingPlusButton.setVisibility(View.VISIBLE);
                    mActionModeActive = false;
                    mAdapter.clearSelection();
                    mAdapter.setIsActionMode(false);
                    if (recentlyReadDocument != null) {
                        mRecentlyReadContainer.setVisibility(View.VISIBLE);
                        mAppBarLayout.setExpanded(false, false);
                    }
                    mRecyclerView.setNestedScrollingEnabled(true);
                }
            });
        }
    }

    /**
     * Lets the user move the selected documents into a folder: lists all folders with their
     * documents, adds a root entry when a folder is open, and enables OK only after a folder is
     * picked.
     */
    private void showMoveToDialog() {
        String msgPositive = getString(R.string.collection_move_to_dialog_btn_positive);
        String msgNegative = getString(R.string.collection_move_to_dialog_btn_negative);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_move_to, null);
        ImageView createFolderButton = view.findViewById(R.id.iv_create_new_folder);
        mDialogMoveToFoldersRecyclerView = view.findViewById(R.id.rv_folders);

        // At the depth limit the create-folder button is hidden.
        if (limitInnerFolderIsOver) {
            createFolderButton.setVisibility(View.GONE);
        } else {
            createFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCreateFolderDialog();
                }
            });
        }

        final DBHelper dbHelper = DBHelper.getInstance(getActivity());
        final List<Folder> folders = dbHelper.getAllFolders();
        for (Folder f : folders) {
            f.setChildItems(dbHelper.getCollectionDocumentsByParentFolderId(f.getId()));
        }
        // Folders follow the saved name or date order; the extension orders leave them in database
        // order.
        CollectionItem.SortType sortType = CollectionItem.SortType.fromInteger(mSharedPrefs.getInt(SH_PREF_COLLECTION_SORT_TYPE,
                DEFAULT_SORT_TYPE.ordinal()));
        switch (sortType) {
            case BY_NAME_ASC:
                Collections.sort(folders, new CollectionItem.AlphAscComparator());
                break;
            case BY_NAME_DESC:
                Collections.sort(folders, new CollectionItem.AlphDescComparator());
                break;
            case BY_DATE_ASC:
                Collections.sort(folders, new CollectionItem.ByDateAscComparator());
                break;
            case BY_DATE_DESC:
                Collections.sort(folders, new CollectionItem.ByDateDescComparator());
                break;
        }

        // Inside a folder, a root entry with id -1 is put first so documents can be moved back to
        // the top level.
        if (mCurrentFolderId != -1) {
            String rootFolderName = getResources().getString(R.string.collection_move_to_dialog_root_folder);
            Folder rootFolder = new Folder(-1, rootFolderName, -1, 0, 0);
            rootFolder.setChildItems(mDbHelper.getCollectionDocumentsByParentFolderId(-1));
            folders.add(0, rootFolder);
        }

        mDialogMoveToFoldersAdapter = new DialogMoveToFoldersAdapter(getActivity(), folders);
        mDialogMoveToFoldersRecyclerView.setAdapter(mDialogMoveToFoldersAdapter);

        final AlertDialog alert;
        alert = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(msgPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Document items are moved, and selected folders stay where they are.
                        // Each moved document gets the new parent id, is saved, and leaves the
                        // adapter and documents.
                        final List<CollectionItem> selectedItems = mAdapter.getSelectionItems();
                        final long selectedItemId = mDialogMoveToFoldersAdapter.getSelectedItemId();

                        for (CollectionItem item : selectedItems) {
                            if (item instanceof Document) {
                                item.setParentFolderId(selectedItemId);
                                mAdapter.removeItem(item);
                                documents.remove(item);
                                dbHelper.updateDocument((Document)item);
                            }
                        }

                        // index follows the loop, so the matching folder in documents
                        // receives the moved items as children. Its tile is then refreshed.
                        int index = 0;
                        for (CollectionItem item : documents) {
                            if (item instanceof Folder) {
                                long id = ((Folder) item).getId();
                                if (id == selectedItemId) {
                                    Folder folder = (Folder) documents.get(index);
                                    folder.addChildItems(selectedItems);
                                }
                            }
                            index++;
                        }

                        mAdapter.invalidateFolderById(selectedItemId);

                        // Finishing the mode clears the selection through onDestroyActionMode.
                        mActionMode.finish();
                    }
                })
                .setNegativeButton(msgNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        // The soft keyboard is requested visible when the dialog opens.
        if (alert.getWindow() != null) {
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        mDialogMoveToFoldersAdapter.setOnItemSelectListener(new DialogMoveToFoldersAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelect() {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        // getButton only returns the buttons after show(), so OK is disabled after showing and
        // stays so until onItemSelect enables it.
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Creates a folder inside the open folder from the typed name, and blank names are ignored.
     * The database id is set on the folder before FolderAddedEvent hands it to the lists and to
     * the move dialog.
     */
    private void showCreateFolderDialog() {
        String title = getString(R.string.collection_create_folder_dialog_title);
        String msgPositive = getString(R.string.collection_create_folder_dialog_btn_positive);
        String msgNegative = getString(R.string.collection_create_folder_dialog_btn_negative);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_create_folder_et, null);
        final EditText et = view.findViewById(R.id.et_folder_name);

        AlertDialog dialog =  new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(msgPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!et.getText().toString().trim().isEmpty()) {
                            // Leading and trailing spaces are trimmed, e.g. "  Comics " becomes
                            // "Comics".
                            String folderName = et.getText().toString().trim();
                            Folder folder = new Folder(folderName, mCurrentFolderId);

                            long folderId = mDbHelper.addFolder(folder);
                            folder.setId(folderId);

                            EventBus.getDefault().post(new FolderAddedEvent(folder));
                        }
                    }
                })
                .setNegativeButton(msgNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dialog.show();
    }

    private void setToolbarTitle(String title) {
        ((MainActivityCommon) getActivity()).setToolbarTitle(title);
    }

    /**
     * -1 means the root is open.
     */
    public long getCurrentFolderId() {
        return mCurrentFolderId;
    }

    /**
     * Moves one level up: a parent of -1 means the root, otherwise the parent is loaded and opened
     * through cd as a back navigation.
     */
    public void goToParentFolder() {
        Folder currentFolder = mDbHelper.getFolderById(mCurrentFolderId);
        long parentFolderId = currentFolder.getParentFolderId();
        if (parentFolderId == -1) {
            goToRootFolder();
        } else {
            Folder parentFolder = mDbHelper.getFolderById(parentFolderId);
            cd(parentFolder, true);
        }
    }

    /**
     * Opens the root only while attached, since cd needs the activity.
     */
    public void goToRootFolder() {
        if (this.getActivity() != null) {
            cd(null, true);
        }
    }

    /**
     * Every action needs at least one selected item, and creating a folder also needs the depth
     * limit not to be reached; icons switch to their inactive variants when an action is disabled.
     */
    private void updateActionModeButtonsState() {
        mMenuItemMoveTo.setIcon(mAdapter.countSelectedItems() > 0 ? R.drawable.ic_folders_move_to : R.drawable.ic_folders_move_to_inactive);
        mMenuItemCreateFolder.setIcon(mAdapter.countSelectedItems() > 0 && !limitInnerFolderIsOver ? R.drawable.ic_folders_create : R.drawable.ic_folders_create_inactive);
        mMenuItemRemove.setIcon(mAdapter.countSelectedItems() > 0 ? R.drawable.ic_folders_remove : R.drawable.ic_folders_remove_inactive);
        mMenuItemMoveTo.setEnabled(mAdapter.countSelectedItems() > 0);
        mMenuItemCreateFolder.setEnabled(mAdapter.countSelectedItems() > 0 && !limitInnerFolderIsOver);
        mMenuItemRemove.setEnabled(mAdapter.countSelectedItems() > 0);
    }

    /**
     * Stages of the Downloads scan, matching the strings the service sends ("dir_scanning",
     * "waiting_for_response", "copying_files", "finished", "canceled"); NOT_STARTED is the initial
     * value.
     */
    enum FullScanStatus {
        NOT_STARTED,
        DIR_SCANNING,
        WAITING_FOR_RESPONSE,
        COPYING_FILES,
        FINISHED,
        CANCELED;
    }

}
