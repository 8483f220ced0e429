/*
 * Lists the subscriptions a user can take, one card per item showing its title and price. Data
 * enters only through checkDatas, which brings the internal list in line with a new one. It first
 * removes rows that are no longer present, then appends missing items, notifying each change
 * separately so RecyclerView can animate it. Every row's container carries the item's code as its
 * tag and shares one click listener, so the handler can identify the item from the tag. Main items
 * show one button layout, and the rest show the edge variant.
 */
package ru.evsatix.kiosk.adapters;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.models.SubscriptionItem;

public class AdapterAvailableSubs extends
        RecyclerView.Adapter<AdapterAvailableSubs.ViewHolder> {

    private static final String TAG = "AdapterAvailableSubs";
    /**
     * Null until the first checkDatas call; getItemCount treats null as empty, and getDataset
     * creates the list lazily.
     */
    private List<SubscriptionItem> mDataset;
    /**
     * One listener is shared by every row and is re-attached on each bind.
     */
    private View.OnClickListener listener;

    private Typeface mFont;

    /**
     * mFont may be null, in which case titles keep the layout's typeface.
     */
    public AdapterAvailableSubs(final Typeface mFont, final View.OnClickListener listener) {
        this.listener = listener;
        this.mFont = mFont;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title, price;
        private RelativeLayout rlContainerSubs;
        private CardView llDoSub;
        private LinearLayout llDoSubEdge;

        private SubscriptionItem item;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            price = v.findViewById(R.id.tv_price);
            rlContainerSubs = v.findViewById(R.id.rl_container_subs);
            llDoSub = v.findViewById(R.id.ll_do_subscribes);
            llDoSubEdge = v.findViewById(R.id.ll_do_subscribes_edge);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            rlContainerSubs.setOnClickListener(listener);
        }

        public void setDatas(SubscriptionItem item) {
            this.item = item;
            title.setText(this.item.getTitle());
            price.setText(this.item.getPrice());
            // Tagging the container with the code lets the shared listener tell which subscription
            // was tapped without knowing the row position.
            rlContainerSubs.setTag(this.item.getCode());

            // Exactly one of the two button layouts is visible; the other is GONE so it takes no
            // space.
            if (this.item.isMain()) {
                llDoSub.setVisibility(View.VISIBLE);
                llDoSubEdge.setVisibility(View.GONE);
            } else {
                llDoSub.setVisibility(View.GONE);
                llDoSubEdge.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public AdapterAvailableSubs.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_available_subs, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // The font is applied once when the holder is created, since the same title view is reused
        // across binds.
        setFont(vh.title);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setDatas(mDataset.get(position));
        holder.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return mDataset != null ? mDataset.size() : 0;
    }

    private void setFont(TextView v) {
        if (mFont != null && "beeline".equals("beeline")) {
            v.setTypeface(mFont, Typeface.BOLD);
        }
    }

    /**
     * Matching uses SubscriptionItem.equals. Missing items are appended in srcData order, and a
     * duplicate in srcData is skipped once its first copy is added. For example, receiver [A, B]
     * with src [B, C], after checkForDelete leaves [B], becomes [B, C].
     */
    private void checkForAdd(@NonNull List<SubscriptionItem> srcData, @NonNull List<SubscriptionItem> receiverData) {
        if (!srcData.isEmpty()) {
            for (SubscriptionItem item : srcData) {
                if (!receiverData.contains(item)) {
                    addItem(receiverData, item);
                }
            }
        }
    }

    private void checkForDelete(@NonNull List<SubscriptionItem> srcData, @NonNull List<SubscriptionItem> receiverData) {
        // An empty srcData removes every row.
        if (!receiverData.isEmpty()) {
            List<SubscriptionItem> result = new ArrayList<>();
            for (int i = 0; i < receiverData.size(); i++)
                if (!srcData.contains(receiverData.get(i)))
                    result.add(receiverData.get(i));

            // Each position is looked up just before its removal, so every notifyItemRemoved index
            // matches the list as it is at that moment.
            for (SubscriptionItem item : result)
                removeItem(receiverData, receiverData.indexOf(item));
        }
    }

    private void addItem(List<SubscriptionItem> dataset, SubscriptionItem item) {
        dataset.add(item);
        // The inserted row is the last one. For example, a list grown to size 3 notifies position
        // 2.
        notifyItemInserted(dataset.size() - 1);
    }

    private void removeItem(List<SubscriptionItem> dataset, int position) {
        if (dataset != null && !dataset.isEmpty() && position < dataset.size()) {
            dataset.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Deleting first means the new items are appended after the surviving rows, and the insert
     * positions are computed on the already shortened list.
     */
    public void checkDatas(List<SubscriptionItem> srcData) {
        checkForDelete(srcData, getDataset());
        checkForAdd(srcData, getDataset());
    }

    private List<SubscriptionItem> getDataset() {
        if (mDataset == null)
            mDataset = new ArrayList<>();

        return mDataset;
    }
}
