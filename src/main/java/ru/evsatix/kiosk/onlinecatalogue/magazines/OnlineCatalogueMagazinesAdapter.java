/*
 * Shows magazines in a RecyclerView, one row per item with title, plain-text description and logo.
 * Each bind fills a recycled ViewHolder from the held list and loads the logo through the shared
 * Picasso. A tap goes to the click listener if one is set. The list is held by reference, so
 * changes to it show only after the adapter is notified.
 */
package ru.evsatix.kiosk.onlinecatalogue.magazines;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.swagger.client.model.Magazine;

import java.util.List;

import ru.evsatix.kiosk.PicassoDownloader;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.views.MLRoundedImageView;

public class OnlineCatalogueMagazinesAdapter extends RecyclerView.Adapter<OnlineCatalogueMagazinesAdapter.ViewHolder> {

    private List<Magazine> mMagazines;
    private Picasso mPicasso;
    private OnMagazineClickListener mOnMagazineClickListener;

    /**
     * Every adapter shares the catalogue's one Picasso (see PicassoDownloader.picasso).
     */
    public OnlineCatalogueMagazinesAdapter(Context context, List<Magazine> magazines) {
        mMagazines = magazines;
        //Настраиваем Picasso
        mPicasso = PicassoDownloader.picasso(context);
    }

    @Override
    public OnlineCatalogueMagazinesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.online_catalogue_magazine_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Magazine magazine = mMagazines.get(position);
        if ("partner".equals("partner")) {
            // Loads the font from app assets and sets it on the title each time a row is bound.
            Typeface typeFace = Typeface.createFromAsset(holder.itemView.getContext().getAssets(), "fonts/OfficinaSerifC-Book.otf");
            holder.title.setTypeface(typeFace);
        }
        holder.title.setText(magazine.getTitle());
        if (!TextUtils.isEmpty(magazine.getDescription())) {
            // Html.fromHtml turns markup into text, toString drops the styling, and trim removes
            // whitespace that block tags can leave at the ends.
            holder.descr.setText(Html.fromHtml(magazine.getDescription()).toString().trim());
        } else {
            // Cleared rather than skipped, because the holder is recycled and would otherwise keep
            // the previous row's description.
            holder.descr.setText("");
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // position is the one captured at bind time and is passed to the listener as is.
                onMagazineClicked(position, magazine);
            }
        });
        // The logo path is appended to a fixed storage prefix; fit waits for the view's size,
        // centerCrop fills it, and the placeholder shows until the image loads.
        mPicasso.load("http://kiosk-storage.example/storage/" + magazine.getLogo())
                .fit()
                .centerCrop()
                .placeholder(R.drawable.logo_placeholder)
                .into(holder.logo);
    }

    private void onMagazineClicked(int position, Magazine magazine) {
        // The listener is read at tap time, so one set after binding still gets clicks; with none
        // set, taps are ignored.
        if (mOnMagazineClickListener != null){
            mOnMagazineClickListener.onMagazineClicked(position, magazine);
        }
    }

    public void setOnMagazineClickListener(OnMagazineClickListener onMagazineClickListener) {
        mOnMagazineClickListener = onMagazineClickListener;
    }

    @Override
    public int getItemCount() {
        return mMagazines.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView descr;
        public MLRoundedImageView logo;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.tv_magazine_title);
            descr = v.findViewById(R.id.tv_magazine_description);
            // Views are looked up once per inflated row so onBindViewHolder can reuse them.
            logo = v.findViewById(R.id.iv_magazine_logo);
        }
    }

    public interface OnMagazineClickListener {
        void onMagazineClicked(int position, Magazine magazine);
    }
}
