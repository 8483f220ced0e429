/*
 * Imports a document handed to the app by a view intent, or reopens a stored one when the intent
 * carries a known document id, and opens it in a reader. onCreate works out a display name and an
 * extension from the URI. When the extension isn't recognised, it asks the user to choose comic
 * archive or PDF, then starts ProcessUriTask. The task matches the file against the collection by
 * MD5 and adds it through FileHelper only when no stored document has the same hash; onPostExecute
 * then launches the reader. Reader results come back to onActivityResult, which passes the
 * document id and page numbers on to this activity's caller.
 */
package ru.evsatix.kiosk;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;

import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.comics.ReaderActivity;
import ru.evsatix.kiosk.events.DocumentAddedEvent;
import ru.evsatix.kiosk.utils.ComicsUtils;
import ru.evsatix.kiosk.utils.Consts;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;
import ru.evsatix.kiosk.utils.MD5;

public class ComicsEntryPointActivity extends AppCompatActivity {

    private static final String TAG = "ComicsEntryPoint";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entry_point);

        final Intent intent = getIntent();
        String action = intent.getAction();

        // The id extra defaults to -1 when absent. That value, or an id with no stored document,
        // falls through to the view-intent check below.
        int documentId = intent.getIntExtra("ru.beeline.kiosklite.id", -1);
        DBHelper dbh = DBHelper.getInstance(this);
        Document document = dbh.getDocumentById(documentId);
        if (documentId != -1 && document != null) {
            Intent i = new Intent(ComicsEntryPointActivity.this, ReaderActivity.class);
            // The reader takes the id as a long, so the int extra is widened.
            i.putExtra("DocumentId", (long) documentId);
            i.setData(document.getUri());
            i.setAction(Intent.ACTION_VIEW);
            startActivityForResult(i, FileHelper.OPEN_FILE_REQUEST_CODE);
        } else if (TextUtils.equals(action, Intent.ACTION_VIEW)) {

            final Uri uri = intent.getData();

            Crashlytics.log("ComicsEntryPoint | onCreate | action: " + action + ", uri: " + (uri == null ? "null" : uri.toString()));

            Crashlytics.log("ComicsEntryPoint | onActivityResult (PICK_FILE) | uri: " + (uri == null ? "null" : uri.toString()));

            // An intent without a URI, a file URI with no path, or one pointing into the app's
            // private data directory, is dropped without importing. The collection directory is
            // exempt through isInsideAppDataDir.
            if (uri == null || "file".equals(uri.getScheme()) && (uri.getPath() == null || isInsideAppDataDir(new File(uri.getPath())))) {
                finish();
                return;
            }

            // filename stays empty when the provider gives no display name or the scheme is
            // neither content nor file.
            String filename = "";
            String fullPath = uri.toString();
            File tmpFile = new File(fullPath);

            if (fullPath.startsWith("content://")) {
                Cursor returnCursor = null;
                try {
                    // Queries every column and reads DISPLAY_NAME from the first row only. The
                    // finally block closes the cursor even if the query or the read throws.
                    returnCursor = getContentResolver().query(uri, null, null, null, null);
                    if (returnCursor != null && returnCursor.moveToFirst()) {
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex != -1 && !returnCursor.isNull(nameIndex)) {
                            filename = returnCursor.getString(nameIndex);
                        }
                    }
                } finally {
                    if (returnCursor != null) {
                        returnCursor.close();
                    }
                }
            } else if (fullPath.startsWith("file://")){
                filename = tmpFile.getName();
            }

            try {
                // Percent escapes and '+' are decoded. A malformed escape such as a lone '%'
                // throws IllegalArgumentException, which is swallowed, so the undecoded name is
                // kept.
                filename = URLDecoder.decode(filename, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {}

            String fileExt = "";


            // Content URIs take the extension from the provider's MIME type, so application/pdf
            // gives pdf. Other URIs take it from the suffix of the path.
            if (uri.getScheme().equals("content")) {
                fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
            } else {
                fileExt = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
            }

            // When the MIME type is unknown or maps to no extension, the display name's suffix is
            // used instead: My Comic.cbr gives cbr.
            if ((fileExt == null || fileExt.trim().isEmpty()) && filename != null && !filename.trim().isEmpty()) {
                fileExt = Files.getFileExtension(filename);
            }

            // dummy name used only to test the extension
            final String fakeTestFilename = "abc" + "." + fileExt;

            // If none of the three checks accepts the extension, a dialog lets the user pick the
            // type. A recognised extension goes straight to the import task.
            if (!ComicsUtils.isComic(fakeTestFilename) && !ComicsUtils.isPdf(fakeTestFilename) && !ComicsUtils.isDjvu(fakeTestFilename)) {

                final int colorNormal = Color.parseColor("#9B9B9B");
                final int colorChecked = ResourcesCompat.getColor(getResources(), R.color.primary, null);

                View v = LayoutInflater.from(ComicsEntryPointActivity.this).inflate(R.layout.identify_file_ext_dialog, null);

                TextView tvTitle = v.findViewById(R.id.tv_title);
                String titleStringTmp = String.format(getResources().getString(R.string.collection_identify_extension_dialog_title), filename);
                SpannableString titleString = new SpannableString(titleStringTmp);
                // Bolds the last filename.length() characters of the title, which is the name when
                // the formatted title ends with it.
                titleString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), titleString.length() - filename.length(), titleString.length(), 0);
                tvTitle.setText(titleString);

                final RadioGroup rgFileExt = v.findViewById(R.id.rg_extensions);
                final AppCompatRadioButton rbCbzZip = v.findViewById(R.id.rb_extension_cbz_zip);
                final AppCompatRadioButton rbCbrRar = v.findViewById(R.id.rb_extension_cbr_rar);
                final AppCompatRadioButton rbPdf = v.findViewById(R.id.rb_extension_pdf);

                // A state list uses the first entry that fits, so unchecked buttons are tinted
                // grey and checked ones get the primary colour.
                ColorStateList csl = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked}, // unchecked
                                new int[]{android.R.attr.state_checked}  // checked
                        },
                        new int[]{
                                colorNormal,
                                colorChecked
                        }
                );

                rbCbzZip.setSupportButtonTintList(csl);
                rbCbrRar.setSupportButtonTintList(csl);
                rbPdf.setSupportButtonTintList(csl);

                // Each listener recolours its own label, so the checked option's text matches its
                // tinted button.
                rbCbzZip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            rbCbzZip.setTextColor(colorChecked);
                        } else {
                            rbCbzZip.setTextColor(colorNormal);
                        }
                    }
                });
                rbCbrRar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            rbCbrRar.setTextColor(colorChecked);
                        } else {
                            rbCbrRar.setTextColor(colorNormal);
                        }
                    }
                });
                rbPdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            rbPdf.setTextColor(colorChecked);
                        } else {
                            rbPdf.setTextColor(colorNormal);
                        }
                    }
                });

                final String finalFilename = filename;
                // The dialog's negative button and cancelling it both finish the activity without
                // importing. Only the positive button starts the task.
                new AlertDialog.Builder(ComicsEntryPointActivity.this)
                        .setView(v)
                        .setPositiveButton(R.string.collection_identify_extension_dialog_pos_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If no option is checked, ext stays empty, and the task then
                                // keeps whatever extension the import assigned.
                                int rbCheckedId = rgFileExt.getCheckedRadioButtonId();
                                String ext = "";

                                if (rbCheckedId == rbCbzZip.getId()) {
                                    ext += "cbz";
                                } else if (rbCheckedId == rbCbrRar.getId()) {
                                    ext += "cbr";
                                } else if (rbCheckedId == rbPdf.getId()) {
                                    ext += "pdf";
                                }

                                final String finalExt = ext;

                                // Handler() binds to the looper of the thread it is created on,
                                // the main thread here, so the task starts from the main thread
                                // about one second after the click.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ProcessUriTask(uri, finalFilename, finalExt).execute();
                                    }
                                }, 1000);
                            }
                        })
                        .setNegativeButton(R.string.collection_identify_extension_dialog_neg_btn, (dialogInterface, i) -> finish())
                        .setOnCancelListener(dialogInterface -> finish())
                        .show();
            } else {
                final String finalFilename = filename;
                final String finalFileExt = fileExt;

                // Uses the same one-second deferred start as the dialog path, but passes the
                // detected extension.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ProcessUriTask(uri, finalFilename, finalFileExt).execute();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Only the reader launched with request 444 is handled. Its document id and page numbers are
     * passed on to this activity's caller, and the activity finishes. A result without data (the
     * reader gives none for a file outside the collection) is passed on as cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FileHelper.OPEN_FILE_REQUEST_CODE) {
            if (data == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            // Missing extras default to -1 for the id and 0 for both page numbers, and are
            // forwarded as they are.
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

    /**
     * Canonical paths resolve '..' and symbolic links before the prefix tests. The separator
     * suffix keeps a sibling such as /data/user/0/app2 from matching a data dir of
     * /data/user/0/app. Files under the collection directory return false even when it lies inside
     * the data dir. A path that can't be canonicalised counts as inside, so the caller drops it.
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

    /**
     * Runs the MD5 match and the import off the main thread, then opens the result. It reads its
     * fields rather than execute's arguments, because execute is called with none.
     */
    private class ProcessUriTask extends AsyncTask<Uri, Integer, Document> {

        Uri mUri;
        String mFilename;
        String mExt;

        public ProcessUriTask(Uri uri, String filename, String ext) {
            mUri = uri;
            mFilename = filename;
            mExt = ext;
        }

        @Override
        protected Document doInBackground(Uri... uris) {
            Document doc = null;

            Uri uri = mUri;

            DBHelper dbHelper = DBHelper.getInstance(ComicsEntryPointActivity.this);
            // The hash is computed from the URI's content through the content resolver. A null
            // hash skips both matching and import, so the task returns null and nothing is opened.
            String md5 = MD5.calculateMD5(uri, getContentResolver());

            boolean exists = false;
            Document matchingDoc = null;
            // The loop never breaks. Every stored document without a hash gets one computed and
            // saved, and when several documents share the incoming hash, the last one wins.
            for (Document d : dbHelper.getAllCollectionDocuments()) {
                String hash = d.getMd5();

                if (hash == null || hash.trim().isEmpty()) {
                    hash = MD5.calculateMD5(d.getUri(), getContentResolver());
                    d.setMd5(hash);
                    dbHelper.updateDocument(d);
                }

                if (hash != null && hash.equals(md5)) {
                    exists = true;
                    matchingDoc = d;
                }
            }

            if (md5 != null) {
                if (!exists) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ComicsEntryPointActivity.this.getApplicationContext());
                    boolean saveLocalCopyOfFile = prefs.getBoolean("save_local_copy_of_file", true);

                    // Content URIs are always copied into the collection whatever the preference
                    // says; the preference itself defaults to true.
                    if (mUri.toString().startsWith("content://")) {
                        saveLocalCopyOfFile = true;
                    }

                    doc = FileHelper.addUriToCollection(uri, ComicsEntryPointActivity.this.getApplicationContext(), dbHelper, saveLocalCopyOfFile, -1L);

                    if (doc != null) {
                        // The new document takes the decoded display name, the precomputed hash
                        // (so later imports can match it without rehashing) and any non-blank
                        // chosen extension, and is then saved once.
                        doc.setName(mFilename);
                        doc.setMd5(md5);

                        if (mExt != null && !mExt.trim().isEmpty()) {
                            doc.setExtension(mExt);
                        }

                        dbHelper.updateDocument(doc);
                    }
                } else {
                    doc = matchingDoc;
                }
            }

            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {

            if (doc != null) {
                // isComic receives a bare dotted extension such as .cbz. Comics open in
                // ReaderActivity for a result; anything else opens through FileHelper.openFile.
                if (ComicsUtils.isComic("." + mExt)) {
                    Intent i = new Intent(ComicsEntryPointActivity.this, ReaderActivity.class);
                    i.putExtra("DocumentId", doc.getId());
                    i.setData(doc.getUri());
                    i.setAction(Intent.ACTION_VIEW);
                    startActivityForResult(i, FileHelper.OPEN_FILE_REQUEST_CODE);
                } else {
                    FileHelper.openFile(ComicsEntryPointActivity.this, doc.getId(), doc.getUri(), -1);
                }

                // The event is posted for a matched existing document as well as for a newly added
                // one.
                EventBus.getDefault().post(new DocumentAddedEvent(doc));
            }
        }

        @Override
        protected void onPreExecute() {}
    }
}
