/*
 * Extends the common document adapter with folders and a closable banner, choosing a view type per
 * item and a grid or list layout that is fixed at construction. Folder taps go to the registered
 * folder listener, while document taps keep the base behaviour. The list can be brought to a new
 * target order with per-item notifications, and single items can be inserted or refreshed by id.
 * Deletion works on the action mode's selection: documents are erased from the database and disk,
 * and folders are removed with their contents re-parented. EventBus events tell other screens
 * about each change.
 */
package ru.evsatix.kiosk.adapters;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.Folder;
import ru.evsatix.kiosk.events.CollectionBannerClosedEvent;
import ru.evsatix.kiosk.events.DocumentAddedEvent;
import ru.evsatix.kiosk.events.FileRemoveEvent;
import ru.evsatix.kiosk.events.FolderAddedEvent;
import ru.evsatix.kiosk.models.CollectionBanner;
import ru.evsatix.kiosk.utils.CollectionItem;
import ru.evsatix.kiosk.utils.Consts;

/**
 * The collection's adapter: documents, folders and the banner, as grid tiles or list rows.
 */
public class FileListAdapter extends FileListAdapterCommon {

    /**
     * View type codes returned by getItemViewType; only TYPE_BANNER changes the inflated layout,
     * while folders and documents share the grid or list row.
     */
    private static final int TYPE_DOCUMENT = 0;
    private static final int TYPE_FOLDER = 1;
    private static final int TYPE_BANNER = 2;

    /**
     * Final, so switching between grid and list takes a new adapter.
     */
    private final boolean mIsGrid;
    private OnCoverChosen mOnCoverChosen;
    /**
     * May stay null, in which case folder taps do nothing.
     */
    private OnFolderClickListener mOnFolderClickListener;

    public FileListAdapter(List<CollectionItem> items, AppCompatActivity activity, AdapterMode mode, boolean isGrid) {
        super(items, activity, mode);
        mIsGrid = isGrid;
    }

    public void setOnCoverChosen(OnCoverChosen onCoverChosen) {
        mOnCoverChosen = onCoverChosen;
    }

