/*
 * Shows bookmarked comic pages as cards, each with a thumbnail decoded from the page image, a page
 * label and buttons to open, delete or share the page. Each page image comes as a stream from
 * Parser.getPage and is decoded with BitmapFactory. It is then scaled, either to the preview size
 * inside a BitmapWorkerTask for thumbnails or to 1920 px high for sharing. Each thumbnail shows a
 * shared white placeholder inside an AsyncDrawable that weakly refers to its task, and each task
 * checks that link before writing its result. The constructor fixes the preview size and page size
 * once, and every later render and share reuses them.
 */
package ru.evsatix.kiosk.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.comics.ReaderActivity;
import ru.evsatix.kiosk.parsers.Parser;
import ru.evsatix.kiosk.utils.DBHelper;

public class ComicsBookmarkAdapter2 extends RecyclerView.Adapter<ComicsBookmarkAdapter2.ViewHolder>
{
    /**
     * View tag key for the position a delete button was bound to.
     */
    private static final int TAG_KEY_POS = 171264129;

    /**
     * Kept as the caller's own list, so deletions here shrink that list too.
     */
    private ArrayList<Bookmark> mDataset;
    private Point mPreviewSize;
    private Context mContext;
    /**
     * One white bitmap reused as the placeholder in all cards until their thumbnails arrive.
     */
    private Bitmap mLoadingBitmap;
    /**
     * Source of the page images as streams, used by both the thumbnail tasks and the share action.
     */
    private Parser mParser;
    private DBHelper mDbHelper;
    /**
     * Page dimensions whose ratio decides the width of both thumbnails and shared images.
     */
    private PointF mPageSize;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ComicsBookmarkAdapter2(Context context, Parser parser, PointF pageSize, ArrayList<Bookmark> dataset)
    {
        this.mContext = context;
        this.mParser = parser;
        this.mDataset = dataset;

        // Has to precede the placeholder creation, since it fills in the mPreviewSize used for the
        // bitmap's size.
        setPreviewSize(pageSize);
        mLoadingBitmap = Bitmap.createBitmap(mPreviewSize.x, mPreviewSize.y, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(mLoadingBitmap);
        canvas.drawColor(Color.WHITE);

        mDbHelper = DBHelper.getInstance(context);
        // Ids come from getItemId, letting RecyclerView keep track of items when the list changes.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position)
    {
        // Uses the page index as the id, so bookmarks of the same page share an id.
        return mDataset.get(position).getPage();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_bookmark, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        final Bookmark bookmarkEntry = mDataset.get(position);

        // The stored page is zero-based, while the label adds one, so stored page 4 shows as "5"
        // plus the localized page word.
        holder.pageNumber.setText(String.valueOf(bookmarkEntry.getPage() + 1) + " " + mContext.getString(R.string.page_p));
        // The click handler casts the context to ReaderActivity, so the adapter must be built with
        // that activity as its context.
        holder.thumbnail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((ReaderActivity) mContext).hideDetails(bookmarkEntry.getPage());
            }
        });

