/*
 * Lists the user's current subscriptions as plain title strings, one row each, with an optional
 * bold font. The list is owned by the adapter and changes only through checkDatas. checkDatas
 * drops rows whose string is missing from the new list, then appends strings not yet shown. Each
 * removal and insertion is notified individually, so RecyclerView can animate it.
 */
package ru.evsatix.kiosk.adapters;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.evsatix.kiosk.R;

public class AdapterUserSubs extends RecyclerView.Adapter<AdapterUserSubs.ViewHolder> {

    private static final String TAG = "AdapterUserSubs";
    /**
     * Null until checkDatas first runs; getItemCount reports 0 for null, and getDataset creates
     * the list on demand.
     */
    private List<String> mDataset;

    private Typeface mFont;

    public AdapterUserSubs(final Typeface mFont) {
        this.mFont = mFont;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
        }
    }

    @Override
    public AdapterUserSubs.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_sub, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // The font is set once at creation because the holder's title view is reused on every
        // bind.
        setFont(vh.title);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(mDataset.get(position));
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
     * Removal runs before addition, so new strings land after the surviving rows. For example, [a,
     * b] synced to [b, c] becomes [b] and then [b, c].
     */
    public void checkDatas(List<String> srcData) {
        checkForDelete(srcData, getDataset());
        checkForAdd(srcData, getDataset());
    }

    /**
     * Comparison uses String.equals, and each missing string is appended and notified at the end
     * of the list. A string repeated in srcData is added only once, because contains already finds
     * it the second time.
     */
    private void checkForAdd(@NonNull List<String> srcData, @NonNull List<String> receiverData) {
        if (!srcData.isEmpty()) {
            for (String item : srcData) {
                if (!receiverData.contains(item)) {
                    addItem(receiverData, item);
                }
            }
        }
    }

    private void checkForDelete(@NonNull List<String> srcData, @NonNull List<String> receiverData) {
        // An empty srcData removes every row. Stale entries are collected before any removal, so
        // the index loop is not disturbed.
        if (!receiverData.isEmpty()) {
            List<String> result = new ArrayList<>();
            for (int i = 0; i < receiverData.size(); i++)
                if (!srcData.contains(receiverData.get(i)))
                    result.add(receiverData.get(i));

            // indexOf finds each stale string's current position just before removal, keeping the
            // notified index consistent with the shrinking list.
            for (String item : result)
                removeItem(receiverData, receiverData.indexOf(item));
        }
    }

    private List<String> getDataset() {
        if (mDataset == null)
            mDataset = new ArrayList<>();

        return mDataset;
    }

    private void addItem(List<String> dataset, String item) {
        dataset.add(item);
        // The notified position is the new last index, size − 1.
        notifyItemInserted(dataset.size() - 1);
    }

    private void removeItem(List<String> dataset, int position) {
        if (dataset != null && !dataset.isEmpty() && position < dataset.size()) {
            dataset.remove(position);
            notifyItemRemoved(position);
        }
    }
}
