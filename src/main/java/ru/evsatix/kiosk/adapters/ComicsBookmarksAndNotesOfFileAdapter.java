/*
 * Feeds a RecyclerView with one document's mixed list of bookmarks, page text notes, text notes
 * and ink annotation layers, mapping each model class to a view type, a card layout and a holder.
 * Binding fills the page label and wires up the card's buttons. Delete removes the database row
 * and then the list entry. Share builds an ACTION_SEND intent, writing page images as PNG files to
 * the external cache. Edit, save and cancel work on editable notes, and a thumbnail tap opens
 * ReaderActivity after storing that page as the document's last session page. Thumbnails render in
 * a BitmapWorkerTask that each ImageView reaches through its AsyncDrawable, so a rebind can cancel
 * stale work and only the view's current task sets a bitmap.
 */
package ru.evsatix.kiosk.adapters;

import android.app.Activity;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.Note;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.apv.models.TextNote;
import ru.evsatix.kiosk.comics.ReaderActivity;
import ru.evsatix.kiosk.parsers.Parser;
import ru.evsatix.kiosk.utils.BitmapUtils;
import ru.evsatix.kiosk.utils.DBHelper;

public class ComicsBookmarksAndNotesOfFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; MARKER_NOTE reuses the page-text-note card layout and holder class.
     */
    private final int PAGE_TEXT_NOTE = 0;
    private final int TEXT_NOTE = 1;
    private final int BOOKMARK = 2;
    private final int MARKER_NOTE = 3;
    /**
     * Key for the setTag/getTag pair on the bookmark delete button, which carries the adapter
     * position from bind time to the click handler.
     */
    private static final int TAG_KEY_POS = 171264129;
    private Context mContext;
    /**
     * The constructor keeps the caller's list reference itself, so the removals done by the delete
     * handlers also change the caller's list.
     */
    private List<Object> mNotes;
    private DBHelper mDbHelper;
    /**
     * Thumbnail size in pixels, fixed once by setPreviewSize; it sizes the placeholder, every
     * background render and every shared page image.
     */
    private Point mPreviewSize;
    private PointF mPageSize;
    private Parser mParser;
    /**
     * One white RGB_565 bitmap of preview size, shared by all AsyncDrawables as the image shown
     * until a thumbnail task delivers.
     */
    private Bitmap mLoadingBitmap;
    private Document mDocument;

    public ComicsBookmarksAndNotesOfFileAdapter(Context context, Parser parser, PointF pageSize, List<Object> notes, Document document) {
        mContext = context;
        mParser = parser;
        mNotes = notes;
        // Must run before the placeholder is created, because the placeholder's dimensions are
        // read from mPreviewSize.
        setPreviewSize(pageSize);
        mLoadingBitmap = Bitmap.createBitmap(mPreviewSize.x, mPreviewSize.y, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(mLoadingBitmap);
        canvas.drawColor(Color.WHITE);
        mDbHelper = DBHelper.getInstance(context);
        mDocument = document;
        // Stable ids let RecyclerView match item views to items across notifyDataSetChanged; the
        // ids come from getItemId below.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so how stable and distinct it is depends on how each
        // model class defines hashCode.
        return mNotes.get(position).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case PAGE_TEXT_NOTE:
                View pageTextNoteView = inflater.inflate(R.layout.card_page_text_note_blue, parent, false);
                viewHolder = new PageTextNoteVH(pageTextNoteView);
                break;
            case TEXT_NOTE:
                View textNoteView = inflater.inflate(R.layout.card_text_note_blue, parent, false);
                viewHolder = new TextNoteVH(textNoteView);
                break;
            case BOOKMARK:
                View bookmarkView = inflater.inflate(R.layout.card_bookmark_blue, parent, false);
                viewHolder = new BookmarkVH(bookmarkView);
                break;
            // Ink layers are shown on the page-text-note card; configureMarkerNoteVH hides its
            // edit button and fills its text field with a fixed string.
            case MARKER_NOTE:
                View markerNoteView = inflater.inflate(R.layout.card_page_text_note_blue, parent, false);
                viewHolder = new PageTextNoteVH(markerNoteView);
                break;
            default:
                viewHolder = null;
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order and the first matching class decides the view type.
        if (mNotes.get(position) instanceof PageTextNote) {
            return PAGE_TEXT_NOTE;
        } else if (mNotes.get(position) instanceof TextNote) {
            return TEXT_NOTE;
        } else if (mNotes.get(position) instanceof Bookmark) {
            return BOOKMARK;
        } else if (mNotes.get(position) instanceof InkAnnotLayer) {
            return MARKER_NOTE;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder's type comes from getItemViewType for this item, so each cast matches the
        // holder class that onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case PAGE_TEXT_NOTE:
                configurePageTextNoteVH((PageTextNoteVH) holder, position);
                break;
            case TEXT_NOTE:
                configureTextNoteVH((TextNoteVH) holder, position);
                break;
            case BOOKMARK:
                configureBookmarkVH((BookmarkVH) holder, position);
                break;
            case MARKER_NOTE:
                configureMarkerNoteVH((PageTextNoteVH) holder, position);
                break;
        }
    }

    private void configureMarkerNoteVH(final PageTextNoteVH viewHolder, final int position) {
        final InkAnnotLayer markerNote = (InkAnnotLayer) mNotes.get(position);
        // Pages are stored zero-based and shown one-based: page 0 becomes "1" followed by a space
        // and the page_p string.
        String pageNumber = String.valueOf(markerNote.getPage() + 1) + " " + mContext.getString(R.string.page_p);
        viewHolder.pageNumber.setText(pageNumber);
        viewHolder.noteText.setText(mContext.getString(R.string.marker_note_text));

        // A tap on the thumbnail opens the reader at the layer's page through pdfView.
        viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pdfView(markerNote.getPage(), mDocument.getFile(), mDocument.getId(), v.getContext());
            }
        });

        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database row goes first, then the list entry at the position captured at
                // bind time. notifyItemRemoved animates the removal, and notifyDataSetChanged
                // rebinds the remaining rows so their listeners capture their new positions.
                mDbHelper.delInkAnnotLayer(markerNote.getId());

                mNotes.remove(position);
                // notify the adapter that the dataset changed to remove the item view
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        });

        // An ink layer has no editable text, so the edit button is hidden. The progress bar is
        // hidden because the placeholder drawable stands in while loading.
        viewHolder.edit.setVisibility(View.GONE);
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(markerNote);
            }
        });


        // Starts a background render for this position, or keeps the one already running for it on
        // this view.
        drawPageImageView(viewHolder.thumbnail, position);
    }

    private void configurePageTextNoteVH(final PageTextNoteVH viewHolder, final int position) {
        final PageTextNote pageTextNote = (PageTextNote) mNotes.get(position);
        String pageNumber = String.valueOf(pageTextNote.getPage() + 1) + " " + mContext.getString(R.string.page_p);
        viewHolder.pageNumber.setText(pageNumber);
        // noteText is an EditText, so this text is what save later trims and stores.
        viewHolder.noteText.setText(pageTextNote.getText());

        viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pdfView(pageTextNote.getPage(), mDocument.getFile(), mDocument.getId(), v.getContext());
            }
        });

        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDbHelper.deletePageTextNote(pageTextNote.getId());

                mNotes.remove(position);
                // notify the adapter that the dataset changed to remove the item view
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        });

        // Loading is shown through the placeholder drawable instead of the progress bar.
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(pageTextNote);
            }
        });
        // Entering edit mode makes the field focusable and, only if it takes focus, shows the
        // keyboard, puts the cursor at the end and swaps share/edit for cancel/save. If focus
        // fails, nothing changes.
        viewHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.noteText.setFocusableInTouchMode(true);
                if (viewHolder.noteText.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(viewHolder.noteText, InputMethodManager.SHOW_IMPLICIT);
                    // set cursor at the end of text
                    viewHolder.noteText.setSelection(viewHolder.noteText.getText().length());

                    viewHolder.noteText.setCursorVisible(true);
                    viewHolder.cancelEdit.setVisibility(View.VISIBLE);
                    viewHolder.saveEdit.setVisibility(View.VISIBLE);
                    viewHolder.share.setVisibility(View.GONE);
                    viewHolder.edit.setVisibility(View.GONE);
                }
            }
        });
        // Edit is made visible on every bind because the edit handler hides it and holders are
        // reused for other items.
        viewHolder.edit.setVisibility(View.VISIBLE);
        viewHolder.cancelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel puts back the stored note text, discarding typed changes, then hides the
                // keyboard and restores the share/edit buttons.
                viewHolder.noteText.setText(pageTextNote.getText());
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // mContext is cast to Activity here, so the adapter must be built with an Activity
                // context for cancel and save to work; the window token is that of the focused
                // view, or null when nothing has focus.
                imm.hideSoftInputFromWindow((((Activity) mContext).getCurrentFocus() == null) ? null : ((Activity) mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                viewHolder.noteText.setCursorVisible(false);
                viewHolder.cancelEdit.setVisibility(View.GONE);
                viewHolder.saveEdit.setVisibility(View.GONE);
                viewHolder.share.setVisibility(View.VISIBLE);
                viewHolder.edit.setVisibility(View.VISIBLE);
            }
        });
        viewHolder.saveEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text;
                // Input is trimmed, so "  hi " is stored as "hi". Whitespace-only input shows an
                // error on the field, leaves the note unchanged and keeps the card in edit mode.
                if (viewHolder.noteText.getText().toString().trim().length() > 0) {
                    text = viewHolder.noteText.getText().toString().trim();
                    pageTextNote.setText(text);
                    // The in-memory model is updated before the database row with the same id, so
                    // the card shows the new text on rebind without a reload.
                    mDbHelper.updatePageTextNote(pageTextNote.getId(), pageTextNote);
                    Toast.makeText(mContext, R.string.text_note_updated, Toast.LENGTH_SHORT).show();
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow((((Activity) mContext).getCurrentFocus() == null) ? null : ((Activity) mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    viewHolder.noteText.setCursorVisible(false);
                    viewHolder.cancelEdit.setVisibility(View.GONE);
                    viewHolder.saveEdit.setVisibility(View.GONE);
                    viewHolder.share.setVisibility(View.VISIBLE);
                    viewHolder.edit.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.noteText.setError(mContext.getString(R.string.empty_note_error));
                }
            }
        });
        // The keyboard path repeats the save: GO, DONE, or an Enter key-down event trigger it.
        // Both outcomes return true to consume the action, and any other action returns false so
        // default handling still runs.
        viewHolder.noteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String text;
                    if (viewHolder.noteText.getText().toString().trim().length() > 0) {
                        text = viewHolder.noteText.getText().toString().trim();
                        pageTextNote.setText(text);
                        mDbHelper.updatePageTextNote(pageTextNote.getId(), pageTextNote);
                        Toast.makeText(mContext, R.string.text_note_updated, Toast.LENGTH_SHORT).show();
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow((((Activity) mContext).getCurrentFocus() == null) ? null : ((Activity) mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        viewHolder.noteText.setCursorVisible(false);
                        viewHolder.cancelEdit.setVisibility(View.GONE);
                        viewHolder.saveEdit.setVisibility(View.GONE);
                        viewHolder.share.setVisibility(View.VISIBLE);
                        viewHolder.edit.setVisibility(View.VISIBLE);
                        return true;
                    } else {
                        viewHolder.noteText.setError(mContext.getString(R.string.empty_note_error));
                        return true;
                    }
                }
                return false;
            }
        });


        // The thumbnail task is started last, after every listener on this holder has been
        // replaced for the new item.
        drawPageImageView(viewHolder.thumbnail, position);
    }

    /**
     * Text notes show the selected passage and the note on a card without a thumbnail, so no
     * background render is started for them.
     */
    private void configureTextNoteVH(final TextNoteVH viewHolder, final int position) {
        final TextNote textNote = (TextNote) mNotes.get(position);
        String pageNumber = String.valueOf(textNote.getPage() + 1) + " " + mContext.getString(R.string.page_p);
        viewHolder.pageNumber.setText(pageNumber);
        viewHolder.noteText.setText(textNote.getText());
        // The selected passage is shown read-only; only noteText takes part in editing.
        viewHolder.selectedText.setText(textNote.getSelectedText());
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDbHelper.deleteTextNote(textNote.getId());

                mNotes.remove(position);
                // notify the adapter that the dataset changed to remove the item view
                notifyItemRemoved(position);
                // Same delete order as the other cards: database row, list entry, then a full
                // rebind so later rows capture their shifted positions.
                notifyDataSetChanged();
            }
        });
        viewHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.noteText.setFocusableInTouchMode(true);
                if (viewHolder.noteText.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(viewHolder.noteText, InputMethodManager.SHOW_IMPLICIT);
                    // set cursor at the end of text
                    viewHolder.noteText.setSelection(viewHolder.noteText.getText().length());

                    viewHolder.noteText.setCursorVisible(true);
                    viewHolder.cancelEdit.setVisibility(View.VISIBLE);
                    viewHolder.saveEdit.setVisibility(View.VISIBLE);
                    viewHolder.share.setVisibility(View.GONE);
                    viewHolder.edit.setVisibility(View.GONE);
                }
            }
        });
        // Re-shown on each bind because the edit handler hides it and the holder may be reused.
        viewHolder.edit.setVisibility(View.VISIBLE);
        viewHolder.cancelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.noteText.setText(textNote.getText());
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((((Activity) mContext).getCurrentFocus() == null) ? null : ((Activity) mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                viewHolder.noteText.setCursorVisible(false);
                viewHolder.cancelEdit.setVisibility(View.GONE);
                viewHolder.saveEdit.setVisibility(View.GONE);
                viewHolder.share.setVisibility(View.VISIBLE);
                viewHolder.edit.setVisibility(View.VISIBLE);
            }
        });
        viewHolder.saveEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text;
                if (viewHolder.noteText.getText().toString().trim().length() > 0) {
                    text = viewHolder.noteText.getText().toString().trim();
                    textNote.setText(text);
                    mDbHelper.updateTextNote(textNote.getId(), textNote);
                    Toast.makeText(mContext, R.string.text_note_updated, Toast.LENGTH_SHORT).show();
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow((((Activity) mContext).getCurrentFocus() == null) ? null : ((Activity) mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    viewHolder.noteText.setCursorVisible(false);
                    viewHolder.cancelEdit.setVisibility(View.GONE);
                    viewHolder.saveEdit.setVisibility(View.GONE);
                    viewHolder.share.setVisibility(View.VISIBLE);
                    viewHolder.edit.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.noteText.setError(mContext.getString(R.string.empty_note_error));
                }
            }
        });
        viewHolder.noteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Unlike the page text note field, this one accepts SEARCH instead of GO, along
                // with DONE and Enter key-down.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String text;
                    if (viewHolder.noteText.getText().toString().trim().length() > 0) {
                        text = viewHolder.noteText.getText().toString().trim();
                        textNote.setText(text);
                        mDbHelper.updateTextNote(textNote.getId(), textNote);
                        Toast.makeText(mContext, R.string.text_note_updated, Toast.LENGTH_SHORT).show();
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow((((Activity) mContext).getCurrentFocus() == null) ? null : ((Activity) mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        viewHolder.noteText.setCursorVisible(false);
                        viewHolder.cancelEdit.setVisibility(View.GONE);
                        viewHolder.saveEdit.setVisibility(View.GONE);
                        viewHolder.share.setVisibility(View.VISIBLE);
                        viewHolder.edit.setVisibility(View.VISIBLE);
                        return true;
                    } else {
                        viewHolder.noteText.setError(mContext.getString(R.string.empty_note_error));
                        return true;
                    }
                }
                return false;
            }
        });
        // Shares the note as plain text through shareNote; no page image is built for this type.
        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNote(textNote);
            }
        });
    }

    /**
     * Bookmarks show only a page label and thumbnail, with delete and share; there is no edit
     * mode.
     */
    private void configureBookmarkVH(final BookmarkVH viewHolder, final int position) {
        final Bookmark bookmark = (Bookmark) mNotes.get(position);
        String pageNumber = String.valueOf(bookmark.getPage() + 1) + " " + mContext.getString(R.string.page_p);
        viewHolder.pageNumber.setText(pageNumber);

        viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pdfView(bookmark.getPage(), mDocument.getFile(), mDocument.getId(), v.getContext());
            }
        });

        // The position travels to the click handler as a view tag, refreshed on every bind of this
        // holder.
        viewHolder.delete.setTag(TAG_KEY_POS, position);
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDbHelper.deleteBookmark(bookmark.getId());
                // This local shadows the parameter and holds the value tagged at the holder's
                // latest bind.
                int position = (int) v.getTag(TAG_KEY_POS);

                mNotes.remove(position);
                // notify the adapter that the dataset changed to remove the item view
                notifyItemRemoved(position);
                notifyDataSetChanged();
            }
        });
        viewHolder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the page index is passed, because a bookmark is shared as a page image
                // without note text.
                shareBookmark(bookmark.getPage());
            }
        });
        viewHolder.progressBar.setVisibility(View.GONE);

        drawPageImageView(viewHolder.thumbnail, position);
    }

    /**
     * Renders the page at preview size, writes it as a PNG into the external cache and sends it
     * with a share text. It runs on the calling thread. An IOException is printed and nothing is
     * sent.
     */
    private void shareBookmark(int page) {
        try {
            InputStream is = mParser.getPage(page);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            Bitmap pagePreview = Bitmap.createScaledBitmap(bitmap, mPreviewSize.x, mPreviewSize.y, false);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 is ignored by compress.
            pagePreview.compress(Bitmap.CompressFormat.PNG, 100, os);
            File dir = mContext.getExternalCacheDir();
            // Seconds since the epoch serve as the file prefix; createTempFile adds a random part,
            // so two shares within the same second still get distinct files.
            String timeStamp = String.valueOf(System.currentTimeMillis() /1000);
            File imageFile = File.createTempFile(timeStamp, ".png", dir);
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(os.toByteArray());
            fos.close();

            // Uri.fromFile gives a file-scheme Uri pointing at the cache file.
            Uri attachmentUri = Uri.fromFile(imageFile);
            Intent intent = new Intent();
            // NEW_TASK lets startActivity work when mContext is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            // The share text comes from a string resource with one format argument filled in.
            intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_bookmark_text, "https://kiosk.example/app"));
            intent.setType("image/png");
            mContext.startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * PageTextNote and InkAnnotLayer are shared as a page PNG (an ink layer drawn over it), and
     * only PageTextNote adds a subject and text. A TextNote is shared as plain text with the document name, the selected
     * text and the note. Any other Note type sends an intent with no type or extras.
     */
    private void shareNote(Note note) {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_SEND);
            if (note instanceof PageTextNote || note instanceof InkAnnotLayer) {
                // The page is decoded in full from the parser's stream and then scaled to the
                // preview size used for thumbnails.
                InputStream is = mParser.getPage(note.getPage());
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                Bitmap pagePreview = Bitmap.createScaledBitmap(bitmap, mPreviewSize.x, mPreviewSize.y, false);
                // Here the stored ink bitmap is overlaid at its decoded size, whereas
                // BitmapWorkerTask first scales it to the preview size.
                if (note instanceof InkAnnotLayer) {
                    byte[] ink = ((InkAnnotLayer) note).getBytes();
                    pagePreview = BitmapUtils.overlay(pagePreview, BitmapFactory.decodeByteArray(ink, 0, ink.length));
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                pagePreview.compress(Bitmap.CompressFormat.PNG, 100, os);
                File dir = mContext.getExternalCacheDir();
                String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                File imageFile = File.createTempFile(timeStamp, ".png", dir);
                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(os.toByteArray());
                fos.close();

                Uri attachmentUri = Uri.fromFile(imageFile);
                intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);

                // Only page text notes add a subject and a text built from the note's text; ink
                // layers go out with the image alone.
                if (note instanceof PageTextNote) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share_page_text_note_subject));
                    intent.putExtra(Intent.EXTRA_TEXT,
                            mContext.getString(R.string.share_page_text_note_text, note.getText(), "https://kiosk.example/app"));
                }
                intent.setType("image/png");
            } else if (note instanceof TextNote) {
                intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share_text_note_subject));
                // The format receives the document name, the selected passage, the note text and
                // one fixed argument, in that order.
                intent.putExtra(Intent.EXTRA_TEXT,
                        mContext.getString(R.string.share_text_note_text, mDocument.getName(), ((TextNote) note).getSelectedText(), note.getText(), "https://kiosk.example/app"));
                intent.setType("text/plain");
            }

            mContext.startActivity(intent);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return mNotes.size();
    }

    /**
     * Saves the page as the shared Document's last session page and writes the document to the
     * database before launching, so the reader opens there. The document id goes in the
     * "DocumentId" extra and its Uri as the intent data.
     */
    private void pdfView(int page, File file, long docId, Context context) {
        mDocument.setLastSessionPage(page);
        mDbHelper.updateDocument(mDocument);
        Intent i = new Intent(context, ReaderActivity.class);
        i.putExtra("DocumentId", docId);
        i.setData(mDocument.getUri());
        i.setAction(Intent.ACTION_VIEW);
        mContext.startActivity(i);
    }

    /**
     * Installs a fresh AsyncDrawable (placeholder plus task) before executing, so the view already
     * points at the new task when its result arrives.
     */
    private void drawPageImageView(ImageView imageView, int position) {
        if (cancelPotentialWork(imageView, position)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, position);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Returns false when the view's current task already renders this position, so the running
     * render is kept. Otherwise it cancels any other task and returns true. For example, a view
     * recycled from position 3 to position 7 has its task for 3 cancelled, and a new one starts
     * for 7.
     */
    public static boolean cancelPotentialWork(ImageView imageView, int position) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            if (bitmapWorkerTask.position == position) {
                // the same item is already being loaded into this view
                return false;
            } else {
                bitmapWorkerTask.cancel(true);
            }
        }
        return true;
    }

    /**
     * Follows the view's drawable back to its task. It yields null for a null view, for a drawable
     * that is not an AsyncDrawable, or once the weakly held task has been collected.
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

    /* The BitmapWorkerTask is a subclass of AsyncTask. Its job is to decode an image in the background thread of the app process.
    - holds a weak reference to the ImageView
    - identifier holds a reference to the data associated with the thumbnail, not the ImageView
     */

    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * A weak reference, so a pending task does not keep a detached or discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        /**
         * The index into mNotes the task was created for; its item is taken then, on the main
         * thread, not when the task runs.
         */
        private int position;
        /**
         * Holding the item itself means a later removal from mNotes does not change which page
         * this task renders.
         */
        private final Object note;

        public BitmapWorkerTask(ImageView view, int position) {
            imageViewReference = new WeakReference<>(view);
            this.position = position;
            note = mNotes.get(position);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            InputStream is;
            Bitmap bitmap = null;
            Bitmap pagePreview;
            // Items that are neither a Bookmark nor a Note fall back to page 0.
            int page = 0;
            if (note instanceof Bookmark) {
                page = ((Bookmark) note).getPage();
            }else if(note instanceof Note) {
                page = ((Note) note).getPage();
            }

            // If getPage throws, bitmap is still null, so onPostExecute leaves the placeholder in
            // place.
            try {
                is = mParser.getPage(page);
                bitmap = BitmapFactory.decodeStream(is);
                pagePreview = Bitmap.createScaledBitmap(bitmap, mPreviewSize.x, mPreviewSize.y, false);
                // The copy is mutable and in RGB_565, which takes two bytes per pixel against four
                // for ARGB_8888, and it can be drawn on by the overlay.
                bitmap = pagePreview.copy(Bitmap.Config.RGB_565, true);
                if (note instanceof InkAnnotLayer) {
                    InkAnnotLayer inkNote = (InkAnnotLayer) note;
                    // The ink bitmap is decoded and scaled to the thumbnail's exact size before
                    // overlaying, so both layers line up pixel for pixel.
                    bitmap = BitmapUtils.overlay(bitmap,
                            Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(inkNote.getBytes(), 0, inkNote.getBytes().length),
                                    bitmap.getWidth(), bitmap.getHeight(), false));
                }
                if (bitmap == null) {
                    throw new RuntimeException("bitmap copy failed");
                }
                // The scaled intermediate is freed once copied; the returned bitmap is the copy or
                // its overlay.
                pagePreview.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is dropped, whatever it produced.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The bitmap is only set if the view still points at this task. A view rebound to
                // another item holds a newer AsyncDrawable, so a stale thumbnail is never shown.
                if (this ==  bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * The placeholder image doubles as the link from an ImageView to its running task, which
     * getBitmapWorkerTask reads back from the view's drawable.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            // Held weakly, so the drawable does not keep a finished task alive; a collected task
            // reads as no task in cancelPotentialWork.
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Computes the thumbnail size once, guarded by the null check: the height comes from the
     * preview_height dimension and the width keeps the page's aspect ratio. With a height of 300
     * px and a 1000 x 1500 page, the ratio is 1.5 and the width is 200.
     */
    private void setPreviewSize(PointF pageSize) {
        if (mPreviewSize == null) {
            mPageSize = pageSize;
            mPreviewSize = new Point();
            int thumbHeight = mContext.getResources().getDimensionPixelSize(R.dimen.preview_height);
            // The cast truncates, so a height of 301 gives 301 / 1.5 = 200.67, which becomes 200.
            int thumbWidth = (int) (thumbHeight / (pageSize.y / pageSize.x));
            mPreviewSize.x = thumbWidth;
            mPreviewSize.y = thumbHeight;
        }
    }

    /**
     * Holds the bookmark card's views; the ids are looked up once per inflated view.
     */
    static class BookmarkVH extends RecyclerView.ViewHolder {
        public TextView pageNumber;
        public TextView delete;
        public TextView share;
        public ImageView thumbnail;
        public ProgressBar progressBar;

        public BookmarkVH(View view) {
            super(view);
            pageNumber = view.findViewById(R.id.page_number);
            // The delete, share and edit button ids are shared by all three card layouts, so every
            // holder uses the same names.
            delete = view.findViewById(R.id.btn_delete_bookmark);
            share = view.findViewById(R.id.btn_share_bookmark);
            thumbnail = view.findViewById(R.id.preview_grid_image);
            progressBar = view.findViewById(R.id.preview_grid_image_progressbar);
        }
    }

    /**
     * Holds the text note card's views. It has no thumbnail, and configureTextNoteVH does not
     * touch progressBar.
     */
    static class TextNoteVH extends RecyclerView.ViewHolder {
        public TextView pageNumber;
        public TextView delete;
        public TextView share;
        public TextView selectedText;
        public TextView edit;
        public TextView cancelEdit;
        public TextView saveEdit;
        public EditText noteText;
        public ProgressBar progressBar;

        public TextNoteVH(View view) {
            super(view);
            pageNumber = view.findViewById(R.id.page_number);
            delete = view.findViewById(R.id.btn_delete_bookmark);
            share = view.findViewById(R.id.btn_share_bookmark);
            edit = view.findViewById(R.id.btn_edit_bookmark);
            cancelEdit = view.findViewById(R.id.btn_cancel_edit);
            saveEdit = view.findViewById(R.id.btn_save_edit);
            noteText = view.findViewById(R.id.note_text);
            selectedText = view.findViewById(R.id.selected_text);
            progressBar = view.findViewById(R.id.preview_grid_image_progressbar);
        }
    }

    /**
     * Used for both page text notes and ink layers, because both are shown on the same card
     * layout.
     */
    static class PageTextNoteVH extends RecyclerView.ViewHolder {
        public TextView pageNumber;
        public TextView delete;
        public TextView share;
        public TextView edit;
        public TextView cancelEdit;
        public TextView saveEdit;
        public EditText noteText;
        public ImageView thumbnail;
        public ProgressBar progressBar;

        public PageTextNoteVH(View view) {
            super(view);
            pageNumber = view.findViewById(R.id.page_number);
            delete = view.findViewById(R.id.btn_delete_bookmark);
            share = view.findViewById(R.id.btn_share_bookmark);
            edit = view.findViewById(R.id.btn_edit_bookmark);
            cancelEdit = view.findViewById(R.id.btn_cancel_edit);
            saveEdit = view.findViewById(R.id.btn_save_edit);
            noteText = view.findViewById(R.id.note_text);
            thumbnail = view.findViewById(R.id.preview_grid_image);
            progressBar = view.findViewById(R.id.preview_grid_image_progressbar);
        }
    }
}