        // The bound position is saved on the delete button, and the handler below reads it from
        // there.
        holder.delete.setTag(TAG_KEY_POS, position);
        holder.delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The database row goes first, then the list entry, and then the RecyclerView
                // notifications; unlike a bookmark delete in the PDF viewer, no event is posted.
                mDbHelper.deleteBookmark(bookmarkEntry.getId());
                int position = (int) view.getTag(TAG_KEY_POS);
                mDataset.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        });

        holder.share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                shareBookmark(bookmarkEntry.getPage());
            }
        });

        // Starts a thumbnail render for this position unless one is already running for it.
        drawPageImageView(holder, position);
    }

    private void shareBookmark(int page)
    {
        try
        {
            // Scale the page to 1920 px high, width following the page aspect ratio
            int size = 1920;
            // Example: a 600 by 800 page has a ratio of 1.333, so w = 1440 and the page is scaled
            // to 1440 by 1920.
            int w = (int) (size / (mPageSize.y / mPageSize.x));

            // The page stream is decoded at its own size first and then scaled with filtering off,
            // giving the exact 1920 px height whatever the source resolution.
            Bitmap bitmap = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeStream(mParser.getPage(page)),
                    w,
                    size,
                    false
            );

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 makes no difference for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            File path = mContext.getExternalCacheDir();
            // The seconds-since-epoch prefix plus the unique part createTempFile adds keep
            // repeated shares from overwriting each other in the external cache directory.
            File file = File.createTempFile(String.valueOf(System.currentTimeMillis() / 1000), ".png", path);

            FileOutputStream fo = new FileOutputStream(file);
            fo.write(stream.toByteArray());
            fo.close();

            // The receiving app gets this file: URI of the cached PNG as the shared stream.
            Uri uri = Uri.fromFile(file);

            Intent shareIntent = new Intent();
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_bookmark_text, "https://kiosk.example/app"));
            shareIntent.setType("image/*");
            mContext.startActivity(shareIntent);
        }
        catch (IOException e)
        {
            // An IOException from reading the page or writing the file only prints the stack
            // trace; nothing is shared.
            e.printStackTrace();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        return mDataset.size();
    }

    private void drawPageImageView(ViewHolder holder, int position)
    {
        // Runs only when no task for this same position is already tied to the card.
        if (cancelPotentialWork(holder, position))
        {
            BitmapWorkerTask task = new BitmapWorkerTask(holder, position);
            // Linking the task through the placeholder drawable is what lets cancelPotentialWork
            // and onPostExecute find it later.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task);
            holder.thumbnail.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Returns false if the card's task already renders this position; if the task is for another
     * position, it cancels that task and returns true, as it does when there is no task.
     */
    public static boolean cancelPotentialWork(ViewHolder holder, int position)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(holder.thumbnail);

        if (bitmapWorkerTask != null)
        {
            if (bitmapWorkerTask.position == position)
            {
                // The same work is already in progress.
                return false;
            }
            else
            {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    private void setPreviewSize(final PointF pageSize)
    {
        // Computes the size only on the first call; any later page size is ignored.
        if (mPreviewSize == null)
        {
            mPreviewSize = new Point();
            mPageSize = pageSize;
            int previewHeight = mContext.getResources().getDimensionPixelSize(R.dimen.preview_height);
            float ratio = pageSize.y / pageSize.x;
            // Example: with a 300 px preview height and a 600 by 800 page, the ratio is 1.333 and
            // the width is 225, so the thumbnail is 225 by 300.
            mPreviewSize.x = (int) (previewHeight / ratio);
            mPreviewSize.y = previewHeight;
        }
    }

    /**
     * Finds the task behind the thumbnail's current drawable; null if the view is null, the
     * drawable is not an AsyncDrawable, or the task is gone.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView thumbnail)
    {
        if (thumbnail != null)
        {
            final Drawable drawable = thumbnail.getDrawable();
            if (drawable instanceof AsyncDrawable)
            {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView pageNumber;
        public ImageView thumbnail;
        public ProgressBar progressBar;
        public TextView delete;
        public TextView share;

        public ViewHolder(View v)
        {
            super(v);
            pageNumber = v.findViewById(R.id.page_number);
            delete = v.findViewById(R.id.btn_delete_bookmark);
            share = v.findViewById(R.id.btn_share_bookmark);
            thumbnail = v.findViewById(R.id.preview_grid_image);
            progressBar = v.findViewById(R.id.preview_grid_image_progressbar);
        }
    }

    /**
     * Decodes and scales one bookmarked page for its card, and delivers it only if that card still
     * waits for this task.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap>
    {
        /**
         * Held weakly so a slow decode does not keep a recycled card alive.
         */
        private final WeakReference<ViewHolder> viewHolderReference;
        /**
         * Read by cancelPotentialWork to tell whether the card already waits for this position.
         */
        private int position;
        private final Bookmark bookmark;

        public BitmapWorkerTask(ViewHolder holder, int position)
        {
            viewHolderReference = new WeakReference<ViewHolder>(holder);
            this.position = position;
            // The bookmark is captured now, so removals from the list after this point do not
            // change which page is decoded.
            bookmark = mDataset.get(position);
        }

        @Override
        protected Bitmap doInBackground(Integer... integers)
        {
            try
            {
                Bitmap bitmap = BitmapFactory.decodeStream(mParser.getPage(bookmark.getPage()));

                if (bitmap == null)
                {
                    // A stream BitmapFactory cannot decode yields null, which onPostExecute treats
                    // as no result and leaves the placeholder in place.
                    return null;
                }

                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        mPreviewSize.x,
                        mPreviewSize.y,
                        false
                );

                // Bitmap.copy gives null on failure, which is raised as an exception instead of
                // reaching the card.
                Bitmap b = bitmap.copy(Bitmap.Config.RGB_565, true);
                if (b == null)
                {
                    throw new RuntimeException("bitmap copy failed");
                }
                // The scaled bitmap is freed once its RGB_565 copy exists.
                bitmap.recycle();
                return b;
            }
            catch (IOException e)
            {
                // An IOException from the parser ends this render with a null result, handled like
                // an undecodable page.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Results of cancelled tasks are thrown away.
            if (isCancelled())
            {
                bitmap = null;
            }

            if (viewHolderReference != null && bitmap != null)
            {
                final ViewHolder holder = viewHolderReference.get();
                if (holder != null)
                {
                    // The result is applied only if the thumbnail still points at this task; after
                    // a rebind it points at a newer task and this bitmap is dropped.
                    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(holder.thumbnail);
                    if (this == bitmapWorkerTask && holder != null)
                    {
                        holder.thumbnail.setImageBitmap(bitmap);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Drawable showing the shared placeholder while weakly naming the task whose bitmap will
     * replace it.
     */
    static class AsyncDrawable extends BitmapDrawable
    {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask()
        {
            return bitmapWorkerTaskReference.get();
        }
    }
}