    public void setOnFolderClickListener(OnFolderClickListener listener) {
        mOnFolderClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The banner is tested first; anything that is neither banner nor folder, documents
        // included, gets TYPE_DOCUMENT.
        CollectionItem item = mItems.get(position);
        return item instanceof CollectionBanner ? TYPE_BANNER : item instanceof Folder ? TYPE_FOLDER : TYPE_DOCUMENT;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_BANNER ? R.layout.item_collection_banner
                : mIsGrid ? R.layout.item_collection_grid : R.layout.item_collection_list;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The base binds selection state, name, document info and click handlers; this method only
        // adds the folder and banner parts on top.
        super.onBindViewHolder(holder, position);
        CollectionItem item = mItems.get(position);
        if (item instanceof Folder) {
            holder.ivCover.setImageResource(R.drawable.ic_folder);
            // Folder tiles show the count of direct child items where documents show their
            // bookmark and note counts.
            holder.tvInfo.setText(mActivity.getString(R.string.folder_items_count, ((Folder) item).getChildItems().size()));
        } else if (item instanceof CollectionBanner) {
            holder.itemView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is persisted before the removal, so the dismissal outlives this
                    // adapter.
                    PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext())
                            .edit().putBoolean("show_header", false).apply();
                    // The item is looked up through the holder's current position because the
                    // banner may have moved since binding; removeItem also drops it from the
                    // selection.
                    removeItem(mItems.get(holder.getAdapterPosition()));
                    EventBus.getDefault().post(new CollectionBannerClosedEvent());
                }
            });
        }
    }

    @Override
    protected void onItemClick(CollectionItem item) {
        // Folders never reach the base handler, which only opens documents.
        if (item instanceof Folder) {
            if (mOnFolderClickListener != null) {
                mOnFolderClickListener.onClick((Folder) item);
            }
        } else {
            super.onItemClick(item);
        }
    }

    /**
     * Brings the list to the given items: drops the missing ones, inserts the new ones and moves
     * the rest into the given order, notifying each change.
     */
    public void animateTo(List<CollectionItem> items) {
        // The removal pass walks backwards, so removing index i leaves the lower indexes still to
        // be visited unchanged, and each notifyItemRemoved reports the index as it is at that
        // moment.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (!items.contains(mItems.get(i))) {
                mItems.remove(i);
                notifyItemRemoved(i);
            }
        }
        // Left to right, after step to the first to + 1 entries match the target. Example: current
        // [A,B,C], target [C,A,D]; the first pass drops B giving [A,C], then C moves from 1 to 0
        // giving [C,A], A is already at 1, and D is absent so it is inserted at 2, giving [C,A,D].
        // Matching uses equals through contains and indexOf.
        for (int to = 0; to < items.size(); to++) {
            CollectionItem item = items.get(to);
            int from = mItems.indexOf(item);
            if (from < 0) {
                mItems.add(to, item);
                notifyItemInserted(to);
            } else if (from != to) {
                // Removing and re-adding at to performs the move that the from/to notification
                // describes.
                mItems.add(to, mItems.remove(from));
                notifyItemMoved(from, to);
            }
        }
    }

    /**
     * Goes through addItem, so a request for index 0 lands below a banner.
     */
    public void insertDocument(int position, Document document) {
        addItem(position, document);
    }

    /**
     * Only index 0 is shifted; any other position is used as given and must be within 0..size, or
     * List.add throws IndexOutOfBoundsException.
     */
    public void addItem(int position, CollectionItem item) {
        // The banner keeps index 0.
        if (position == 0 && !mItems.isEmpty() && mItems.get(0) instanceof CollectionBanner) {
            position = 1;
        }
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Rebinds every document row with this id, so the bind re-checks the thumbnail file and
     * redraws the counts from the held object; no match does nothing.
     */
    public void invalidateDocumentById(long docId) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof Document && ((Document) mItems.get(i)).getId() == docId) {
                notifyItemChanged(i);
            }
        }
    }

    public void invalidateFolderById(long folderId) {
        for (int i = 0; i < mItems.size(); i++) {
            // The type check keeps a document that shares the id value from being refreshed.
            if (mItems.get(i) instanceof Folder && ((Folder) mItems.get(i)).getId() == folderId) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Asks first. Selected documents leave the collection together with their bookmarks, notes,
     * thumbnail and the copy kept in the collection folder (FileRemoveEvent); a selected folder is
     * deleted and what it held moves up to its parent (DocumentAddedEvent, FolderAddedEvent).
     */
    public void showDeleteListOfDocumentsDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.delete_items_dialog_title)
                .setMessage(R.string.delete_items_dialog_message)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Iterates a copy of the selection, because deleteDocument and
                        // deleteFolder call removeItem, which edits mSelectedItems.
                        for (CollectionItem item : getSelectionItems()) {
                            if (item instanceof Document) {
                                deleteDocument((Document) item);
                            } else if (item instanceof Folder) {
                                deleteFolder((Folder) item);
                            }
                        }
                        // Empties the selection and hands the end of the action mode to the
                        // listener's onFinish.
                        finishActionMode();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteDocument(Document doc) {
        mDbHelper.clearDocument(doc);
        mDbHelper.deleteDocument(doc.getId());
        // The file itself is deleted only when it is a local copy under Consts.COLLECTION_PATH; a
        // file elsewhere stays on disk.
        if (doc.hasLocalCopy() && doc.getFilepath().startsWith(Consts.COLLECTION_PATH)) {
            new File(doc.getFilepath()).delete();
        }
        // Same path that onBindViewHolder loads the cover from, so the tile image goes with the
        // row.
        thumbnailFile(doc.getId()).delete();
        removeItem(doc);
        EventBus.getDefault().post(new FileRemoveEvent(doc));
    }

    private void deleteFolder(Folder folder) {
        // The parent id is read before the folder is deleted so the children can be attached to
        // it.
        long parentId = folder.getParentFolderId();
        mDbHelper.deleteFolder(folder);
        removeItem(folder);
        // Children are read from the database by this folder's id, documents first and then
        // subfolders; each moves up one level, so a nested subfolder keeps its own contents.
        List<CollectionItem> children = new ArrayList<>(mDbHelper.getCollectionDocumentsByParentFolderId(folder.getId()));
        children.addAll(mDbHelper.getFoldersByParentFolderId(folder.getId()));
        for (CollectionItem child : children) {
            child.setParentFolderId(parentId);
            if (child instanceof Document) {
                mDbHelper.updateDocument((Document) child);
                // This adapter's list is not changed for moved children; the events carry them to
                // whichever screen shows their new parent.
                EventBus.getDefault().post(new DocumentAddedEvent((Document) child));
            } else {
                mDbHelper.updateFolder((Folder) child);
                EventBus.getDefault().post(new FolderAddedEvent((Folder) child));
            }
        }
    }
}
