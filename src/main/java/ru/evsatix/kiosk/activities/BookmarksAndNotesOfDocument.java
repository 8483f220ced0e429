/*
 * Shows one document's bookmarks and annotations in a list. The document id comes from the
 * launching intent, and the DBHelper singleton supplies the document row and its annotation lists,
 * which are merged into one untyped list. A rendering core, DjVu or PDFium depending on the file
 * name, is opened to get the page count and a page size. The core and the list are then handed to
 * BookmarksAndNotesOfFileAdapter, which draws the rows. If opening the core throws, the error is
 * logged and the list gets no adapter. The toolbar's home arrow goes back, and each resume reports
 * a screen view to the analytics tracker.
 */
package ru.evsatix.kiosk.activities;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import ru.evsatix.kiosk.KioskAppCommon;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.SubscriptionHelper;
import ru.evsatix.kiosk.adapters.BookmarksAndNotesOfFileAdapter;
import ru.evsatix.kiosk.apv.AbstractCore;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.DjvuDocumentWrap;
import ru.evsatix.kiosk.apv.PDFiumCore;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.Note;
import ru.evsatix.kiosk.utils.ComicsUtils;
import ru.evsatix.kiosk.utils.DBHelper;

/**
 * Shows one document's bookmarks, text notes, page notes and ink layers in a single list, with
 * page images sized from the PDF or DjVu.
 */
public class BookmarksAndNotesOfDocument extends AppCompatActivity {

    private static final String TAG = "BookmarksAndNotesOfDocu";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private DBHelper mDBHelper;
    /**
     * Taken from the application object in onCreate and used in onResume, which the activity
     * lifecycle always runs after onCreate.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks_and_notes_of_document);
        mTracker = ((KioskAppCommon) getApplication()).getDefaultTracker();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        Intent intent = getIntent();
        // With no "DocumentID" extra the id is 0.
        long documentId = intent.getLongExtra("DocumentID", 0);

        mDBHelper = DBHelper.getInstance(getApplicationContext());
        // The lines below call methods on doc with no null check, so the id is expected to resolve
        // to a stored document.
        Document doc = mDBHelper.getDocumentById(documentId);

        if ("beeline".equals("mtn")) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.status_bar));
            }
        }

        // getSupportActionBar is usable here because the toolbar was installed as the action bar
        // just above.
        getSupportActionBar().setTitle(doc.getName());
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = findViewById(R.id.recycler_view);

        mDBHelper.getBookmarks(doc.getId());

        // A raw list is used because it mixes element types: bookmarks, text notes, page text
        // notes and ink layers. It keeps the order of the addAll calls, so bookmarks come first
        // and ink layers last.
        ArrayList bookmarksTextNotesAndInk = new ArrayList();
        bookmarksTextNotesAndInk.addAll(mDBHelper.getBookmarks(doc.getId()));

        bookmarksTextNotesAndInk.addAll(mDBHelper.getTextNoteForFile(doc.getId()));
        bookmarksTextNotesAndInk.addAll(mDBHelper.getPageTextNoteForFile(doc.getId()));
        // The ink layers come back as a map, and only its values are added; the keys are dropped.
        bookmarksTextNotesAndInk.addAll(mDBHelper.getInkAnnotLayersForDoc(doc.getId()).values());
        // Logs one tag for each bookmark or note; other elements, such as ink layers, log nothing.
        for (Object obj : bookmarksTextNotesAndInk) {
            if (obj instanceof Bookmark) {
                ru.evsatix.kiosk.utils.Log.d("NOTENOTE", "BOOKMARK");
            } else if (obj instanceof Note) {
                ru.evsatix.kiosk.utils.Log.d("NOTENOTE", "NOTE");
            }
        }



        try {
            // ComicsUtils.isDjvu checks the file name: a DjVu file gets the DjVu wrapper, and
            // anything else is opened with PDFium with an empty third argument.
            AbstractCore core = ComicsUtils.isDjvu(doc.getFilename()) ? new DjvuDocumentWrap(getApplicationContext(), doc.getUri())
                    : new PDFiumCore(getApplicationContext(), doc.getUri(), "");

            // countPages runs before countSinglePages, and its result is not kept.
            core.countPages();

            System.out.println("Trying to open " + doc.getFilepath());

            int count = core.countSinglePages();

            // The size comes from the last single page. For example, with 12 pages this reads
            // index 11.
            PointF pageSize = core.getPageSize(count - 1);

            // Tells RecyclerView that its own size does not depend on the adapter's contents, so
            // item changes do not force a relayout of the whole view.
            mRecyclerView.setHasFixedSize(true);

            mLayoutManager = new LinearLayoutManager(getApplicationContext());
            mRecyclerView.setLayoutManager(mLayoutManager);


            // The adapter receives the open core, so page rendering for the rows goes through the
            // same core instance.
            mAdapter = new BookmarksAndNotesOfFileAdapter(this, core, pageSize,
                    bookmarksTextNotesAndInk, doc);
            mRecyclerView.setAdapter(mAdapter);

        } catch (FileNotFoundException e) {
            // In both catch branches the activity stays open with an empty list, because
            // setAdapter is never reached.
            ru.evsatix.kiosk.utils.Log.e(TAG, "OPAPA: FileNotFoundException. " + e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new SubscriptionHelper handles each result, so this activity keeps no subscription
        // state between calls.
        new SubscriptionHelper().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The toolbar's home arrow acts exactly like the back button.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is set before the hit is sent, so the view is recorded under that name.
        mTracker.setScreenName("Закладки и заметки файла");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }
}
