/*
 * Lists folders as a selectable tree for a move-to dialog. The constructor reorders the given
 * folders depth-first under the root folder (id -1), and each row is indented by its depth and
 * shows a radio button. One selection is tracked as a position in the sorted list: taps move it,
 * addItem shifts it, and getSelectedItemId turns it back into a folder id. An optional
 * OnItemSelectListener is told after every tap.
 */
package ru.evsatix.kiosk.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.models.Folder;
import ru.evsatix.kiosk.utils.DBHelper;

public class DialogMoveToFoldersAdapter extends
        RecyclerView.Adapter<DialogMoveToFoldersAdapter.ViewHolder> {

    private List<Folder> mFolders;
    /**
     * Position in the sorted mFolders, or -1 when nothing is selected.
     */
    private int mSelectedItem;
    private Context mContext;
    /**
     * Folder lookup by id for getLevel's walk up the parent chain; ids are narrowed to int for the
     * key.
     */
    private HashMap<Integer, Folder> mFoldersById = new HashMap<>();
    private DBHelper mDbHelper;
    private OnItemSelectListener mOnItemSelectListener;

    public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener) {
        this.mOnItemSelectListener = onItemSelectListener;
    }

    public DialogMoveToFoldersAdapter(Context context, List<Folder> dataset) {
        this(context, dataset, -1);
    }

    public DialogMoveToFoldersAdapter(Context context, List<Folder> dataset, int selectedItem) {
        mDbHelper = DBHelper.getInstance(context);
        for (Folder folder : dataset) {
            mFoldersById.put((int) folder.getId(), folder);
        }
        mSelectedItem = selectedItem;
        mContext = context;
        mFolders = dataset;
        sortFolders();
        // selectedItem is a position in dataset; the selection follows its folder into tree order.
        if (selectedItem >= 0) {
            // If sortFolders left the selected folder out, indexOf gives -1 and nothing is
            // selected.
            mSelectedItem = mFolders.indexOf(dataset.get(selectedItem));
        }
    }

    /**
     * The root folder is level 0, a folder whose parent is -1 is level 1, and each further
     * ancestor adds one, so a folder under a top-level folder is level 2. Every ancestor id must
     * be present in mFoldersById, because a missing one yields null.
     */
    private int getLevel(Folder folder) {
        if (folder.getId() == -1) {
            return 0;
        }

        int level = 1;

        long parentId = folder.getParentFolderId();

        while (parentId != -1) {
            Folder parent = mFoldersById.get((int) parentId);
            parentId = parent.getParentFolderId();
            level++;
        }

        return level;
    }

    /**
     * Groups non-root folders by parent id, keeping input order within each group. It then emits
     * the root first, followed by each top-level folder and, depth-first, its descendants.
     * Example: input [A(parent -1), C(parent -1), B(parent A), root] becomes [root, A, B, C].
     * Folders whose parent chain never reaches -1 are left out.
     */
    private void sortFolders() {
        HashMap<Long, List<Folder>> mapParentIdToListChildren = new HashMap<>();
        List<Folder> sortedResult = new ArrayList<>();
        // разбили на списки чтобы собрать дерево

        for (Folder folder : mFolders) {
            if (folder.getId() == -1) {
                sortedResult.add(0, folder);
                continue;
            }

            if (!mapParentIdToListChildren.containsKey(folder.getParentFolderId())) {
                mapParentIdToListChildren.put(folder.getParentFolderId(), new ArrayList<Folder>());
            }

            List<Folder> list = mapParentIdToListChildren.get(folder.getParentFolderId());
            list.add(folder);
        }

        // собираем элементы из дерева в сортированный список

        if (mapParentIdToListChildren.containsKey(-1L)) {
            for (Folder folder : mapParentIdToListChildren.get(-1L)) {
                sortedResult.add(folder);

                List<Folder> listChildFolders = mapParentIdToListChildren.get(folder.getId());

                addSubfolders(mapParentIdToListChildren, sortedResult, listChildFolders);
            }
        }

        mFolders = sortedResult;
    }

    /**
     * Preorder recursion: each child is added before its own children, so every subtree stays
     * contiguous right after its parent. A null or empty list marks a leaf.
     */
    private void addSubfolders(HashMap<Long, List<Folder>> mapParentIdToListChildren, List<Folder> sortedResult, List<Folder> listChildFolders) {
        if (listChildFolders == null || listChildFolders.isEmpty()) {
            return;
        }
        for (Folder childFolder : listChildFolders) {
            sortedResult.add(childFolder);

            List<Folder> grandchildFolders = mapParentIdToListChildren.get((childFolder.getId()));

            addSubfolders(mapParentIdToListChildren, sortedResult, grandchildFolders);
        }
    }

    @Override
    public DialogMoveToFoldersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.move_to_dialog_folders_list_item, parent, false);
        ViewHolder vh = new ViewHolder(view);

        return vh;
    }

    /**
     * Indentation stops at three tab views, so folders at level 3 and deeper look the same. The
     * counter shows how many child items the folder holds.
     */
    @Override
    public void onBindViewHolder(DialogMoveToFoldersAdapter.ViewHolder holder, int position) {
        Folder folder = mFolders.get(position);

        String folderName = folder.getName();
        int childItemsCount = folder.getChildItems().size();

        holder.rbSelectedFolder.setChecked(position == mSelectedItem);
        holder.llBgItemSelected.setVisibility(position == mSelectedItem
                ? View.VISIBLE : View.INVISIBLE);

        int level = getLevel(folder);

        holder.vLeftTab.setVisibility(level >= 1 ? View.VISIBLE : View.GONE);
        holder.vLeftTab2.setVisibility(level >= 2 ? View.VISIBLE : View.GONE);
        holder.vLeftTab3.setVisibility(level >= 3 ? View.VISIBLE : View.GONE);

        holder.ivRootFolder.setVisibility(folder.getId() == -1 ? View.VISIBLE : View.GONE);
        holder.ivSubFolder.setVisibility(folder.getId() != -1 ? View.VISIBLE : View.GONE);

        holder.tvFolderName.setText(folderName);
        holder.tvFolderChildItemsCounter.setText(String.valueOf(childItemsCount));
    }

    @Override
    public int getItemCount() {
        return mFolders.size();
    }

    /**
     * Inserts at the caller's position without re-sorting. A selection at or after the insert
     * point moves up by one so it keeps the same folder: with folder 4 selected, an insert at 2
     * makes the selection 5. With no selection (-1), nothing shifts.
     */
    public void addItem(int position, Folder folder) {
        mFolders.add(position, folder);
        mFoldersById.put((int) folder.getId(), folder);

        // чтобы стартовая позиция совпала
        if (mSelectedItem >= position) {
            mSelectedItem = mSelectedItem + 1;
        }

        notifyItemInserted(position);
    }

    public int getSelectedItemPos() {
        return mSelectedItem;
    }

    /**
     * Needs a selection; with mSelectedItem at -1 the list lookup throws.
     */
    public long getSelectedItemId() {
        return mFolders.get(mSelectedItem).getId();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llBgItemSelected;
        LinearLayout llItemContainer;
        View vLeftTab;
        View vLeftTab2;
        View vLeftTab3;
        ImageView ivRootFolder;
        ImageView ivSubFolder;
        TextView tvFolderName;
        TextView tvFolderChildItemsCounter;
        AppCompatRadioButton rbSelectedFolder;

        public ViewHolder(View view) {
            super(view);

            llBgItemSelected = view.findViewById(R.id.ll_bg_item_selected);
            llItemContainer = view.findViewById(R.id.ll_item_container);

            vLeftTab = view.findViewById(R.id.v_left_tab);
            vLeftTab2 = view.findViewById(R.id.v_left_tab2);
            vLeftTab3 = view.findViewById(R.id.v_left_tab3);
            ivRootFolder = view.findViewById(R.id.iv_root_folder);
            ivSubFolder = view.findViewById(R.id.iv_sub_folder);
            tvFolderName = view.findViewById(R.id.tv_folder_name);

            tvFolderChildItemsCounter
                    = view.findViewById(R.id.tv_folder_child_items_counter);
            rbSelectedFolder
                    = view.findViewById(R.id.rb_selected_folder);

            // Shared by the row and its radio button. Refreshing the old and new rows unchecks the
            // previous choice and checks the new one. The listener runs after mSelectedItem is
            // updated, so it can read the new selection.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int old = mSelectedItem;
                    mSelectedItem = getAdapterPosition();
                    notifyItemChanged(mSelectedItem);
                    notifyItemChanged(old);

                    if (mOnItemSelectListener != null) {
                        mOnItemSelectListener.onItemSelect();
                    }
                }
            };

            llItemContainer.setOnClickListener(onClickListener);
            rbSelectedFolder.setOnClickListener(onClickListener);
        }
    }

    public interface OnItemSelectListener {
        void onItemSelect();
    }
}
