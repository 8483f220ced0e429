/*
 * Imports a file or MediaStore item handed in by a view intent and opens it. onCreate turns the
 * URI into a local File, using the path for file URIs or the media provider's DATA column for
 * content URIs. It drops anything inside the app's data directory unless it is in the collection.
 * ProcessFileTask reuses a stored document with the same path, or else adds the file through
 * FileHelper, and then opens it. onActivityResult passes the reader's result on to the caller.
 */
package ru.evsatix.kiosk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.events.DocumentAddedEvent;
import ru.evsatix.kiosk.utils.Consts;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;

public class EntryPointActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_point);

        final Intent intent = getIntent();
        final String action = intent.getAction();

        // Only ACTION_VIEW intents with data are handled; anything else just closes.
        if (!TextUtils.equals(action, Intent.ACTION_VIEW) || intent.getData() == null) {
            finish();
        } else {
            Uri uri = intent.getData();

            String scheme = uri.getScheme();
            File file = null;
            if (TextUtils.equals(scheme, "file")) {
                file = handleFileUri(uri);
            } else if (TextUtils.equals(scheme, "content")) {
                file = handleContentUri(uri);
            }

            // The check runs on the resolved File, so a media item whose DATA path points into the
            // app's data directory is refused just like a file URI.
            if (file != null && isInsideAppDataDir(file)) {
                file = null;
            }

            if (file == null) {
                finish();
            } else {
                // open file
                new ProcessFileTask(this).execute(file);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FileHelper.OPEN_FILE_REQUEST_CODE) {
            if (data == null) {
                // The reader was left before it knew the document: nothing to relay.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // Missing extras default to -1 for the id and 0 for the pages, and are passed on
            // unchanged.
            long documentId = data.getLongExtra("document_id", -1);
            int currentPageNumber = data.getIntExtra("current_page_number", 0);
            int maxPageNumber = data.getIntExtra("max_page_number", 0);

            Intent i = new Intent();
            i.putExtra("document_id", documentId);
            i.putExtra("current_page_number", currentPageNumber);
            i.putExtra("max_page_number", maxPageNumber);

            setResult(RESULT_OK, i);
            finish();
        }
    }

    private File handleFileUri(Uri uri) {
        return new File(uri.getPath());
    }

    /**
     * Uses the same rule as the comic entry point: collection files are allowed, canonical paths
     * under the app data dir are refused, and an IOException counts as inside.
     */
    private boolean isInsideAppDataDir(File file) {
        try {
            String path = file.getCanonicalPath();
            String collectionDir = new File(Consts.COLLECTION_PATH).getCanonicalPath();
            if (path.equals(collectionDir) || path.startsWith(collectionDir + File.separator)) {
                return false;
            }
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private File handleContentUri(Uri uri) {
        // Only the media authority is resolved. Any other content URI returns null, and the
        // activity finishes.
        if (!TextUtils.equals(uri.getAuthority(), "media")) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        // A null or empty cursor also yields null, and the cursor is closed on every way out.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return null;
        }
        String absolutePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        cursor.close();
        return new File(absolutePath);
    }

    private class ProcessFileTask extends AsyncTask<File, Void, Document> {

        Context mContext;
        ProgressDialog mProgress;
        /**
         * True only when this run added a new document, so a reused one posts no
         * DocumentAddedEvent.
         */
        boolean mAdded;

        public ProcessFileTask(Context context) {
            mContext = context;

            mProgress = new ProgressDialog(context);
            mProgress.setIndeterminate(true);
        }

        @Override
        protected Document doInBackground(File... params) {
            if (params.length == 0) {
                return null;
            }

            File srcFile = params[0];

            File dataDir = new File(Consts.COLLECTION_PATH);
            // mkdir creates only the last directory level. If the directory is missing and can't
            // be made, the task returns null and the activity finishes.
            boolean existsOrCreated = dataDir.exists() || dataDir.mkdir();
            if (!existsOrCreated) {
                return null;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean saveLocalCopyOfFile = prefs.getBoolean("save_local_copy_of_file", true);

            DBHelper dbHelper = DBHelper.getInstance(EntryPointActivity.this);
            // A file handed in before is found again instead of being added twice.
            for (Document known : dbHelper.getAllCollectionDocuments()) {
                // Paths are compared as plain strings, without canonicalising, against both the
                // recorded source path and the stored file path.
                if (srcFile.getPath().equals(known.getSourceFilePath()) || srcFile.getPath().equals(known.getFilepath())) {
                    return known;
                }
            }
            Document doc = FileHelper.addFileToCollection(EntryPointActivity.this, srcFile, dbHelper, saveLocalCopyOfFile);
            mAdded = doc != null;

            return doc;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * The activity finishes unless the reader was started for a result.
         */
        @Override
        protected void onPostExecute(Document doc) {
            if (mProgress != null) {
                mProgress.cancel();
            }
            if (doc != null) {
                if (mAdded) {
                    EventBus.getDefault().post(new DocumentAddedEvent(doc));
                }
                // Non-CBR documents open by URI and return here without finishing. CBR documents
                // open by their File, and the activity finishes right after.
                if (!doc.isCbr()) {
                    // The reader's result comes back to onActivityResult, which relays it and finishes.
                    FileHelper.openFile(mContext, doc.getId(), doc.getUri(), -1);
                    return;
                }
                FileHelper.openFile(mContext, doc.getId(), doc.getFile(), -1);
            }
            EntryPointActivity.this.finish();
        }
    }
}
