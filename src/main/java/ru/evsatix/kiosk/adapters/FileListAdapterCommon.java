/*
 * Binds collection items to rows and turns taps into actions. With no action mode, a document tap
 * opens a reader or its bookmarks screen; during an action mode, a tap toggles the item in
 * mSelectedItems. A long press on a document or folder starts the action mode and selects the
 * item, and OnActionModeEventListener hears of the start, each selection change and the finish.
 * Selection is kept as item objects rather than positions, and removals go through removeItem so
 * the list and the selection stay in step. Opening first probes the document's URI and offers
 * removal when the file is gone.
 */
package ru.evsatix.kiosk.adapters;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.Folder;
import ru.evsatix.kiosk.events.FileRemoveEvent;
import ru.evsatix.kiosk.utils.CollectionItem;
import ru.evsatix.kiosk.utils.ComicsUtils;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Rows of documents, with selection for an action mode. In COLLECTION mode a tap opens the
 * document in its reader; in BOOKMARKS_AND_NOTES mode it opens the document's list of bookmarks
 * and notes. The adapter keeps its own copy of the items it is given.
 */
public class FileListAdapterCommon extends RecyclerView.Adapter<FileListAdapterCommon.ViewHolder> {

    /**
     * Chooses what a document tap opens; it is fixed for each adapter.
     */
    public enum AdapterMode {
        COLLECTION,
        BOOKMARKS_AND_NOTES
    }

    /**
     * Lets the host drive its action mode UI; every call site checks for a null listener, so the
     * listener is optional.
     */
    public interface OnActionModeEventListener {
        void onStart();

        void onItemSelected();

        void onItemUnselected();

        void onFinish();
    }

    public interface OnCoverChosen {
        void onCoverChosen(int docId);
    }

    public interface OnFolderClickListener {
        void onClick(Folder folder);
    }

    /**
     * Targets are started by class name string; if no activity answers to a name, start() swallows
     * the ActivityNotFoundException and the tap does nothing.
     */
    static final String READER_ACTIVITY = "ru.evsatix.kiosk.comics.ReaderActivity";
    static final String BOOKMARKS_AND_NOTES_ACTIVITY = "ru.evsatix.kiosk.activities.BookmarksAndNotesOfDocument";
    static final String COMICS_BOOKMARKS_AND_NOTES_ACTIVITY = "ru.evsatix.kiosk.activities.ComicsBookmarksAndNotesOfDocument";

    /**
     * Owned copy made in the constructor; subclasses change it directly and must send the matching
     * notify calls.
     */
    protected final List<CollectionItem> mItems;
    protected final AppCompatActivity mActivity;
    protected final AdapterMode mMode;
    protected final DBHelper mDbHelper;
    /**
     * Items are compared with equals; removeItem drops an item from both lists, which keeps this a
     * subset of mItems.
     */
    protected final List<CollectionItem> mSelectedItems = new ArrayList<>();
    /**
     * finishActionMode leaves this unchanged; only setIsActionMode(false) turns it off.
     */
    protected boolean mIsActionMode;
    protected OnActionModeEventListener mOnActionModeEventListener;

    public FileListAdapterCommon(List<? extends CollectionItem> items, AppCompatActivity activity, AdapterMode mode) {
        // Copying shields the adapter from later changes to the caller's list and widens the
        // element type to CollectionItem.
        mItems = new ArrayList<>(items);
        mActivity = activity;
        mMode = mode;
        mDbHelper = DBHelper.getInstance(activity.getApplicationContext());
    }

