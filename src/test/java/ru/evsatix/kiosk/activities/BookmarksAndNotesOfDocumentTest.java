/*
 * Robolectric tests of BookmarksAndNotesOfDocument over a three-page PDF that has one ink layer,
 * one page note, one text note and one bookmark. They check the list's order and row texts, note
 * editing and deletion, sharing as text or as an image, and opening a page in MuPDFActivity. setUp
 * writes the file and rows through DBHelper and starts the activity with the document's id. The
 * second test also signs in through AuthStandIn and sets AuthServer's paid flag, which unpaid
 * resets after each test.
 */
package ru.evsatix.kiosk.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnerel.authintlib.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.evsatix.kiosk.AuthStandIn;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.MuPDFActivity;
import ru.evsatix.kiosk.apv.ReaderFiles;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.InkAnnotLayer;
import ru.evsatix.kiosk.apv.models.PageTextNote;
import ru.evsatix.kiosk.apv.models.TextNote;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;
import standin.AuthServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksAndNotesOfDocumentTest {
    private DBHelper db;
    private Document doc;
    private BookmarksAndNotesOfDocument activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        ReaderFiles.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        db = DBHelper.getInstance(ctx);
        // Three pages of 600 by 900, so zero-based pages 0 to 2 exist for the annotations below.
        File file = ReaderFiles.pdf(new File(ctx.getCacheDir(), "doc.pdf"), new int[]{600, 900}, new int[]{600, 900}, new int[]{600, 900});
        doc = FileHelper.addFileToCollection(ctx, file, db, false);
        // One entry of each kind the list shows: an ink layer on page 2, a page note on page 1, a
        // text note on page 0 and a bookmark on page 2.
        db.addInkAnnotLayer(new InkAnnotLayer(-1, 2, doc.getId(), new byte[]{1}));
        db.addPageTextNote(new PageTextNote(doc.getId(), 1, "page note"));
        db.addTextNote(new TextNote(-1, doc.getId(), 0, "quoted", "text note", new RectF(1, 2, 3, 4)));
        db.addBookmark(new Bookmark(-1, doc.getId(), 2));
        Intent intent = new Intent(ctx, BookmarksAndNotesOfDocument.class).putExtra("DocumentID", doc.getId());
        activity = Robolectric.buildActivity(BookmarksAndNotesOfDocument.class, intent).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    private View item(int position) {
        // Exact specs fix the list at 1080 by 5000, an area in which every row is expected to be
        // bound, so a holder exists for any position asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void listsInOrderEditsDeletesSharesAndOpensThePage() {
        assertEquals(doc.getName(), activity.getSupportActionBar().getTitle());
        // Four rows in this order: the bookmark, the text note, the page note and the ink layer.
        assertEquals(4, list.getAdapter().getItemCount());
        String page = " " + activity.getString(R.string.page_p);
        // Pages are shown one-based, so the bookmark on page index 2 reads "3" followed by a space
        // and page_p.
        assertEquals("3" + page, text(item(0), R.id.page_number));
        assertEquals("quoted", text(item(1), R.id.selected_text));
        assertEquals("page note", text(item(2), R.id.note_text));
        // The ink layer has no text of its own, so its row shows marker_note_text.
        assertEquals(activity.getString(R.string.marker_note_text), text(item(3), R.id.note_text));

        View pageNote = item(2);
        pageNote.findViewById(R.id.btn_edit_bookmark).performClick();
        assertEquals(View.VISIBLE, pageNote.findViewById(R.id.btn_save_edit).getVisibility());
        EditText edit = (EditText) pageNote.findViewById(R.id.note_text);
        // Whitespace-only text is refused: the field shows empty_note_error and edit mode stays
        // open.
        edit.setText("  ");
        pageNote.findViewById(R.id.btn_save_edit).performClick();
        assertEquals(activity.getString(R.string.empty_note_error), edit.getError());
        // Surrounding spaces are trimmed before saving, so " changed " is stored as "changed" and
        // the save button is hidden again.
        edit.setText(" changed ");
        pageNote.findViewById(R.id.btn_save_edit).performClick();
        assertEquals(activity.getString(R.string.text_note_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("changed", db.getPageTextNoteForPage(doc.getId(), 1).getText());
        assertEquals(View.GONE, pageNote.findViewById(R.id.btn_save_edit).getVisibility());
        // Deleting the page note removes the database row for page 1.
        item(2).findViewById(R.id.btn_delete_bookmark).performClick();
        assertEquals(null, db.getPageTextNoteForPage(doc.getId(), 1));

        // a status check has found the subscription active
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sub_active", true).commit();
        // With sub_active set, sharing the text note sends plain text: the quote in guillemets,
        // then the note on the next line.
        item(1).findViewById(R.id.btn_share_bookmark).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", shared.getType());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("«quoted»\ntext note"));

        // The bookmark is shared as a PNG file named in EXTRA_STREAM; a nonzero length shows an
        // image was written.
        item(0).findViewById(R.id.btn_share_bookmark).performClick();
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/png", shared.getType());
        assertTrue(new File(((android.net.Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // Tapping the preview opens MuPDFActivity for result at go_to_page 2, the bookmark's
        // zero-based page.
        item(0).findViewById(R.id.preview_grid_image).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MuPDFActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("go_to_page", -1));

        item(0).findViewById(R.id.btn_delete_bookmark).performClick();
        // Idling lets work posted by the delete run before the database and the two remaining rows
        // are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(db.getBookmarks(doc.getId()).isEmpty());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @After
    public void unpaid() {
        // Clears the paid flag after each test, so the second test's setPaid(true) does not carry
        // over.
        AuthServer.setPaid(false);
    }

    // the sign-in stand-in serves one class loader: this test shares the other stand-in tests' sandbox
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void shareWaitsForTheSubscriptionTheServerAccepts() throws Exception {
        // Sign-in is set up only in this test, after setUp has already started the activity;
        // sub_active is not set here, so sharing must go through a subscription.
        AuthStandIn.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AuthStandIn.signIn();
        item(1).findViewById(R.id.btn_share_bookmark).performClick();
        AuthStandIn.subscribe(activity); // the stand-in refuses: unpaid
        // the last activity started is the subscription request: nothing was sent
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AuthServer.setPaid(true);
        // Once paid, the same click and subscription end in ACTION_SEND, so the share held back
        // earlier is sent once the server accepts the subscription.
        item(1).findViewById(R.id.btn_share_bookmark).performClick();
        AuthStandIn.subscribe(activity);
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
