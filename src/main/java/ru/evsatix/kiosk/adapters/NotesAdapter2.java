/*
 * Lists a document's notes as cards of three kinds: text notes tied to a selection, page text
 * notes, and ink marker layers. The last two share one card layout that shows a page preview.
 * getItemViewType maps each note's class to a view type, onCreateViewHolder inflates the matching
 * card, and onBindViewHolder passes it to a per-kind configure method that fills in text and wires
 * the delete, share and thumbnail clicks. BitmapWorkerTask renders page previews off the main
 * thread through the shared core. An AsyncDrawable placeholder ties each thumbnail to its running
 * task, so a recycled card can cancel a task meant for another position.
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
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.AbstractCore;
import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.MuPDFActivity;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.Note;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.apv.models.TextNote;
import ru.evsatix.kiosk.events.InkAnnotLayerRemovedEvent;
import ru.evsatix.kiosk.utils.BitmapUtils;
import ru.evsatix.kiosk.utils.DBHelper;

public class NotesAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<Note> mDataset;

    private String mFilename;

    private DBHelper mDbHelper;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; a MARKER_NOTE card is still built and bound as a PageTextNoteVH.
     */
    private final int PAGE_TEXT_NOTE = 0;
    private final int TEXT_NOTE = 1;
    private final int MARKER_NOTE = 2;

    private AbstractCore mCore;

    /**
     * Pixel size of every card preview, fixed once from the page size given to the constructor;
     * mPageSize keeps that page size so shareNote can derive the aspect ratio of its larger image.
     */
    private Point mPreviewSize;
    private PointF mPageSize;

    /**
     * White placeholder of preview size wrapped by each AsyncDrawable until its render arrives;
     * this one bitmap is shared by every card.
     */
    private Bitmap mLoadingBitmap;

    public NotesAdapter2(Context context, AbstractCore core, PointF pageSize, List<Note> items, String filename) {
        mContext = context;
        mCore = core;

        mDataset = items;
        // The core is set to 1 here, before any preview or share image is drawn through it.
        mCore.setDisplayPages(1);
        // Has to run before the placeholder is created, because that bitmap takes its dimensions
        // from mPreviewSize.
        setPreviewSize(pageSize);
        mLoadingBitmap = Bitmap.createBitmap(mPreviewSize.x, mPreviewSize.y, Bitmap.Config.RGB_565);
        new Canvas(mLoadingBitmap).drawColor(Color.WHITE);

        mDbHelper = DBHelper.getInstance(context);

        mFilename = filename;

        // With stable ids, RecyclerView tracks cards by the value getItemId returns, the note's
        // own id, so ids in the list are expected to be distinct.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return mDataset.get(position).getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null when viewType matches none of the three cases, for example the -1 that
        // getItemViewType returns for an unknown note class.
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TEXT_NOTE: {
                // create a new view
                View v = inflater.inflate(R.layout.card_text_note, parent, false);
                vh = new TextNoteVH(v);
                break;
            }
            case PAGE_TEXT_NOTE: {
                // create a new view
                View v = inflater.inflate(R.layout.card_page_text_note, parent, false);
                vh = new PageTextNoteVH(v);
                break;
            }
            case MARKER_NOTE: {
                // create a new view
                View v = inflater.inflate(R.layout.card_page_text_note, parent, false);
                vh = new PageTextNoteVH(v);
                break;
            }
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order and the first match wins, so a class that passes more than
        // one instanceof test takes the earlier type.
        if (mDataset.get(position) instanceof PageTextNote) {
            return PAGE_TEXT_NOTE;
        } else if (mDataset.get(position) instanceof TextNote) {
            return TEXT_NOTE;
        } else if (mDataset.get(position) instanceof InkAnnotLayer) {
            return MARKER_NOTE;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type picks the cast, so the cast always matches the holder class
        // that onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case TEXT_NOTE: {
                configureTextNoteVH((TextNoteVH)holder, position);
                break;
            }
            case PAGE_TEXT_NOTE: {
                configurePageTextNoteVH((PageTextNoteVH)holder, position);
                break;
            }
            case MARKER_NOTE: {
                configureMarkerNoteVH((PageTextNoteVH)holder, position);
                break;
            }
        }
    }

    private void configureMarkerNoteVH(PageTextNoteVH vh, final int position) {
        final InkAnnotLayer note = (InkAnnotLayer)mDataset.get(position);

        // Pages are stored zero-based and shown one-based: page 0 is displayed as "1" followed by
        // the page label string.
        vh.pageNumber.setText(String.valueOf(note.getPage() + 1) + " " + mContext.getString(R.string.page_p));
        vh.noteText.setText(R.string.marker_note_text);

        // The click casts the context to MuPDFActivity, so this listener works only when the
        // adapter was created with that activity; hideDetails receives the zero-based page.
        vh.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MuPDFActivity)mContext).hideDetails(note.getPage(), true);
            }
        });

        vh.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layer is deleted from the database, then from the list, then the views are
                // notified; the posted event carries the removed layer so subscribers can drop it
                // too.
                mDbHelper.delInkAnnotLayer(note.getId());
                mDataset.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
                EventBus.getDefault().post(new InkAnnotLayerRemovedEvent(note));
            }
        });

        vh.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(note);
            }
        });

        // Because the note is an InkAnnotLayer, the background task draws the stored ink over the
        // page preview.
        drawPageImageView(vh, position);
    }

    private void configurePageTextNoteVH(PageTextNoteVH vh, final int position) {
        final PageTextNote note = (PageTextNote)mDataset.get(position);

        vh.pageNumber.setText(String.valueOf(note.getPage() + 1) + " " + mContext.getString(R.string.page_p));
        vh.noteText.setText(note.getText());

        vh.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MuPDFActivity)mContext).hideDetails(note.getPage(), true);
            }
        });

        vh.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the marker case, no event is posted after a page text note is deleted.
                mDbHelper.deletePageTextNote(note.getId());
                mDataset.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        });

        vh.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(note);
            }
        });

        drawPageImageView(vh, position);
    }

    /**
     * Text notes have no thumbnail, so no preview task is started and no page-navigation click is
     * wired.
     */
    private void configureTextNoteVH(TextNoteVH vh, final int position) {
        final TextNote note = (TextNote)mDataset.get(position);

        vh.pageNumber.setText(String.valueOf(note.getPage() + 1) + " " + mContext.getString(R.string.page_p));
        vh.noteText.setText(note.getText());
        vh.selectedText.setText(note.getSelectedText());

        vh.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDbHelper.deleteTextNote(note.getId());
                mDataset.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        });
        vh.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(note);
            }
        });
    }

    /**
     * Page text notes and marker layers are shared as a PNG page render, and text notes as plain
     * text. An IOException while writing the temp file is printed, and no share activity starts.
     */
    private void shareNote(Note note) {
        try {
            Intent shareIntent = new Intent();
            // NEW_TASK lets startActivity succeed even when mContext is not an Activity.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setAction(Intent.ACTION_SEND);
            if (note instanceof PageTextNote || note instanceof InkAnnotLayer) {
                // The share image is 1920 px tall, with its width taken from the page aspect
                // ratio. For a 600x800 page the ratio is 1.333, so the width is 1920 / 1.333 =
                // 1440.
                int pageWidth = (int) (1920 / (mPageSize.y / mPageSize.x));
                Bitmap bitmap = mCore.drawPage(note.getPage(), pageWidth, 1920, 0, 0, pageWidth, 1920);
                if (note instanceof InkAnnotLayer) {
                    InkAnnotLayer layer = (InkAnnotLayer) note;
                    // The stored layer bytes are decoded, stretched without filtering to the exact
                    // size of the page render, and drawn over it by BitmapUtils.overlay.
                    Bitmap annotLayerBitmap = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeByteArray(layer.getBytes(), 0, layer.getBytes().length),
                            bitmap.getWidth(), bitmap.getHeight(),
                            false);

                    bitmap = BitmapUtils.overlay(bitmap, annotLayerBitmap);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                File outputDir = mContext.getExternalCacheDir();
                // The name prefix is the current time in seconds. createTempFile adds its own
                // unique part, so two shares in the same second still get separate files in the
                // external cache directory.
                File outputTempFile = File.createTempFile(String.valueOf(System.currentTimeMillis() / 1000),
                        ".png", outputDir);

                FileOutputStream fos = new FileOutputStream(outputTempFile);
                fos.write(bytes.toByteArray());
                fos.close();

                // The receiving app gets the image through a file Uri pointing at the temp PNG.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputTempFile));

                // Only page text notes add a subject and message text; a marker layer is shared as
                // the image alone.
                if (note instanceof PageTextNote) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share_page_text_note_subject));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_page_text_note_text,
                            note.getText(),
                            "https://app-link.example/kiosk"));
                }

                shareIntent.setType("image/png");
            } else if (note instanceof TextNote) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share_text_note_subject));
                // The format string receives four arguments in this order: the document filename,
                // the selected text, the note text and the app link.
                shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_text_note_text,
                        mFilename,
                        ((TextNote)note).getSelectedText(),
                        note.getText(),
                        "https://app-link.example/kiosk"));
                shareIntent.setType("text/plain");
            }

            mContext.startActivity(shareIntent);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * A new render starts only when cancelPotentialWork allows it. Setting the placeholder before
     * execute is what lets later binds find this task from the ImageView.
     */
    private void drawPageImageView(PageTextNoteVH vh, int position) {
        if (cancelPotentialWork(vh, position)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(vh, position);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task);
            vh.thumbnail.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Returns false only when the thumbnail still holds a placeholder whose task is for the same
     * position. A task for another position is cancelled and true is returned. Once a finished
     * bitmap replaces the placeholder, no task is found, so a rebind renders again.
     */
    public static boolean cancelPotentialWork(PageTextNoteVH vh, int position) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(vh.thumbnail);

        if (bitmapWorkerTask != null) {
            // If the task is for another position
            if (bitmapWorkerTask.position != position) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Only the first call has an effect, and later page sizes are ignored. The height comes from
     * the preview_height dimension and the width follows the aspect ratio: a 600x800 page with a
     * 300 px height gives ratio 1.333 and width 225.
     */
    private void setPreviewSize(PointF pageSize) {
        if (mPreviewSize == null) {
            mPreviewSize = new Point();
            mPageSize = pageSize;
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.preview_height);
            float ratio = pageSize.y / pageSize.x;
            mPreviewSize.x = (int) ((height)/ratio);
            mPreviewSize.y = height;
        }
    }

    /**
     * Renders one card preview. It holds the view holder weakly so a discarded card can be
     * collected. It reads the note at construction, so later list changes do not alter which page
     * it draws.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private int position;
        private final WeakReference<PageTextNoteVH> viewHolderReference;
        private final Note note;

        public BitmapWorkerTask(PageTextNoteVH vh, int position) {
            viewHolderReference = new WeakReference<PageTextNoteVH>(vh);
            this.position = position;
            note = mDataset.get(position);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            int pageNumber = note.getPage();
            // Renders the note's page at exactly the preview size, the same size as the
            // placeholder, so the swap keeps the card's layout stable.
            Bitmap bitmap = mCore.drawPage(pageNumber, mPreviewSize.x, mPreviewSize.y, 0, 0, mPreviewSize.x, mPreviewSize.y);
            // The copy is a mutable RGB_565 bitmap that the ink overlay can draw on; the full
            // render is recycled once the copy exists.
            Bitmap previewImg = bitmap.copy(Bitmap.Config.RGB_565, true);
            if (note instanceof InkAnnotLayer) {
                InkAnnotLayer layer = (InkAnnotLayer) note;
                // The ink layer bytes are scaled to the preview's size without filtering, so the
                // strokes line up with the page however large the layer was stored.
                Bitmap annotLayerBitmap = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeByteArray(layer.getBytes(), 0, layer.getBytes().length),
                        previewImg.getWidth(), previewImg.getHeight(),
                        false);
                previewImg = BitmapUtils.overlay(previewImg, annotLayerBitmap);
            }
            // A null copy is treated as failure and thrown as a RuntimeException instead of
            // returning a missing preview.
            if (previewImg != null) {
                bitmap.recycle();
                return previewImg;
            } else {
                throw new RuntimeException("bitmap copy failed");
            }
        }

        @Override
        protected void onPostExecute(Bitmap value) {
            // A cancelled task's bitmap is discarded, so a card whose position changed is never
            // given a stale page.
            if(isCancelled()) {
                value = null;
            }

            if (viewHolderReference != null && value != null) {
                final PageTextNoteVH vh = viewHolderReference.get();
                // The result is applied only if this task is still the one attached to the
                // thumbnail; a recycled card rebound to another position holds a newer task and is
                // left untouched.
                if (vh != null && this == getBitmapWorkerTask(vh.thumbnail)) {
                    vh.thumbnail.setImageBitmap(value);
                    // The progress bar is hidden only when a real preview has been set, so it
                    // stays visible through cancellations.
                    vh.progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns null when the view is null or its drawable is not an AsyncDrawable, which means no
     * render is pending for that view.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly so the drawable does not keep a finished or cancelled task alive;
         * getBitmapWorkerTask can therefore return null after collection.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class TextNoteVH extends RecyclerView.ViewHolder {
        /**
         * Fields filled from card_text_note by id in the constructor; share and delete are
         * TextViews used as buttons.
         */
        public TextView pageNumber;
        public TextView noteText;
        public TextView selectedText;
        public TextView delete;
        public TextView share;
        public ProgressBar progressBar;

        public TextNoteVH(View v) {
            super(v);
            pageNumber = v.findViewById(R.id.page_number);
            delete = v.findViewById(R.id.btn_delete_bookmark);
            share = v.findViewById(R.id.btn_share_bookmark);
            noteText = v.findViewById(R.id.note_text);
            selectedText = v.findViewById(R.id.selected_text);
            progressBar = v.findViewById(R.id.preview_grid_image_progressbar);
        }
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class PageTextNoteVH extends RecyclerView.ViewHolder {
        public TextView pageNumber;
        public TextView noteText;
        public TextView delete;
        public TextView share;
        /**
         * Target of the AsyncDrawable placeholder and later the rendered preview;
         * getBitmapWorkerTask reads its drawable to find the pending task.
         */
        public ImageView thumbnail;
        public ProgressBar progressBar;

        public PageTextNoteVH(View v) {
            super(v);
            pageNumber = v.findViewById(R.id.page_number);
            delete = v.findViewById(R.id.btn_delete_bookmark);
            share = v.findViewById(R.id.btn_share_bookmark);
            noteText = v.findViewById(R.id.note_text);
            // The thumbnail and progress bar come from card_page_text_note, which serves both page
            // text notes and marker layers.
            thumbnail = v.findViewById(R.id.preview_grid_image);
            progressBar = v.findViewById(R.id.preview_grid_image_progressbar);
        }
    }
}
