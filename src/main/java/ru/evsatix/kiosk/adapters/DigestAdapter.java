package ru.evsatix.kiosk.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;

import ru.evsatix.kiosk.ArticleContentActivity;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.events.CatalogItemCoverLoadedEvent;
import ru.evsatix.kiosk.models.CatalogItem;
import ru.evsatix.kiosk.utils.DataManager;
import ru.evsatix.kiosk.utils.Log;

public class DigestAdapter extends RecyclerView.Adapter<DigestAdapter.ViewHolder> {
    private ArrayList<CatalogItem> mDataset;
    private Context mContext;

    private DataManager mDataManager;

    private HashMap<String, File> mCovers;
    private OkHttpClient mOkHttpClient;

    private static Picasso picasso;
    private OkHttpClient picassoClient;
    private OkHttpDownloader okHttpDownloader;
    // Provide a suitable constructor (depends on the kind of dataset)
    public DigestAdapter(Context context, ArrayList<CatalogItem> items) {
        mDataset = items;
        mContext = context;

        mDataManager = DataManager.getInstance();
        mCovers = new HashMap<>();

        mOkHttpClient = new OkHttpClient();

        // One image loader serves every digest list (each Picasso keeps its own threads and
        // caches); its listener holds no adapter, so it keeps no activity either.
        if (picasso != null) {
            return;
        }
        picassoClient = new OkHttpClient();
        picassoClient.setCache(new Cache(mContext.getCacheDir(), Integer.MAX_VALUE));
        picasso = new Picasso.Builder(mContext).memoryCache(new com.squareup.picasso.LruCache(mContext))
                .downloader(new OkHttpDownloader(picassoClient))
                .listener((p, uri, exception) -> exception.printStackTrace())
                .build();

    }

    // Create new views (invoked by the layout manager)
    @Override
    public DigestAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                              .inflate(R.layout.card_catalog_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.d("LOADCOVER", "Position: " + position);

        final CatalogItem ci = mDataset.get(position);

        holder.mTvTitle.setText(ci.getTitle());
        holder.mTvIssue.setText(ci.getMagazine_title()  + " #" + ci.getIssue_number() + " " + ci.getDateForShow());

        holder.mImg.setTag(ci.getId());

        holder.mImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ArticleContentActivity.class);
                intent.putExtra("id", ci.getId());
                intent.putExtra("title", ci.getTitle());
                intent.putExtra("issue", ci.getMagazine_title() + " #" + ci.getIssue_number() + " " + ci.getDateForShow());
                intent.putExtra("descr", ci.getDescription());
                mContext.startActivity(intent);
            }
        });

        HttpUrl imageUrl = HttpUrl.parse("https://api.magazines.example/kiosk/v1/image").newBuilder().encodedQuery("article_id=" + ci.getId()).build();
        picasso.load(imageUrl.toString())
                .fit().centerCrop()
                .into(holder.mImg);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void addItems(ArrayList<CatalogItem> ciList) {
        int oldSize = mDataset.size();
        mDataset.addAll(ciList);
        notifyItemRangeInserted(oldSize, mDataset.size() - oldSize);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImg;
        public TextView mTvTitle;
        public TextView mTvIssue;

        public ViewHolder(View v) {
            super(v);
            mImg = v.findViewById(R.id.catalog_item_img);
            mTvTitle = v.findViewById(R.id.catalog_item_title);
            mTvIssue = v.findViewById(R.id.catalog_item_issue);
        }
    }

    @Subscribe
    public void onCatalogItemCoverLoadedEvent(CatalogItemCoverLoadedEvent event) {

    }
}
