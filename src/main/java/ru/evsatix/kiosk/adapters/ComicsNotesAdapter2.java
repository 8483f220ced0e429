/*
 * Feeds a RecyclerView with a reader's notes of three kinds: page text notes, text notes tied to a
 * text selection, and ink marker layers. Rows are deleted through DBHelper and removed from the
 * list in place, and each note can be shared through an ACTION_SEND intent. Page text notes and
 * marker layers share one card layout, and its thumbnail is decoded off the main thread by
 * BitmapWorkerTask. The placeholder AsyncDrawable on the ImageView keeps a weak link to its task,
 * so a rebind can cancel stale work and the finished task can check it still owns the view. The
 * preview and page sizes set in the constructor drive both the thumbnails and the full-size images
 * built for sharing.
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
import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.Note;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.apv.models.TextNote;
import ru.evsatix.kiosk.comics.ReaderActivity;
import ru.evsatix.kiosk.events.InkAnnotLayerRemovedEvent;
import ru.evsatix.kiosk.parsers.Parser;
import ru.evsatix.kiosk.utils.BitmapUtils;
import ru.evsatix.kiosk.utils.DBHelper;

public class ComicsNotesAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * The same list object the caller passed in; delete handlers remove from it directly, so the
     * caller's list shrinks too.
     */
    private List<Note> mDataset;
    private Parser mParser;
    private DBHelper mDbHelper;

    private Bitmap mLoadingBitmap;
    /**
     * Thumbnail size in pixels, computed once from the preview_height dimension and the page
     * aspect ratio; it is also the size of the white placeholder bitmap.
     */
    private Point mPreviewSize;
    /**
     * Page dimensions whose height-to-width ratio sets the width of both thumbnails and shared
     * images.
     */
    private PointF mPageSize;

    /**
     * Used only as the document name in the text-note share message.
     */
    private String mFilename;

    /**
     * View types returned by getItemViewType; MARKER_NOTE reuses the page-text-note holder and
     * layout.
     */
    private final int PAGE_TEXT_NOTE = 0;
    private final int TEXT_NOTE = 1;
    private final int MARKER_NOTE = 2;

    /**
     * Stable ids come from the note id, so ids must not repeat within the list, even across the
     * three note kinds.
     */
    @Override
    public long getItemId(int position) {
        return mDataset.get(position).getId();
    }

    public ComicsNotesAdapter2(Context context, Parser parser, PointF pageSize, List<Note> dataSet, String filename) {
        mContext = context;
        mParser = parser;
        mDataset = dataSet;

        // Must run before the placeholder is created, because the placeholder takes its size from
        // mPreviewSize.
        setPreviewSize(pageSize);

        // Plain white placeholder shown in each thumbnail while its page decodes; RGB_565 matches
        // the format of the decoded previews.
        mLoadingBitmap = Bitmap.createBitmap(mPreviewSize.x, mPreviewSize.y, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(mLoadingBitmap);
        c.drawColor(Color.WHITE);

        mDbHelper = DBHelper.getInstance(context);
        mFilename = filename;

        // Together with getItemId, this lets RecyclerView tie rows to notes rather than to
        // positions across notifyDataSetChanged.
        setHasStableIds(true);
    }

    /**
     * The checks run in this order, so a note matching more than one class gets the first matching
     * type; any other Note class maps to -1.
     */
    @Override
    public int getItemViewType(int position) {
        if (mDataset.get(position) instanceof PageTextNote) return PAGE_TEXT_NOTE;
        if (mDataset.get(position) instanceof TextNote) return TEXT_NOTE;
        if (mDataset.get(position) instanceof InkAnnotLayer) return MARKER_NOTE;
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case PAGE_TEXT_NOTE:
                return new PageTextNoteVH(inflater.inflate(R.layout.card_page_text_note, parent, false));
            case TEXT_NOTE:
                return new TextNoteVH(inflater.inflate(R.layout.card_text_note, parent, false));
            case MARKER_NOTE:
                return new PageTextNoteVH(inflater.inflate(R.layout.card_page_text_note, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case PAGE_TEXT_NOTE:
                configurePageTextNoteVH((PageTextNoteVH) holder, position);
                break;
            case TEXT_NOTE:
                configureTextNoteVH((TextNoteVH) holder, position);
                break;
            case MARKER_NOTE:
                configureMarkerNoteVH((PageTextNoteVH) holder, position);
                break;
        }
    }

    /**
     * Fills the shared page card for an ink layer with a fixed caption instead of note text, then
     * loads a thumbnail with the ink drawn over the page.
     */
    private void configureMarkerNoteVH(PageTextNoteVH pageTextNoteVH, final int position) {
        final InkAnnotLayer note = (InkAnnotLayer) mDataset.get(position);

        // Pages are stored zero-based and shown one-based: page 0 is displayed as "1" followed by
        // the page_p string.
        int pageNo = note.getPage() + 1;
        pageTextNoteVH.pageNumber.setText(String.valueOf(pageNo) + " " + mContext.getString(R.string.page_p));
        pageTextNoteVH.noteText.setText(R.string.marker_note_text);

        // Requires the adapter's context to be a ReaderActivity; the zero-based page index is
        // passed through unchanged.
        pageTextNoteVH.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) mContext).hideDetails(note.getPage());
            }
        });

        pageTextNoteVH.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler removes the position captured at bind time, not the holder's current
                // position.
                mDbHelper.delInkAnnotLayer(note.getId());
                mDataset.remove(position);
                notifyItemRemoved(position);
                // notifyDataSetChanged after notifyItemRemoved rebinds every row, which refreshes
                // the positions captured by the other rows' listeners after the list shifts.
                notifyDataSetChanged();
                // Posted on the default bus after the row is gone, carrying the removed layer to
                // any subscriber.
                EventBus.getDefault().post(new InkAnnotLayerRemovedEvent(note));
            }
        });

        pageTextNoteVH.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(note);
            }
        });

        drawPageImageView(pageTextNoteVH, position);
    }

    /**
     * Same card as marker notes, but it shows the user's note text and deletes through
     * deletePageTextNote.
     */
    private void configurePageTextNoteVH(PageTextNoteVH pageTextNoteVH, final int position) {
        final PageTextNote note = (PageTextNote) mDataset.get(position);

        final int pageNo = note.getPage() + 1;
        pageTextNoteVH.pageNumber.setText(String.valueOf(pageNo) + " " + mContext.getString(R.string.page_p));
        pageTextNoteVH.noteText.setText(note.getText());

        pageTextNoteVH.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ReaderActivity) mContext).hideDetails(note.getPage());
            }
        });

        pageTextNoteVH.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDbHelper.deletePageTextNote(note.getId());
                mDataset.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        });

        pageTextNoteVH.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(note);
            }
        });

        drawPageImageView(pageTextNoteVH, position);
    }

    /**
     * Text-note cards show the selected text beside the note and have no thumbnail, so no decoding
     * task runs for them.
     */
    private void configureTextNoteVH(TextNoteVH textNoteVH, final int position) {
        final TextNote note = (TextNote) mDataset.get(position);

        final int pageNo = note.getPage() + 1;
        textNoteVH.pageNumber.setText(String.valueOf(pageNo) + " " + mContext.getString(R.string.page_p));
        textNoteVH.noteText.setText(note.getText());

        textNoteVH.selectedText.setText(note.getSelectedText());

        textNoteVH.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDbHelper.deleteTextNote(note.getId());
                mDataset.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        });

        textNoteVH.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(note);
            }
        });
    }

    /**
     * Builds and starts an ACTION_SEND intent: page text notes and ink layers go out as a PNG of
     * their page, text notes as plain text. An IOException while decoding or writing the image is
     * printed, and no activity is started.
     */
    private void shareNote(Note note) {
        try {
            Intent share = new Intent();
            // Lets startActivity run from a context that is not an Activity.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            share.setAction(Intent.ACTION_SEND);

            if (note instanceof PageTextNote || note instanceof InkAnnotLayer) {
                // Shared images are 1920 pixels high with the page's aspect ratio: a 600x900 page
                // gives a ratio of 1.5 and a width of 1920 / 1.5 = 1280.
                int w = (int) (1920 / (mPageSize.y / mPageSize.x));
                Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(mParser.getPage(note.getPage())),
                        w, 1920, false);

                if (note instanceof InkAnnotLayer) {
                    // The ink layer is stored as encoded image bytes and is stretched to the page
                    // bitmap's size so its strokes line up before the overlay.
                    Bitmap marker = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeByteArray(((InkAnnotLayer) note).getBytes(), 0, ((InkAnnotLayer) note).getBytes().length),
                            bmp.getWidth(),
                            bmp.getHeight(),
                            false);
                    bmp = BitmapUtils.overlay(bmp, marker);
                }

                //open png encoding stream
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                //encode png
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

                //save in cache dir
                File cacheDir = mContext.getExternalCacheDir();
                // createTempFile adds a random part to the seconds-based prefix, so two shares
                // within the same second still get different files in the external cache dir.
                File shareFile = File.createTempFile(String.valueOf(System.currentTimeMillis() / 1000), ".png", cacheDir);
                FileOutputStream fos = new FileOutputStream(shareFile);
                fos.write(stream.toByteArray());
                fos.close();

                //attach to share intent
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));

                // Only page text notes get a subject and message; an ink layer is shared as the
                // image alone.
                if (note instanceof PageTextNote) {
                    share.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share_page_text_note_subject));
                    share.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_page_text_note_text, note.getText(), "https://share.example/app"));
                }

                share.setType("image/png");
            } else if (note instanceof TextNote) {
                // No image is attached; the message is formatted from the document name, the
                // selected text, the note text and the app link.
                share.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share_text_note_subject));
                share.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_text_note_text, mFilename, ((TextNote) note).getSelectedText(), note.getText(), "https://share.example/app"));
                share.setType("text/plain");
            }

            mContext.startActivity(share);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Holder for the text-note card; progressBar is looked up by the thumbnail progress id, but
     * this adapter never changes it for text notes.
     */
    static class TextNoteVH extends RecyclerView.ViewHolder {
        public TextView pageNumber, delete, share, noteText, selectedText;
        public ProgressBar progressBar;

        public TextNoteVH(final View itemView) {
            super(itemView);
            pageNumber = itemView.findViewById(R.id.page_number);
            delete = itemView.findViewById(R.id.btn_delete_bookmark);
            share = itemView.findViewById(R.id.btn_share_bookmark);
            noteText = itemView.findViewById(R.id.note_text);
            selectedText = itemView.findViewById(R.id.selected_text);

            progressBar = itemView.findViewById(R.id.preview_grid_image_progressbar);
        }
    }

    /**
     * Holder for the card used by both page text notes and ink layers; thumbnail shows the
     * AsyncDrawable placeholder until the decoded preview replaces it.
     */
    static class PageTextNoteVH extends RecyclerView.ViewHolder {
        public TextView pageNumber, delete, share, noteText;
        public ImageView thumbnail;
        public ProgressBar progressBar;

        public PageTextNoteVH(final View itemView) {
            super(itemView);
            pageNumber = itemView.findViewById(R.id.page_number);
            delete = itemView.findViewById(R.id.btn_delete_bookmark);
            share = itemView.findViewById(R.id.btn_share_bookmark);
            noteText = itemView.findViewById(R.id.note_text);
            thumbnail = itemView.findViewById(R.id.preview_grid_image);

            progressBar = itemView.findViewById(R.id.preview_grid_image_progressbar);
        }
    }

    /**
     * Starts a decode only when cancelPotentialWork allows it. The AsyncDrawable placed on the
     * thumbnail is how later binds and onPostExecute find the task that owns this view.
     */
    private void drawPageImageView(PageTextNoteVH checkHolder, int position) {
        if (cancelPotentialWork(checkHolder, position)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(checkHolder, position);

            final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task);
            checkHolder.thumbnail.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Decodes one page preview for a holder. The holder is held weakly so a scrolled-away row can
     * be collected. The note is taken from mDataset by position when the task is created.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<PageTextNoteVH> viewHolderReference;
        /**
         * Compared by cancelPotentialWork to tell whether a task is still for the row now bound to
         * the holder.
         */
        private int position;
        /**
         * Captured when the task is built, so later removals from mDataset do not change which
         * page gets decoded.
         */
        private final Note note;

        public BitmapWorkerTask(PageTextNoteVH vh, int position) {
            viewHolderReference = new WeakReference<>(vh);
            this.position = position;
            note = mDataset.get(position);
        }

        /**
         * Decodes the full page from the parser, scales it to mPreviewSize, copies it to a mutable
         * RGB_565 bitmap and, for ink layers, draws the stretched ink over it. An IOException from
         * the parser is printed, and whatever bm holds at that point is returned, which is null if
         * the page stream failed.
         */
        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap bm = null;
            Bitmap bmScaled = null;

            try {
                bm = BitmapFactory.decodeStream(mParser.getPage(note.getPage()));
                bmScaled = Bitmap.createScaledBitmap(bm, mPreviewSize.x, mPreviewSize.y, false);
                // RGB_565 uses two bytes per pixel; passing true makes the copy mutable.
                bm = bmScaled.copy(Bitmap.Config.RGB_565, true);

                if (note instanceof InkAnnotLayer) {
                    //decode marker
                    InkAnnotLayer item = (InkAnnotLayer) note;
                    Bitmap marker = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeByteArray(item.getBytes(), 0, item.getBytes().length),
                            bm.getWidth(),
                            bm.getHeight(),
                            false);
                    bm = BitmapUtils.overlay(bm, marker);
                }

                // copy returns null on failure; the RuntimeException thrown here is not caught by
                // the IOException handler below.
                if (bm == null) {
                    throw new RuntimeException("bitmap copy failed");
                }
                // bm is a separate copy by now, so the scaled intermediate can be released.
                bmScaled.recycle();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return bm;
        }

        /**
         * Drops the result if the task was cancelled, if the holder was collected, or if the
         * thumbnail's drawable now points at a newer task because the holder was rebound.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (viewHolderReference != null && bitmap != null) {
                final PageTextNoteVH vh = viewHolderReference.get();
                if (vh != null && this == getBitmapWorkerTask(vh.thumbnail)) {
                    vh.thumbnail.setImageBitmap(bitmap);
                    vh.progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns true when a new decode should start: no task is attached to the thumbnail, or the
     * attached task is for another position and gets cancelled. Returns false when a task for the
     * same position is already attached. Example: a holder recycled from position 3 to 7 cancels
     * the task for 3 and gets a new one. Once a bitmap is set, the drawable is no longer an
     * AsyncDrawable, so a later bind of that holder decodes again.
     */
    public static boolean cancelPotentialWork(PageTextNoteVH pageTextNoteVH, int position) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(pageTextNoteVH.thumbnail);

        if (bitmapWorkerTask != null) {
            if (bitmapWorkerTask.position != position) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when there is no ImageView, when its drawable is not an AsyncDrawable, or when
     * the task has been collected.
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

    /**
     * Shows the placeholder bitmap and holds its task only weakly, so the drawable alone does not
     * keep a finished or cancelled task alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * The body runs only once. Height comes from the preview_height dimension and width from the
     * page ratio: a preview_height of 300px with a 600x900 page gives a ratio of 1.5 and a width
     * of 200.
     */
    private void setPreviewSize(PointF pageSize) {
        if (mPreviewSize == null) {
            mPreviewSize = new Point();
            mPageSize = pageSize;

            int previewHeight = mContext.getResources().getDimensionPixelSize(R.dimen.preview_height);
            float imageVRatio = mPageSize.y / mPageSize.x;
            mPreviewSize.x = (int) (previewHeight / imageVRatio);
            mPreviewSize.y = previewHeight;
        }
    }
}
