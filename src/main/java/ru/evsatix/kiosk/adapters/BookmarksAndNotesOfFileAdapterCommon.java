/*
 * Binds a list of bookmark and note objects to cards in a RecyclerView, choosing a layout for each
 * item by its runtime type. Each bind resets the recycled holder, shows a white placeholder and
 * starts a task that renders the page thumbnail through the document core. The same core also
 * renders full pages for sharing. Saved edits and deletes go to DBHelper at once. Delete also
 * removes the object from the caller's list, which the adapter keeps as given rather than copying.
 */
package ru.evsatix.kiosk.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.AbstractCore;
import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.Note;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.apv.models.TextNote;
import ru.evsatix.kiosk.utils.BitmapUtils;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;

/**
 * Lists the bookmarks and notes of one PDF or DjVu document as cards, the pages drawn by its core:
 * the twin of ComicsBookmarksAndNotesOfFileAdapter. Page and text notes can be edited in place, and
 * every item can be deleted and shared; tapping a page opens the reader there. The context must be
 * an Activity.
 */
public class BookmarksAndNotesOfFileAdapterCommon extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the view types returned by getItemViewType; in onCreateViewHolder PAGE_TEXT_NOTE
     * and MARKER_NOTE share one card layout.
     */
    private static final int PAGE_TEXT_NOTE = 0;
    private static final int TEXT_NOTE = 1;
    private static final int BOOKMARK = 2;
    private static final int MARKER_NOTE = 3;
    /**
     * This is the pixel height of shared page images; share derives their width from the page's
     * aspect ratio.
     */
    private static final int SHARE_HEIGHT = 1920;
    /**
     * This is passed as a format argument into each shared message that carries text.
     */
    private static final String LINK = "https://kiosk.example/app";

    /**
     * It is package-visible so the subscriber subclass can use it for its dialog and subscription
     * flow; it must be an Activity because setEditing casts it.
     */
    Context mContext;
    /**
     * This is the caller's list itself: delete removes items from it, and every position and count
     * in the adapter is read from it.
     */
    private final List<Object> mNotes;
    private final DBHelper mDbHelper;
    private final AbstractCore mCore;
    private final Document mDocument;
    /**
     * This is the thumbnail size in pixels, fixed for every item from the page size given to the
     * constructor.
     */
    private final Point mPreviewSize = new Point();
    /**
     * This white placeholder is shown while a thumbnail renders, so a recycled card does not keep
     * showing the page of the item it held before.
     */
    private final Bitmap mLoadingBitmap;

    public BookmarksAndNotesOfFileAdapterCommon(Context context, AbstractCore core, PointF pageSize, List<Object> notes, Document document) {
        mContext = context;
        mCore = core;
        mNotes = notes;
        mDocument = document;
        mDbHelper = DBHelper.getInstance(context);
        // The core is set up once here, before any ThumbnailTask or share draws a page through it.
        mCore.setDisplayPages(1);
        mPreviewSize.y = context.getResources().getDimensionPixelSize(R.dimen.preview_height);
        // The width keeps the page's aspect ratio: a 600 x 800 page with a 300 px preview height
        // gives 300 / (800 / 600) = 225. The max keeps it at least 1, so createBitmap never gets a
        // zero width.
        mPreviewSize.x = Math.max(1, (int) (mPreviewSize.y / (pageSize.y / pageSize.x)));
        // RGB_565 has no alpha channel and takes two bytes per pixel, which is enough for a plain
        // white fill.
        mLoadingBitmap = Bitmap.createBitmap(mPreviewSize.x, mPreviewSize.y, Bitmap.Config.RGB_565);
        new Canvas(mLoadingBitmap).drawColor(Color.WHITE);
    }

    @Override
    public int getItemViewType(int position) {
        // The first matching instanceof wins, so PageTextNote is tested before TextNote; anything
        // that is none of the three types gets MARKER_NOTE.
        Object item = mNotes.get(position);
        if (item instanceof PageTextNote) {
            return PAGE_TEXT_NOTE;
        } else if (item instanceof TextNote) {
            return TEXT_NOTE;
        } else if (item instanceof Bookmark) {
            return BOOKMARK;
        }
        return MARKER_NOTE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Bookmarks and text notes each have their own card; page notes and marker items both use
        // the page-note card.
        int layout = viewType == BOOKMARK ? R.layout.card_bookmark_blue
                : viewType == TEXT_NOTE ? R.layout.card_text_note_blue : R.layout.card_page_text_note_blue;
        return new CardVH(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CardVH vh = (CardVH) holder;
        final Object item = mNotes.get(position);
        // Pages are zero-based and the label adds one, so page 0 reads as 1.
        final int page = item instanceof Bookmark ? ((Bookmark) item).getPage() : ((Note) item).getPage();
        vh.pageNumber.setText(String.valueOf(page + 1) + " " + mContext.getString(R.string.page_p));
        // Listeners are reset on every bind, because a recycled holder would otherwise act on the
        // item it showed before.
        vh.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(item);
            }
        });
        vh.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(item);
            }
        });
        if (vh.progressBar != null) {
            vh.progressBar.setVisibility(View.GONE);
        }
        if (vh.thumbnail != null) {
            vh.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileHelper.openFile(mContext, mDocument.getId(), mDocument.getUri(), page);
                }
            });
            // The placeholder goes in before the task starts, and the task's tag check keeps a
            // late result for a previous item off this view.
            vh.thumbnail.setImageBitmap(mLoadingBitmap);
            new ThumbnailTask(vh.thumbnail, item).execute();
        }
        if (vh.selectedText != null) {
            // The cast relies on the selected_text view existing only in cards bound to TextNote
            // items.
            vh.selectedText.setText(((TextNote) item).getSelectedText());
        }
        // InkAnnotLayer is tested before Note, so marker items get the fixed caption and no edit
        // button and never reach bindEditing.
        if (item instanceof InkAnnotLayer) {
            vh.noteText.setText(R.string.marker_note_text);
            vh.edit.setVisibility(View.GONE);
        } else if (item instanceof Note) {
            bindEditing(vh, (Note) item);
        }
    }

    private void bindEditing(final CardVH vh, final Note note) {
        // The text, the error and the edit mode are all reset, because the holder may have been
        // recycled in the middle of another note's edit.
        vh.noteText.setText(note.getText());
        vh.noteText.setError(null);
        setEditing(vh, false);
        vh.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vh.noteText.setFocusableInTouchMode(true);
                // Edit mode starts only if the field actually took focus, and the cursor then goes
                // to the end of the existing text.
                if (vh.noteText.requestFocus()) {
                    vh.noteText.setSelection(vh.noteText.getText().length());
                    inputMethodManager().showSoftInput(vh.noteText, InputMethodManager.SHOW_IMPLICIT);
                    setEditing(vh, true);
                }
            }
        });
        vh.cancelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel restores the stored text and drops whatever was typed.
                vh.noteText.setText(note.getText());
                setEditing(vh, false);
            }
        });
        vh.saveEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(vh, note);
            }
        });
        vh.noteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done, Go and Search actions and a hardware Enter key-down all save;
                // returning true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    save(vh, note);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Stores the trimmed text; text that is empty once trimmed is refused with an error on the
     * field. The update replaces the row and gives the note its new id.
     */
    private void save(CardVH vh, Note note) {
        // For example, "  buy milk " is stored and shown as "buy milk", while "   " is refused and
        // the note is left unchanged.
        String text = vh.noteText.getText().toString().trim();
        if (text.isEmpty()) {
            vh.noteText.setError(mContext.getString(R.string.empty_note_error));
            return;
        }
        // The object in mNotes is updated too, so a later rebind or cancel shows the saved text.
        note.setText(text);
        // Any note that is not a PageTextNote is treated here as a TextNote.
        if (note instanceof PageTextNote) {
            mDbHelper.updatePageTextNote(note.getId(), (PageTextNote) note);
        } else {
            mDbHelper.updateTextNote(note.getId(), (TextNote) note);
        }
        vh.noteText.setText(text);
        Toast.makeText(mContext, R.string.text_note_updated, Toast.LENGTH_SHORT).show();
        setEditing(vh, false);
    }

    private void setEditing(CardVH vh, boolean editing) {
        if (!editing) {
            // The keyboard is hidden through the focused view's window token, or null when nothing
            // has focus; making the field unfocusable in touch mode keeps a plain tap from
            // reopening the editor.
            View focus = ((Activity) mContext).getCurrentFocus();
            inputMethodManager().hideSoftInputFromWindow(focus == null ? null : focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            vh.noteText.setFocusableInTouchMode(false);
            vh.noteText.clearFocus();
        }
        // Save and cancel show only while editing, and share and edit only while not, so a card
        // never offers both pairs at once.
        vh.noteText.setCursorVisible(editing);
        vh.cancelEdit.setVisibility(editing ? View.VISIBLE : View.GONE);
        vh.saveEdit.setVisibility(editing ? View.VISIBLE : View.GONE);
        vh.share.setVisibility(editing ? View.GONE : View.VISIBLE);
        vh.edit.setVisibility(editing ? View.GONE : View.VISIBLE);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void delete(Object item) {
        if (item instanceof Bookmark) {
            mDbHelper.deleteBookmark(((Bookmark) item).getId());
        } else if (item instanceof PageTextNote) {
            mDbHelper.deletePageTextNote(((Note) item).getId());
        } else if (item instanceof TextNote) {
            mDbHelper.deleteTextNote(((Note) item).getId());
        } else {
            mDbHelper.delInkAnnotLayer(((Note) item).getId());
        }
        // indexOf matches by equals, and the position is looked up at click time because earlier
        // deletions shift the items.
        int position = mNotes.indexOf(item);
        mNotes.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * A bookmark or page shares the page as a PNG (an ink note with its ink drawn on it); a page
     * note adds its text, a bookmark the invitation; a text note is shared as plain text.
     */
    void share(Object item) {
        // This method is package-visible so BookmarksAndNotesOfFileAdapter can require an active
        // subscription before calling it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (item instanceof TextNote) {
            TextNote note = (TextNote) item;
            intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share_text_note_subject));
            intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_text_note_text,
                    mDocument.getName(), note.getSelectedText(), note.getText(), LINK));
            intent.setType("text/plain");
        } else {
            int page = item instanceof Bookmark ? ((Bookmark) item).getPage() : ((Note) item).getPage();
            PointF size = mCore.getPageSize(page);
            // The width follows the page's aspect ratio at the fixed height: a 600 x 800 page
            // gives 1920 * 600 / 800 = 1440 px, and the max keeps it at least 1.
            int width = Math.max(1, (int) (SHARE_HEIGHT * size.x / size.y));
            Bitmap bitmap = pageImage(item, page, width, SHARE_HEIGHT);
            try {
                // The file name starts with the current time in seconds, and createTempFile adds a
                // random suffix, so repeated shares write separate files in the external cache.
                File imageFile = File.createTempFile(String.valueOf(System.currentTimeMillis() / 1000), ".png", mContext.getExternalCacheDir());
                FileOutputStream out = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Items other than bookmarks and page notes are sent as the image alone.
            if (item instanceof Bookmark) {
                intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_bookmark_text, LINK));
            } else if (item instanceof PageTextNote) {
                intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share_page_text_note_subject));
                intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_page_text_note_text, ((Note) item).getText(), LINK));
            }
            intent.setType("image/png");
        }
        mContext.startActivity(intent);
    }

    /**
     * The page drawn at width x height, with the ink of an ink note over it.
     */
    private Bitmap pageImage(Object item, int page, int width, int height) {
        // This draws both the thumbnails at mPreviewSize and the shared images at SHARE_HEIGHT.
        Bitmap bitmap = mCore.drawPage(page, width, height, 0, 0, width, height);
        if (item instanceof InkAnnotLayer && ((InkAnnotLayer) item).getBytes() != null) {
            byte[] bytes = ((InkAnnotLayer) item).getBytes();
            // Stored ink that fails to decode leaves the plain page; ink that decodes is scaled to
            // the page size, so it lines up whatever size it was saved at.
            Bitmap ink = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (ink != null) {
                bitmap = BitmapUtils.overlay(bitmap, Bitmap.createScaledBitmap(ink, width, height, true));
            }
        }
        return bitmap;
    }

    @Override
    public int getItemCount() {
        return mNotes.size();
    }

    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * The reference is weak, so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> mView;
        private final Object mItem;

        ThumbnailTask(ImageView view, Object item) {
            mView = new WeakReference<>(view);
            mItem = item;
            // The tag marks the item this view now waits for; a later bind overwrites it, and
            // onPostExecute compares it by identity.
            view.setTag(item);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // This renders the item's own page at thumbnail size, with the ink drawn over it for
            // marker items.
            int page = mItem instanceof Bookmark ? ((Bookmark) mItem).getPage() : ((Note) mItem).getPage();
            return pageImage(mItem, page, mPreviewSize.x, mPreviewSize.y);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView view = mView.get();
            // A view rebound to another item in the meantime keeps its own picture.
            if (view != null && view.getTag() == mItem) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * findViewById gives null for ids that a card layout lacks; onBindViewHolder null-checks
     * thumbnail, progressBar and selectedText and uses the note fields only for note items.
     */
    static class CardVH extends RecyclerView.ViewHolder {
        TextView pageNumber;
        TextView delete;
        TextView share;
        TextView edit;
        TextView cancelEdit;
        TextView saveEdit;
        EditText noteText;
        TextView selectedText;
        ImageView thumbnail;
        ProgressBar progressBar;

        CardVH(View view) {
            super(view);
            pageNumber = view.findViewById(R.id.page_number);
            delete = view.findViewById(R.id.btn_delete_bookmark);
            share = view.findViewById(R.id.btn_share_bookmark);
            edit = view.findViewById(R.id.btn_edit_bookmark);
            cancelEdit = view.findViewById(R.id.btn_cancel_edit);
            saveEdit = view.findViewById(R.id.btn_save_edit);
            noteText = view.findViewById(R.id.note_text);
            selectedText = view.findViewById(R.id.selected_text);
            thumbnail = view.findViewById(R.id.preview_grid_image);
            progressBar = view.findViewById(R.id.preview_grid_image_progressbar);
        }
    }
}
