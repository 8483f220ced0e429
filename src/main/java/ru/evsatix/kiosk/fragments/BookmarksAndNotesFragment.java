/*
 * Lists every stored document that has at least one bookmark or note, and lets the user select
 * entries and remove them through an action mode. Each onResume reloads the data from DBHelper via
 * checkState, builds a fresh FileListAdapterCommon over the same documents list and hooks the
 * adapter's selection events to the toolbar action mode. The adapter starts the mode with onStart,
 * refreshes the title and buttons on each selection change, and ends the mode with onFinish, which
 * reloads the list first. The host must be a MainActivityCommon, which also forwards its own
 * action mode event to the adapter.
 */
package ru.evsatix.kiosk.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.adapters.FileListAdapterCommon;
import ru.evsatix.kiosk.apv.MainActivityCommon;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.utils.CollectionItem;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.Log;

public class BookmarksAndNotesFragment extends Fragment {
    public static final int LIMIT_INNER_FOLDER = 2;
    private static final String SH_PREF_COLLECTION_SORT_TYPE = "collection_sort_type";
    private static final String SH_PREF_FULL_SCAN_DONE = "full_scan_done";
    private static final String TAG = BookmarksAndNotesFragment.class.getSimpleName();
    private static final CollectionItem.SortType DEFAULT_SORT_TYPE = CollectionItem.SortType.BY_DATE_DESC;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private FileListAdapterCommon mAdapter;
    private List<Document> documents;
    private TextView mEmptyView;
    private ActionMode mActionMode;
    private boolean mActionModeActive = false;
    private MenuItem mMenuItemMoveTo;
    private MenuItem mMenuItemRemove;
    private MenuItem mMenuItemCreateFolder;
    private RecyclerView mDialogMoveToFoldersRecyclerView;
    private boolean limitInnerFolderIsOver = false;
    private DBHelper mDbHelper;
    private SharedPreferences mSharedPrefs;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks_and_notes, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mEmptyView = view.findViewById(R.id.empty_view);

