/*
 * Shows one comic document's bookmarks and annotations. It uses the same steps as the PDF/DjVu
 * list: load the document by intent id, then merge its bookmarks, notes and ink layers into one
 * list. Pages are read through a Parser that ParserFactory builds from the intent's data path and
 * the document's extension. The size of the first page's image sets the page size given to
 * ComicsBookmarksAndNotesOfFileAdapter. Any exception while opening is logged, and the list is
 * left without an adapter.
 */
package ru.evsatix.kiosk.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.io.InputStream;
import java.util.ArrayList;

import ru.evsatix.kiosk.KioskAppCommon;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.adapters.ComicsBookmarksAndNotesOfFileAdapter;
import ru.evsatix.kiosk.apv.Bookmark;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.Note;
import ru.evsatix.kiosk.parsers.Parser;
import ru.evsatix.kiosk.parsers.ParserFactory;
import ru.evsatix.kiosk.utils.DBHelper;

public class ComicsBookmarksAndNotesOfDocument extends AppCompatActivity {

    private static final String TAG = "BookmarksAndNotesOfDocu";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private DBHelper mDBHelper;
    /**
     * Set in onCreate and used only in onResume, which follows onCreate in the lifecycle.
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
        // With no "DocumentID" extra the id is 0, and doc is then used without a null check.
        long documentId = intent.getLongExtra("DocumentID", 0);

        mDBHelper = DBHelper.getInstance(getApplicationContext());
        Document doc = mDBHelper.getDocumentById(documentId);

        if ("beeline".equals("mtn")) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.status_bar));
            }
        }

        getSupportActionBar().setTitle(doc.getName());
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mRecyclerView = findViewById(R.id.recycler_view);

        mDBHelper.getBookmarks(doc.getId());

        ArrayList bookmarksTextNotesAndInk = new ArrayList();
        // The merged list keeps the order of the addAll calls: bookmarks, text notes, page notes,
        // then ink layer values without their map keys.
        bookmarksTextNotesAndInk.addAll(mDBHelper.getBookmarks(doc.getId()));

        bookmarksTextNotesAndInk.addAll(mDBHelper.getTextNoteForFile(doc.getId()));
        bookmarksTextNotesAndInk.addAll(mDBHelper.getPageTextNoteForFile(doc.getId()));
        bookmarksTextNotesAndInk.addAll(mDBHelper.getInkAnnotLayersForDoc(doc.getId()).values());
        for (Object obj : bookmarksTextNotesAndInk) {
            if (obj instanceof Bookmark) {
                ru.evsatix.kiosk.utils.Log.d("NOTENOTE", "BOOKMARK");
            } else if (obj instanceof Note) {
                ru.evsatix.kiosk.utils.Log.d("NOTENOTE", "NOTE");
            }
        }

        try {
            System.out.println("Trying to open " + doc.getFilepath());
            // The file is opened from the intent's data URI; doc.getFilepath is only printed. If
            // the intent has no data, the resulting exception is caught below.
            String path = intent.getData().getPath();

            // The document's extension tells the factory which parser to build for the file at
            // path.
            Parser parser = ParserFactory.create(path, this, doc.getExtension());

            mRecyclerView.setHasFixedSize(true);

            mLayoutManager = new LinearLayoutManager(getApplicationContext());
            mRecyclerView.setLayoutManager(mLayoutManager);

            // The first page's bitmap dimensions are used as the page size
            InputStream stream = parser.getPage(0);
            // BitmapFactory.decodeStream returns null for undecodable data, in which case the
            // getWidth call below throws and is caught.
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            // The size is taken from the whole decoded image. For example, a 1200×1800 page gives
            // PointF(1200, 1800).
            PointF pageSize = new PointF(bitmap.getWidth(), bitmap.getHeight());

            mAdapter = new ComicsBookmarksAndNotesOfFileAdapter(this, parser, pageSize,
                    bookmarksTextNotesAndInk, doc);
            mRecyclerView.setAdapter(mAdapter);

        } catch (FileNotFoundException e) {
            ru.evsatix.kiosk.utils.Log.e(TAG, "OPAPA: FileNotFoundException. " + e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Home acts as back; any other id falls through to the superclass below.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("Закладки и заметки файла");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
