/*
 * Binds a list of Magazine objects to rows that show only each magazine's title. Rows are inflated
 * with the context given to the constructor.
 */
package ru.evsatix.kiosk.onlinecatalogue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.swagger.client.model.Magazine;

import java.util.List;

import ru.evsatix.kiosk.R;

/**
 * The "top" magazines on the catalogue's front page, one title per row.
 */
public class OnlineCatalogueTopItemsAdapter extends RecyclerView.Adapter<OnlineCatalogueTopItemsAdapter.ViewHolder> {

    /**
     * The caller's list is held as given, so changes to it appear only after the caller notifies
     * the adapter.
     */
    private final List<Magazine> mItems;
    private final Context mContext;

    public OnlineCatalogueTopItemsAdapter(List<Magazine> items, Context context) {
        mItems = items;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false, so the row takes the parent's layout params and RecyclerView
        // attaches it itself.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.online_catalogue_top_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(mItems.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.tv_top_item_title);
        }
    }
}