    public void setOnActionModeEventListener(OnActionModeEventListener listener) {
        mOnActionModeEventListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The base always inflates the list row; subclasses override this for other layouts.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CollectionItem item = mItems.get(position);
        // Selection shows in three ways: the activated state, a highlight background (0 removes it
        // from recycled rows), and the check icon when the layout has one.
        holder.itemView.setActivated(mSelectedItems.contains(item));
        holder.itemView.setBackgroundResource(mSelectedItems.contains(item) ? R.color.item_selected : 0);
        // The null checks let layouts without these ids be bound.
        if (holder.ivSelected != null) {
            holder.ivSelected.setVisibility(mSelectedItems.contains(item) ? View.VISIBLE : View.GONE);
        }
        if (holder.tvName != null) {
            holder.tvName.setText(item.getName());
        }
        // Only documents fill info and cover here; tvInfo and ivCover are used without null
        // checks, so a document's layout needs both.
        if (item instanceof Document) {
            Document doc = (Document) item;
            holder.tvInfo.setText(mActivity.getString(R.string.bookmarks_and_notes_count, doc.bookmarks.size(), doc.notes.size()));
            File thumbnail = thumbnailFile(doc.getId());
            // Picasso loads the thumbnail with the default cover shown meanwhile; with no
            // thumbnail file, the default cover is set directly, which also replaces a recycled
            // row's old image.
            if (thumbnail.exists()) {
                Picasso.with(mActivity.getApplicationContext()).load(thumbnail).placeholder(R.drawable.cover_preview_android).into(holder.ivCover);
            } else {
                holder.ivCover.setImageResource(R.drawable.cover_preview_android);
            }
        }
        // Listeners are set on every bind and read the position at click time, because the bound
        // position goes stale after inserts, moves and removals.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the row is no longer backed by an adapter position, so the tap
                // is dropped.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (mIsActionMode) {
                    toggleSelection(mItems.get(pos), pos);
                } else {
                    onItemClick(mItems.get(pos));
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                // Returning false for banners and other non-selectable items leaves the long press
                // unconsumed.
                if (pos == RecyclerView.NO_POSITION || !isSelectable(mItems.get(pos))) {
                    return false;
                }
                if (!mIsActionMode) {
                    setIsActionMode(true);
                }
                // A long press on an item that is already selected keeps it selected instead of
                // toggling it off.
                if (!mSelectedItems.contains(mItems.get(pos))) {
                    toggleSelection(mItems.get(pos), pos);
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Only documents and folders take part in selection.
     */
    protected boolean isSelectable(CollectionItem item) {
        return item instanceof Document || item instanceof Folder;
    }

    /**
     * Other item types do nothing here unless a subclass overrides this.
     */
    protected void onItemClick(CollectionItem item) {
        if (item instanceof Document) {
            if (mMode == AdapterMode.BOOKMARKS_AND_NOTES) {
                openBookmarksAndNotes((Document) item);
            } else {
                openDocument((Document) item);
            }
        }
    }

    private void toggleSelection(CollectionItem item, int position) {
        if (!isSelectable(item)) {
            return;
        }
        // List.remove returns true when the item was present, so selected is the new state: a
        // present item is now unselected, and an absent one gets added.
        boolean selected = !mSelectedItems.remove(item);
        if (selected) {
            mSelectedItems.add(item);
        }
        // Rebinds the row so the highlight and check icon follow the new state.
        notifyItemChanged(position);
        if (mOnActionModeEventListener != null) {
            if (selected) {
                mOnActionModeEventListener.onItemSelected();
            } else {
                mOnActionModeEventListener.onItemUnselected();
            }
        }
    }

    /**
     * Turning it on starts selection and tells the listener (onStart); turning it off only clears
     * the state, because the caller's action mode is already ending.
     */
    public void setIsActionMode(boolean isActionMode) {
        // Repeated calls with the same value do nothing, so onStart fires once per mode.
        if (isActionMode == mIsActionMode) {
            return;
        }
        mIsActionMode = isActionMode;
        if (!isActionMode) {
            // Leaving the mode empties the selection and rebinds every row through clearSelection.
            clearSelection();
        } else if (mOnActionModeEventListener != null) {
            mOnActionModeEventListener.onStart();
        }
    }

    public int countSelectedItems() {
        return mSelectedItems.size();
    }

    public List<CollectionItem> getSelectionItems() {
        // Returns a copy, so callers may remove items while iterating it.
        return new ArrayList<>(mSelectedItems);
    }

    public void clearSelection() {
        mSelectedItems.clear();
        // Full refresh, because any row may have been highlighted.
        notifyDataSetChanged();
    }

    public void removeItem(CollectionItem item) {
        // The item leaves the selection even when it is not in the list; the list and the
        // notification change only when it is found, matched by equals at its first index.
        int position = mItems.indexOf(item);
        mSelectedItems.remove(item);
        if (position >= 0) {
            mItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Asks first, then erases every bookmark, page note, text note and ink layer of the selected
     * documents and drops them from the list.
     */
    public void showClearListFilesDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.clear_items_dialog_title)
                .setMessage(R.string.clear_items_dialog_message)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only documents are cleared and dropped from the list; a selected folder
                        // stays as it is.
                        for (CollectionItem item : getSelectionItems()) {
                            if (item instanceof Document) {
                                mDbHelper.clearDocument((Document) item);
                                removeItem(item);
                            }
                        }
                        // Ends the action mode even when no selected item was a document.
                        finishActionMode();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void finishActionMode() {
        // Unlike clearSelection, this empties the selection without redrawing rows and leaves
        // mIsActionMode set.
        mSelectedItems.clear();
        if (mOnActionModeEventListener != null) {
            mOnActionModeEventListener.onFinish();
        }
    }

    protected File thumbnailFile(long docId) {
        // One file per document id, with no extension, in the app's private files directory; for
        // example, id 42 gives KioskThumbnails/42 there.
        return new File(mActivity.getFilesDir().getAbsolutePath() + File.separator + "KioskThumbnails" + File.separator + docId);
    }

    private void openBookmarksAndNotes(Document doc) {
        Intent intent = new Intent();
        // Comics go to their own bookmarks screen and also get the URI as data; the id key here is
        // "DocumentID", unlike the "DocumentId" given to the reader.
        intent.setClassName(mActivity, isComic(doc) ? COMICS_BOOKMARKS_AND_NOTES_ACTIVITY : BOOKMARKS_AND_NOTES_ACTIVITY);
        intent.putExtra("DocumentID", doc.getId());
        if (isComic(doc)) {
            intent.setData(doc.getUri());
        }
        start(intent);
    }

    /**
     * A comic opens in ReaderActivity with "DocumentId"; a PDF or DjVu in MuPDFActivity through
     * FileHelper.openFile. A file that can no longer be read is offered for removal.
     */
    protected void openDocument(final Document doc) {
        try {
            // Opening and closing a stream only checks that the content resolver can still reach
            // the URI; FileNotFoundException leads to the removal dialog, while any other
            // IOException is ignored and the open goes ahead.
            InputStream in = mActivity.getContentResolver().openInputStream(doc.getUri());
            if (in != null) {
                in.close();
            }
        } catch (FileNotFoundException e) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.file_not_found_dialog_title)
                    .setMessage(R.string.file_not_found_dialog_message)
                    .setPositiveButton(R.string.file_not_found_dialog_btn_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeNotFoundDocFromCollection(doc);
                        }
                    })
                    .setNegativeButton(R.string.file_not_found_dialog_btn_negative, null)
                    .show();
            // Returns so that no reader starts for a missing file; removal happens only if the
            // user confirms.
            return;
        } catch (IOException ignored) {
        }
        if (isComic(doc)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(mActivity, READER_ACTIVITY);
            intent.putExtra("DocumentId", doc.getId());
            intent.setData(doc.getUri());
            start(intent);
        } else {
            FileHelper.openFile(mActivity, doc.getId(), doc.getUri(), -1);
        }
    }

    /**
     * Deletes the document's row and tells the screens (FileRemoveEvent); the file stays.
     */
    public void removeNotFoundDocFromCollection(Document doc) {
        // Unlike FileListAdapter's deleteDocument, this does not call clearDocument or delete the
        // thumbnail.
        mDbHelper.deleteDocument(doc.getId());
        removeItem(doc);
        EventBus.getDefault().post(new FileRemoveEvent(doc));
    }

    private static boolean isComic(Document doc) {
        String ext = doc.getExtension();
        // A blank or missing extension falls back to the URI's last path segment; with no URI or
        // segment, the document is not treated as a comic.
        if (ext == null || ext.trim().isEmpty()) {
            String path = doc.getUri() == null ? null : doc.getUri().getLastPathSegment();
            return path != null && ComicsUtils.isComic(path);
        }
        // ComicsUtils.isComic takes a file name, so the extension is put after a dot to be judged
        // as one.
        return ComicsUtils.isComic("abc." + ext);
    }

    private void start(Intent intent) {
        try {
            // A target activity that cannot be found is ignored, and the tap has no effect.
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final ImageView ivSelected;
        final TextView tvName;
        final TextView tvInfo;

        /**
         * findViewById returns null for ids the layout lacks; onBindViewHolder null-checks only
         * ivSelected and tvName.
         */
        public ViewHolder(View view) {
            super(view);
            ivCover = view.findViewById(R.id.iv_cover);
            ivSelected = view.findViewById(R.id.iv_selected);
            tvName = view.findViewById(R.id.tv_name);
            tvInfo = view.findViewById(R.id.tv_info);
        }
    }
}
