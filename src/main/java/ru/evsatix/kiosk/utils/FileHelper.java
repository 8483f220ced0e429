/*
 * Brings documents into the app's collection and opens them in the reader. Content URIs, file URIs
 * and plain files are copied under a timestamped name into the collection directory when needed
 * and recorded through DBHelper. A PNG thumbnail of the first page is then rendered, either
 * through a page core for DjVu and PDF or from a comic parser, and a ThumbnailLoadedEvent is
 * posted the first time. Opening a document sends a view intent to MuPDFActivity. CBR documents
 * first pass through a background task that converts them into a cached CBZ by extracting the RAR
 * entries into a temp folder and zipping them uncompressed. The static shouldContinue flag is read
 * by the extract and zip loops, and that task's cancellation sets it back to true.
 */
package ru.evsatix.kiosk.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.AbstractCore;
import ru.evsatix.kiosk.apv.AsyncTask;
import ru.evsatix.kiosk.apv.DjvuDocumentWrap;
import ru.evsatix.kiosk.apv.MuPDFActivity;
import ru.evsatix.kiosk.apv.PDFiumCore;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.events.ThumbnailLoadedEvent;
import ru.evsatix.kiosk.parsers.Parser;
import ru.evsatix.kiosk.parsers.ParserFactory;

/**
 * Holds the collection, thumbnail, reader-launch and CBR conversion helpers; its only shared state
 * is the static shouldContinue flag.
 */
public class FileHelper {
    /**
     * Passed to startActivityForResult by the URI overload of openFile, so the calling activity
     * can match the reader's result in onActivityResult.
     */
    public static final int OPEN_FILE_REQUEST_CODE = 444;

    public static final String EXTRA_DOCUMENT_ID = "document_id";
    public static final String EXTRA_CURRENT_PAGE_NUMBER = "current_page_number";
    public static final String EXTRA_MAX_PAGE_NUMBER = "max_page_number";

    /**
     * Page index rendered for every thumbnail made when a document is added; zero is the first
     * page.
     */
    private static final int THUMBNAIL_PAGE = 0;

    /**
     * Shared by every call and thread; cbrToCbz and zipFilesFlat stop their loops early when it is
     * false, and OpenNotLocalCbrTask.onCancelled sets it back to true.
     */
    private static boolean shouldContinue = true;

    /**
     * Loads the record by id and branches on it: CBR documents go to OpenNotLocalCbrTask, which
     * uses the record's own file rather than the file argument, while every other document is sent
     * straight to MuPDFActivity with the file URI and the page to jump to.
     */
    public static void openFile(Context context, long doc_id, File file, int goToPage) {
        String logText = "FileHelper | openFile | docId: " + doc_id + ", file: " + ((file == null) ? "null" : file.getPath()) + ", goToPage: " + goToPage;
        Crashlytics.log(logText);

        DBHelper dbHelper = DBHelper.getInstance(context);
        Document document = dbHelper.getDocumentById(doc_id);

        if (document.isCbr()) {
            OpenNotLocalCbrTask task = new OpenNotLocalCbrTask(context, document, goToPage);
            task.execute();
        } else {
            Intent intent = new Intent(context, MuPDFActivity.class);

            intent.putExtra("DocumentID", doc_id);
            // The type is fixed to application/pdf for every non-CBR document, so the reader is
            // chosen by the explicit class, not by the data type.
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");

            intent.putExtra("go_to_page", goToPage);

            intent.setAction(Intent.ACTION_VIEW);

            context.startActivity(intent);
        }
    }

    /**
     * Unlike the File overload, this one has no CBR branch and starts the reader for a result with
     * OPEN_FILE_REQUEST_CODE, so the context must be an Activity or the cast throws
     * ClassCastException.
     */
    public static void openFile(Context context, long doc_id, Uri uri, int goToPage) {
        String logText = "FileHelper | openFile | docId: " + doc_id + ", uri: " + ((uri == null) ? "null" : uri.toString()) + ", goToPage: " + goToPage;
        Crashlytics.log(logText);

        DBHelper dbHelper = DBHelper.getInstance(context);
        Document document = dbHelper.getDocumentById(doc_id);

        Intent intent = new Intent(context, MuPDFActivity.class);

        intent.putExtra("DocumentID", doc_id);
        intent.setDataAndType(uri, "application/pdf");

        intent.putExtra("go_to_page", goToPage);

        intent.setAction(Intent.ACTION_VIEW);
        ((Activity)context).startActivityForResult(intent, OPEN_FILE_REQUEST_CODE);
    }