        mDbHelper = DBHelper.getInstance(getActivity().getApplicationContext());
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        documents = new ArrayList<>();

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);


        MainActivityCommon activityCommon = (MainActivityCommon)getActivity();
        // The lambda registered with the activity below reads mAdapter when the event fires, so it
        // reaches the adapter built in the latest onResume.
        final int color = activityCommon.color;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        ((MainActivityCommon) getActivity()).setOnActionModeEventListener(() -> mAdapter.setIsActionMode(true));

        if (Build.VERSION.SDK_INT >= 21) {

            Window window = getActivity().getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            if("beeline".equals("mtn")) {
                window.setStatusBarColor(getResources().getColor(R.color.status_bar));
            } else {
                window.setStatusBarColor(color);
            }
        }

        return view;
    }

    /**
     * Rebuilds documents in place from the database. Each document's bookmark and note lists are
     * refilled from four queries: bookmarks, text notes, page text notes and the values of that
     * document's ink annotation layer map. A document is kept only if any of these is non-empty,
     * so one with only an ink layer still appears. Clearing the same list object instead of
     * replacing it keeps the reference the adapter was built with.
     */
    private void loadDatasFromDB() {
        documents.clear();
        for (Document document : mDbHelper.getAllDocuments()) {
            // Clearing first means a reload never stacks entries on top of what the returned
            // Document already holds.
            document.bookmarks.clear();
            document.notes.clear();
            document.bookmarks.addAll(mDbHelper.getBookmarks(document.getId()));
            document.notes.addAll(mDbHelper.getTextNoteForFile(document.getId()));
            document.notes.addAll(mDbHelper.getPageTextNoteForFile(document.getId()));
            document.notes.addAll(mDbHelper.getInkAnnotLayersForDoc(document.getId()).values());
            if (document.bookmarks.size() > 0 || document.notes.size() > 0) {
                documents.add(document);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkState runs before the adapter is built, so the adapter gets the freshly loaded list
        // and the empty view is already set.
        checkState();
        mAdapter = new FileListAdapterCommon(documents, (AppCompatActivity) getActivity(), FileListAdapterCommon.AdapterMode.BOOKMARKS_AND_NOTES);
        mAdapter.setOnActionModeEventListener(new FileListAdapterCommon.OnActionModeEventListener() {
            @Override
            public void onStart() {
                startActionMode();
            }

            @Override
            public void onItemSelected() {
                if (mActionMode != null) {
                    // Shows the selected count: for 3 selected items the count string is formatted
                    // with 3 and tinted grey over its full length. The null check skips this while
                    // no action mode is running.
                    String preTitle = getResources().getString(R.string.action_mode_count_selected, mAdapter.countSelectedItems());
                    Spannable spannableText = new SpannableString(preTitle);
                    int textColor = getResources().getColor(R.color.text_grey);
                    spannableText.setSpan(new ForegroundColorSpan(textColor), 0, spannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mActionMode.setTitle(spannableText);
                    updateActionModeButtonsState();
                }
            }

            @Override
            public void onItemUnselected() {
                // Same title and button refresh as on selection, so the count drops and remove is
                // disabled at zero.
                if (mActionMode != null) {
                    String preTitle = getResources().getString(R.string.action_mode_count_selected, mAdapter.countSelectedItems());
                    Spannable spannableText = new SpannableString(preTitle);
                    int textColor = getResources().getColor(R.color.text_grey);
                    spannableText.setSpan(new ForegroundColorSpan(textColor), 0, spannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mActionMode.setTitle(spannableText);
                    updateActionModeButtonsState();
                }
            }

            @Override
            public void onFinish() {
                // Reloading before the mode finishes drops documents that no longer have bookmarks
                // or notes, and switches to the empty view when none remain.
                checkState();
                if (mActionMode != null) {
                    mActionMode.finish();
                    mActionModeActive = false;
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        registerForContextMenu(mRecyclerView);
    }

    /**
     * Reloads from the database and then shows either the list or the empty text, never both.
     */
    private void checkState() {
        loadDatasFromDB();
        if (documents.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the toolbar action mode only while the fragment is attached, because getActivity
     * returns null after detach.
     */
    private void startActionMode() {
        if (getActivity() != null) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // This runs inside startSupportActionMode, before mActionMode is assigned. It
                    // therefore sets the title through the mode argument, and it caches the menu
                    // items that updateActionModeButtonsState depends on.
                    Log.d("ACTION_MODE", "onCreateActionMode");
                    String preTitle = getResources().getString(R.string.action_mode_count_selected, mAdapter.countSelectedItems());
                    Spannable spannableText = new SpannableString(preTitle);
                    int textColor = getResources().getColor(R.color.text_grey);
                    spannableText.setSpan(new ForegroundColorSpan(textColor), 0, spannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mode.getMenuInflater().inflate(R.menu.collection_action_mode_menu, menu);
                    mode.setTitle(spannableText);
                    mMenuItemMoveTo = menu.findItem(R.id.move_to);
                    // Only removal is offered on this screen. Move and create folder are hidden,
                    // but their state is still updated.
                    mMenuItemMoveTo.setVisible(false);
                    mMenuItemCreateFolder = menu.findItem(R.id.create_folder);
                    mMenuItemCreateFolder.setVisible(false);
                    mMenuItemRemove = menu.findItem(R.id.remove);
                    updateActionModeButtonsState();
                    mActionModeActive = true;
                    mRecyclerView.setNestedScrollingEnabled(true);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    Log.d("ACTION_MODE", "onPrepareActionMode");
                    // Returning false tells the framework that the menu was not changed on
                    // prepare.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    Log.d("ACTION_MODE", "onActionItemClicked");
                    int i = item.getItemId();
                    if (i == R.id.create_folder) {

                    } else if (i == R.id.move_to) {

                    } else if (i == R.id.remove) {
                        // Removal is handed to the adapter's dialog.
                        mAdapter.showClearListFilesDialog();

                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    Log.d("ACTION_MODE", "onDestroyActionMode");
                    // Runs both when the mode is finished from code and when the user closes it,
                    // so the selection and the adapter's action mode flag are reset in this one
                    // place.
                    mActionModeActive = false;
                    mAdapter.clearSelection();
                    mAdapter.setIsActionMode(false);
                    mRecyclerView.setNestedScrollingEnabled(true);
                }
            });
        }
    }

    /**
     * Each button is enabled, and shows its active icon, only when at least one item is selected.
     * Create folder also needs limitInnerFolderIsOver to be false. This must not run before
     * onCreateActionMode has stored the menu items.
     */
    private void updateActionModeButtonsState() {
        mMenuItemMoveTo.setIcon(mAdapter.countSelectedItems() > 0 ? R.drawable.ic_folders_move_to : R.drawable.ic_folders_move_to_inactive);
        mMenuItemCreateFolder.setIcon(mAdapter.countSelectedItems() > 0 && !limitInnerFolderIsOver ? R.drawable.ic_folders_create : R.drawable.ic_folders_create_inactive);
        mMenuItemRemove.setIcon(mAdapter.countSelectedItems() > 0 ? R.drawable.ic_folders_remove : R.drawable.ic_folders_remove_inactive);

        mMenuItemMoveTo.setEnabled(mAdapter.countSelectedItems() > 0);
        mMenuItemCreateFolder.setEnabled(mAdapter.countSelectedItems() > 0 && !limitInnerFolderIsOver);
        mMenuItemRemove.setEnabled(mAdapter.countSelectedItems() > 0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