    /**
     * Creates the destination's parent directories, then moves the stream over in 1 KB chunks
     * until read returns zero or less; both streams are closed once the copy finishes.
     */
    public static void copy(final InputStream in, final File dst) throws IOException {
        dst.getParentFile().mkdirs();
        String logText = "FileHelper | copy | dstFile: " + ((dst == null) ? "null" : dst.getPath());
        Crashlytics.log(logText);

        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Counts bytes by reading the stream to its end and then closes it, so the caller needs a
     * fresh stream to read the content again, as bringContentToCollection does.
     */
    public static int sizeInBytes(final InputStream in) throws IOException {
        int size = 0;
        byte[] buf = new byte[1024];

        int len;
        while ((len = in.read(buf)) > 0) {
            size += len;
        }
        in.close();

        return size;
    }

    /**
     * The source is opened before any directory is created, so a missing source throws
     * FileNotFoundException and leaves the destination tree untouched.
     */
    public static void copy(final File src, final File dst) throws IOException {
        String logText = "FileHelper | copy | srcFile: " + ((src == null) ? "null" : src.getPath()) + ", dstFile: " + ((dst == null) ? "null" : dst.getPath());
        Crashlytics.log(logText);

        InputStream in = new FileInputStream(src);

        dst.getParentFile().mkdirs();

        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Uses -1 as the parent folder id, the same default that addFileToCollection passes.
     */
    public static Document addUriToCollection(Uri docUri, Context context, DBHelper dbHelper, boolean createDocument) {
        return addUriToCollection(docUri, context, dbHelper, createDocument, -1);
    }

    /**
     * Copies the content behind a document's URI into the collection directory and repoints the
     * existing record at the local copy. The content is read twice, once to measure it and once to
     * copy it. The updated document is returned; null comes back when the directory can't be
     * created, space is short, or an IOException occurs.
     */
    public static Document bringContentToCollection(Document document, Context context, DBHelper dbHelper) {
        String logText = "FileHelper | bringContentToCollection | document: " + ((document == null) ? "null" : document.toString());
        Crashlytics.log(logText);
        try {
            // The millisecond prefix keeps two imports of the same book.pdf at different paths,
            // differing only in that prefix.
            long timestamp = new Date().getTime();
            String destinationFilePath = Consts.COLLECTION_PATH +
                    String.valueOf(timestamp) + "_" + document.getFilename();
            File dstFile = new File(destinationFilePath);

            File collectionDir = new File(Consts.COLLECTION_PATH);
            // mkdir creates only the last path element, so if its parent is missing the method
            // skips the copy and returns null.
            if (collectionDir.exists() || collectionDir.mkdir()) {
                Uri localUri = Uri.fromFile(dstFile);
                int size = sizeInBytes(context.getContentResolver().openInputStream(document.getUri()));
                InputStream in = context.getContentResolver().openInputStream(document.getUri());
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // First holds the free bytes on external storage, then is reused as a flag: 1 when
                // the measured size is smaller, 0 otherwise; a 50 MB file with 2 GB free gives 1.
                // Below API 18 the check is skipped and the copy is always attempted.
                double sdAvailSize;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    sdAvailSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                    sdAvailSize = (size < sdAvailSize) ? 1 : 0;
                } else {
                    sdAvailSize = 1;
                }

                if (sdAvailSize == 1) {
                    copy(in, dstFile);
                    // update filepath
                    if (localUri != null) {
                        // The record keeps its id and is updated in place, so existing references
                        // to it now reach the local file.
                        document.setUri(localUri);
                        dbHelper.updateDocument(document);
                        return document;
                    }
                } else {
                    // The stream opened for copying is closed here because copy, which would close
                    // it, does not run on this branch.
                    in.close();
                    // Callers run this off the main thread, where a Toast cannot be shown.
                    final Context appContext = context.getApplicationContext();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, R.string.insufficient_storage_available, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } catch (IOException e) {
            // Any failure while opening, measuring or copying falls through to the null return.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Synchronized on the class, so concurrent imports run one at a time, including their
     * thumbnail rendering. The name comes from the provider's DISPLAY_NAME for content URIs or
     * from the path for file URIs; any other scheme leaves it empty. The result is the new
     * document with its database id, or null when nothing was recorded.
     */
    public static synchronized Document addUriToCollection(Uri docUri, Context context, DBHelper dbHelper, boolean createDocument, long parentFolderId) {
        Uri sourceUri = docUri;
        ContentResolver contentResolver = context.getContentResolver();

        String log_text = "FileHelper | addUriToCollection | uri: " + ((docUri == null) ? "null" : docUri.toString()) + ", parentFolderId: " + parentFolderId;
        Crashlytics.log(log_text);
        String documentName = "";
        String uriString = docUri.toString();

        File file = new File(uriString);

        boolean isContent = uriString.startsWith("content://");
        boolean isFile = uriString.startsWith("file://");

        if (isContent) {
            Cursor returnCursor = null;
            try {
                // Queries every column and reads the display name from the first row; an empty or
                // null cursor leaves the name empty.
                returnCursor = contentResolver.query(docUri, null, null, null, null);
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    documentName = returnCursor.getString(nameIndex);
                }
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
            // Content URIs are always copied, overriding the caller's flag, so the stored record
            // points at a local file.
            createDocument = true;
        } else if (isFile) {
            documentName = file.getName();
        }

        try {
            // Percent escapes are decoded and '+' becomes a space; a malformed escape such as
            // "%zz" throws IllegalArgumentException, which is caught so the raw name is kept.
            documentName = URLDecoder.decode(documentName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // keep the name undecoded
        }

        try {
            File dstFile = null;
            // Without copying, dstFile stays null and the record is built from the original URI.
            if (createDocument) {
                long timestamp = new Date().getTime();
                String destinationFilePath = Consts.COLLECTION_PATH +
                        String.valueOf(timestamp) + "_" + documentName;
                dstFile = new File(destinationFilePath);
                File collectionDir = new File(Consts.COLLECTION_PATH);
                if (collectionDir.exists() || collectionDir.mkdir()) {
                    docUri = Uri.fromFile(dstFile);
                    // Reads from sourceUri because docUri has just been reassigned to the
                    // destination file.
                    copy(contentResolver.openInputStream(sourceUri), dstFile);
                } else {
                    // A null URI skips record creation, so the method returns null.
                    docUri = null;
                }
            }

            if (docUri != null) {
                Document document = new Document(dstFile, docUri, documentName, parentFolderId);
                long newDocumentId = dbHelper.addDocument(document);
                document.setId(newDocumentId);

                // The thumbnail path is chosen by name, testing comic, then DjVu, then PDF; names
                // matching none of them get no thumbnail but the document is still returned.
                if (ComicsUtils.isComic(documentName)) {
                    Log.d(TAG, "document is comics");
                    createThumbnailComics(context, document, dbHelper, false, THUMBNAIL_PAGE);
                } else if (ComicsUtils.isDjvu(documentName)) {
                    DjvuDocumentWrap core = new DjvuDocumentWrap(context, document.getUri());
                    core.countPages();
                    createThumbnailPdf(context, core, document, dbHelper, false, THUMBNAIL_PAGE);
                } else if (ComicsUtils.isPdf(documentName)) {
                    PDFiumCore core = new PDFiumCore(context, document.getUri(), "");
                    core.countPages();
                    createThumbnailPdf(context, core, document, dbHelper, false, THUMBNAIL_PAGE);
                    core.onDestroy();
                }

                return document;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static final String TAG = "FileHelper";

    public static void createThumbnailPdf(Context context,
                                              AbstractCore core,
                                              final Document document,
                                              DBHelper dbHelper,
                                              boolean reload,
                                              int targetPageNumber) {
        if (core == null || !core.isReady()) {
            return;
        }

        if (core.needsPassword()) {
            return;
        }

        String thumbnailPath = context.getFilesDir().getAbsolutePath() + File.separator +
                "KioskThumbnails" + File.separator +
                document.getId();
        File f = new File(thumbnailPath);
        if (f.exists() && !reload) {
            return;
        }

        PointF pageSize = core.getPageSize(targetPageNumber);

        int opt_thumbHeight = 480;
        int opt_thumbWidth = 0;

        // Width is height divided by the page's height-to-width ratio; a 595×842 page gives 480 /
        // 1.415 ≈ 339.2, truncated to 339.
        opt_thumbWidth = (int)(opt_thumbHeight / (pageSize.y / pageSize.x));
        // The whole page is drawn into a patch of the same size at the origin, so the bitmap is
        // the full page scaled down.
        Bitmap bm = core.drawPage(targetPageNumber, opt_thumbWidth, opt_thumbHeight, 0, 0, opt_thumbWidth, opt_thumbHeight);

        File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "KioskThumbnails");
        if (dir.exists() || dir.mkdir()) {
            String destinationPath = context.getFilesDir().getAbsolutePath() + File.separator +
                    "KioskThumbnails" + File.separator +
                    document.getId();

            FileOutputStream fileOutputStream = null;
            boolean written = false;
            try {
                fileOutputStream = new FileOutputStream(destinationPath);
                // PNG is lossless, so the quality value has no effect; the boolean result reports
                // whether the image was written.
                written = bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d("THUMBNAIL", "DONE");
            // written stays false when opening the file or compressing fails, and the record is
            // still updated with that value.
            document.setHasThumbnail(written);
            dbHelper.updateDocument(document);
            // Only PDFium cores are destroyed here; a DjVu wrapper is left to the caller.
            if (core instanceof PDFiumCore) {
                core.onDestroy();
            }

            // reload marks a regeneration, so only the first creation notifies subscribers,
            // carrying the document id.
            if (!reload) {
                EventBus.getDefault().post(new ThumbnailLoadedEvent(document.getId()));
            }
        }
    }

    public static void createThumbnailComics(Context context,
                                             final Document document,
                                             DBHelper dbHelper,
                                             boolean reload,
                                             int targetPageNumber) {
        String thumbnailPath = context.getFilesDir().getAbsolutePath() + File.separator +
                "KioskThumbnails" + File.separator +
                document.getId();
        File f = new File(thumbnailPath);
        if (f.exists() && !reload) {
            return;
        }

        try {
            Uri docUri = document.getUri();
            if (docUri.toString().startsWith("file://")) {
                File file = new File(docUri.getPath());
                Parser parser = ParserFactory.create(file, context, Files.getFileExtension(file.getName()));

                InputStream inputStream = parser.getPage(targetPageNumber);
                // decodeStream returns null for data it cannot decode; the resize then throws
                // NullPointerException, which the catch below turns into a silent return with the
                // record unchanged.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                Bitmap resizedBitmap = getResizedBitmap(bitmap);

                File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "KioskThumbnails");
                if (dir.exists() || dir.mkdir()) {
                    String destinationPath = context.getFilesDir().getAbsolutePath() + File.separator +
                            "KioskThumbnails" + File.separator +
                            document.getId();
                    Log.d(TAG, "THUMBNAIL destinationPath: " + destinationPath);

                    FileOutputStream fileOutputStream = null;
                    boolean written = false;
                    try {
                        fileOutputStream = new FileOutputStream(destinationPath);
                        written = resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.d(TAG, "THUMBNAIL DONE");
                    document.setHasThumbnail(written);
                    dbHelper.updateDocument(document);
                    // Errors while releasing the parser are logged and ignored so the event below
                    // is still posted.
                    if (parser != null) {
                        try {
                            parser.destroy();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (!reload) {
                        EventBus.getDefault().post(new ThumbnailLoadedEvent(document.getId()));
                    }
                }
            }
        } catch (NullPointerException e) {
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales both axes by 360 / width, so the result is 360 pixels wide with the aspect kept. For
     * a 1000×1500 page: ratio 0.667, newWidth = round(360 / 0.667) = 540, x scale 360/1000 = 0.36,
     * y scale 540/1500 = 0.36, giving 360×540.
     */
    private static Bitmap getResizedBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int newHeight = 360;

        float ratio = (float) width / (float) height;
        int newWidth = Math.round(newHeight / ratio);
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(((float) newHeight) / width, ((float) newWidth) / height);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // The input bitmap is recycled, so callers must not use it after this call.
        bm.recycle();
        return resizedBitmap;
    }

    /**
     * Uses -1 as the parent folder id.
     */
    public static Document addFileToCollection(Context context, File file, DBHelper dbHelper, boolean createDocument) {
        return addFileToCollection(context, file, dbHelper, createDocument, -1);
    }

    /**
     * Copies the file into the collection under a timestamped name when createDocument is set,
     * otherwise registers it in place. The original path is kept as the source path in either
     * case. Thumbnails are made as in addUriToCollection; any exception returns null, even when
     * the record was already added.
     */
    public static Document addFileToCollection(Context context, File file, DBHelper dbHelper, boolean createDocument, long parentFolderId) {
        try {
            File dstFile = null;
            if (createDocument) {
                long timestamp = new Date().getTime();
                String destinationFilePath = Consts.COLLECTION_PATH +
                        String.valueOf(timestamp) + "_" + file.getName();
                dstFile = new File(destinationFilePath);
                copy(file, dstFile);
            } else {
                dstFile = file;
            }

            if (dstFile != null) {
                Document document = new Document(dstFile);
                document.setSourceFilePath(file.getPath());
                document.setParentFolderId(parentFolderId);
                long newDocumentId = dbHelper.addDocument(document);
                document.setId(newDocumentId);

                if (ComicsUtils.isComic(dstFile.getName())) {
                    Log.d(TAG, "document is comics");
                    createThumbnailComics(context, document, dbHelper, false, THUMBNAIL_PAGE);
                } else if (ComicsUtils.isDjvu(dstFile.getName())) {
                    DjvuDocumentWrap core = new DjvuDocumentWrap(context, document.getUri());
                    core.countPages();
                    createThumbnailPdf(context, core, document, dbHelper, false, THUMBNAIL_PAGE);
                } else if (ComicsUtils.isPdf(dstFile.getName())) {
                    PDFiumCore core = new PDFiumCore(context, document.getUri(), "");
                    core.countPages();
                    createThumbnailPdf(context, core, document, dbHelper, false, THUMBNAIL_PAGE);
                    core.onDestroy();
                }

                return document;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Extracts every RAR entry into COLLECTION_PATH/tempRar/, zips those files flat and
     * uncompressed at the destination path with .cbr swapped for .cbz, then removes the temp
     * folder. It returns the new file, or null on cancellation or errors. A NullPointerException
     * anywhere in the conversion falls back to copying the source unchanged to the .cbz path.
     */
    public static File cbrToCbz(File cbr, String destinationFilePath) {
        try (Archive archive = new Archive(new FileVolumeManager(cbr))) {
            archive.getMainHeader().print();
            FileHeader fileHeader = archive.nextFileHeader();


            String temp = Consts.COLLECTION_PATH + "tempRar/";
            File tempDirectory = new File(temp);
            // The temp folder is wiped first so pages left from an earlier conversion don't end up
            // in this archive.
            deleteRecursive(tempDirectory);
            tempDirectory.mkdir();
            while (fileHeader != null) {
                Log.d("BBBBBB_UNRAR", "shouldContinue: " + shouldContinue);
                if (!shouldContinue) {
                    break;
                }
                File file = new File(temp + fileHeader.getFileNameString().trim());
                // Entries whose names resolve outside the temp folder, such as "../x.jpg", are
                // skipped instead of written.
                if (!isInsideDirectory(tempDirectory, file)) {
                    fileHeader = archive.nextFileHeader();
                    continue;
                }
                Log.d("UNRAR", file.getAbsolutePath());
                try (FileOutputStream os = new FileOutputStream(file)) {
                    archive.extractFile(fileHeader, os);
                }
                fileHeader = archive.nextFileHeader();
            }

            // A cancelled extraction returns before zipping, leaving the partly filled temp folder
            // for the next run's wipe.
            if (!shouldContinue) {
                return null;
            }

            // Replaces every ".cbr" or ".CBR" in the path with ".cbz"; a path ending in 12.cbr
            // becomes 12.cbz, while mixed case such as ".Cbr" is left as is.
            String newFilePath = destinationFilePath.replace(".cbr", ".cbz").replace(".CBR", ".cbz");
            // Only the top level of the temp folder is listed, so each extracted file becomes one
            // entry named by its file name.
            String files[] = new String[tempDirectory.listFiles().length];
            for (int i = 0; i < tempDirectory.listFiles().length; i++) {
                files[i] = tempDirectory.listFiles()[i].getAbsolutePath();
            }
            zipFilesFlat(files, newFilePath);
            deleteRecursive(tempDirectory);
            // zipFilesFlat deletes its output on cancellation or error, so existence decides
            // between the file and null.
            return new File(newFilePath).exists() ? new File(newFilePath) : null;
        } catch (NullPointerException e) {
            try {
                String newFilePath = destinationFilePath.replace(".cbr", ".cbz").replace(".CBR", ".cbz");
                File newFile = new File(newFilePath);
                copy(cbr, newFile);
                return newFile;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RarException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the appended separator stops a sibling such
     * as tempRar2 from passing a prefix test against tempRar.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Writes each listed file as a STORED entry named by its bare file name, in array order, all
     * with the same timestamp. A cancellation or an I/O error deletes the output file.
     */
    public static void zipFilesFlat(String files[], String zipFilePath) {
        Log.d("CBRCBR", zipFilePath);
        try {
            Date date = new Date();
            long myTime = date.getTime();
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath));

            for(int i = 0; i < files.length; i++) {
                Log.d("BBBBBB_ZIP", "shouldContinue: " + shouldContinue);
                if (!shouldContinue) {
                    break;
                }

                File f = new File(files[i]);
                String fileName = f.getName();

                // The whole file is read first because STORED entries need their size and CRC set
                // before putNextEntry.
                byte[] bytes = fileToBytes(f);

                ZipEntry ze = new ZipEntry(fileName);
                ze.setMethod(ZipEntry.STORED);
                ze.setSize(bytes.length);
                ze.setTime(myTime);

                CRC32 tempCRC32 = new CRC32();
                tempCRC32.update(bytes);
                ze.setCrc(tempCRC32.getValue());

                out.putNextEntry(ze);
                out.write(bytes);
                out.closeEntry();
            }
            out.close();

            if (!shouldContinue) {
                if (new File(zipFilePath).exists()) {
                    new File(zipFilePath).delete();
                }
            }
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            new File(zipFilePath).delete();
        } catch(IOException e) {
            e.printStackTrace();
            new File(zipFilePath).delete();
        }
    }

    /**
     * Loads the entire file into memory, reading 1 KB at a time until end of stream.
     */
    private static byte[] fileToBytes(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] temp = new byte[1024];
        int readCount = 0;
        while ( (readCount = is.read(temp)) != -1) {
            baos.write(temp, 0, readCount);
        }
        is.close();

        return baos.toByteArray();
    }

    /**
     * Entries here are named by the full path given, unlike zipFilesFlat, which uses only the file
     * name.
     */
    private void zipFiles(String files[], String zipFilePath) {
        try {
            int BUFFER = 128;
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFilePath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for(int i = 0; i < files.length; i++) {
                Log.v("ZIPPING", "Adding: " + files[i]);
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(files[i]);

                out.putNextEntry(entry);
                entry.setMethod(ZipEntry.STORED);
                long size = 0;
                CRC32 crc32 = new CRC32();
                int count;
                while((count = origin.read(data, 0,
                        BUFFER)) != -1) {
                    out.write(data, 0, count);
                    crc32.update(data, 0, count);
                    size += count;
                }
                entry.setSize(size);
                entry.setCrc(crc32.getValue());
                origin.close();
                out.closeEntry();
            }
            out.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; a path that doesn't exist is simply not deleted.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Case-insensitive, so book.CBR and book.cbr both match.
     */
    private static boolean fileIsCbr(File cbr) {
        String documentName = cbr.getName().toLowerCase();
        return documentName.endsWith(".cbr");
    }

    /**
     * Case-insensitive, like fileIsCbr.
     */
    private static boolean fileIsCbz(File cbz) {
        String documentName = cbz.getName().toLowerCase();
        return documentName.endsWith(".cbz");
    }

    /**
     * Adds the incoming document's file size to the size of every file in the CBR cache and wipes
     * the cache's top-level files when the total passes 100 MB (104,857,600 bytes). For example, a
     * 30 MB comic with 80 MB cached gives 110 MB, so the cache is cleared before the new
     * conversion.
     */
    private static void cleanCacheIfNeeded(Document document) {
        File cache = new File(Consts.CBR_CACHE_PATH);
        if (cache.exists()) {
            long cacheSize = document.getFile().length();
            for (File file : cache.listFiles()) {
                cacheSize += file.length();
            }

            String cacheSizeString = String.valueOf(cacheSize / 1024 / 1024);
            Log.d("CBRCBR", "Cachesize: " + cacheSizeString);

            if (cacheSize > 1024 * 1024 * 100) {
                for (File file: cache.listFiles()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Checks for CBR_CACHE_PATH + id + "." + extension with .cbr swapped for .cbz; id 12 for
     * book.CBR gives 12.CBR and then 12.cbz. When the cache directory is missing it is created and
     * the answer is false.
     */
    private static boolean cbrInCache(Document document) {
        File cache = new File(Consts.CBR_CACHE_PATH);
        if (cache.exists()) {
            Log.d("CBRCBR", "exists");
            String cbzPath = Consts.CBR_CACHE_PATH +
                    String.valueOf(document.getId())+
                    "." + Files.getFileExtension(document.getFile().getName());
            cbzPath = cbzPath.replace(".cbr", ".cbz").replace(".CBR", ".cbz");
            Log.d("CBRCBR", cbzPath + " exists?: " + new File(cbzPath).exists() );
            return new File(cbzPath).exists();
        } else {
            Log.d("CBRCBR", "exists");
            cache.mkdirs();
            return false;
        }
    }

    /**
     * Shows a non-cancelable progress dialog and, off the main thread, serves the cached CBZ or
     * converts the CBR into the cache. It then opens the result in MuPDFActivity or shows an error
     * toast.
     */
    private static class OpenNotLocalCbrTask extends AsyncTask<Document, Integer, File> {

        Context mContext;
        Document mDocument;
        int mGoToPage;
        ProgressDialog mProgressDialog;

        public OpenNotLocalCbrTask(Context context, Document document, int goToPage) {
            mContext = context;
            mDocument = document;
            mGoToPage = goToPage;

            mProgressDialog = new ProgressDialog(mContext, R.style.AppCompatAlertDialogStyle);
            mProgressDialog.setMessage(context.getString(R.string.opening_please_wait));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    OpenNotLocalCbrTask.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected File doInBackground(Document... params) {
            // On a cache hit the path is rebuilt exactly as cbrInCache builds it and returned
            // without converting.
            if (cbrInCache(mDocument)) {
                String cbzPath = Consts.CBR_CACHE_PATH +
                        String.valueOf(mDocument.getId()) +
                        "." + Files.getFileExtension(mDocument.getFile().getName());
                cbzPath = cbzPath.replace(".cbr", ".cbz").replace(".CBR", ".cbz");
                return new File(cbzPath);
            } else {
                // The cache is trimmed before converting, so the new CBZ is written into a cache
                // that is under the limit.
                cleanCacheIfNeeded(mDocument);
                return cbrToCbz(mDocument.getFile(),
                        Consts.CBR_CACHE_PATH +
                                String.valueOf(mDocument.getId()) +
                                "." + Files.getFileExtension(mDocument.getFile().getName()));
            }
        }

        @Override
        protected void onPostExecute(File cbz) {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
            }
            // A null result from a failed or cancelled conversion shows an error instead of
            // starting the reader.
            if (mContext != null && cbz == null) {
                Toast.makeText(mContext, R.string.reader_cannot_open, Toast.LENGTH_LONG).show();
            } else if (mContext != null) {
                Intent intent = new Intent(mContext, MuPDFActivity.class);
                intent.putExtra("DocumentID", mDocument.getId());
                intent.setDataAndType(Uri.fromFile(cbz), "application/pdf");
                // A negative page, such as -1, leaves the extra out.
                if (mGoToPage > -1) {
                    intent.putExtra("go_to_page", mGoToPage);
                }
                intent.setAction(Intent.ACTION_VIEW);
                mContext.startActivity(intent);
            }
        }

        @Override
        protected void onCancelled(File s) {
            super.onCancelled();
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            Log.d("BBBBBB_ON_CANCELED", "shouldContinue: " + shouldContinue);
            shouldContinue = true;
            Log.d("BBBBBB_ON_CANCELED", "shouldContinue: " + shouldContinue);
        }
    }
}
