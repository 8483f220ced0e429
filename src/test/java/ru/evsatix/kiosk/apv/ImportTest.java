/*
 * Exercises the ways documents get into the collection. It covers the in-app file picker, the
 * system picker reached through a chooser, the first-run scan of the Downloads folder and the
 * cancelling of that scan. Each test prepares real files under external storage and drives the
 * main activity through the helpers of CollectionScreens. It then checks the result in two places:
 * the rows stored through DBHelper and what the collection screen or its dialogs show. Imports
 * finish asynchronously, so the checks poll with waitFor instead of asserting at once.
 */
package ru.evsatix.kiosk.apv;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;

import ru.evsatix.kiosk.ComicFiles;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.ScanDownloadsDirService;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.comics.ReaderActivity;
import ru.evsatix.kiosk.events.ActivityToServiceEvent;
import ru.evsatix.kiosk.filemanager.BookFilePickerFragment;
import ru.evsatix.kiosk.utils.DBHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evsatix.kiosk.apv.CollectionScreens.*;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Files are created under this root. The in-app picker's first listing shows its entries,
     * which is why "books" and "loose.pdf" can be ticked there directly.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        ReaderFiles.reset();
        // The helper is queried directly so each test can compare the stored documents with what
        // the screen lists.
        db = DBHelper.getInstance(app);
    }

    /**
     * Builds a one-page CBZ whose single entry holds the file's own name as UTF-8 bytes, so comics
     * with different names also differ in content. The parent folders are created first, because
     * the archive is written straight into the given path.
     */
    private static File comic(File file) throws Exception {
        file.getParentFile().mkdirs();
        return ComicFiles.cbz(file, new String[]{"1.png"}, new byte[][]{file.getName().getBytes("UTF-8")});
    }

    /**
     * Opens the picker from the plus button and returns its fragment, found by tag after the main
     * looper has been idled. The result is null if no picker fragment was added.
     */
    private BookFilePickerFragment openPicker(MainActivityCommon activity, boolean firstTime) {
        activity.findViewById(R.id.floating_plus).performClick();
        if (firstTime) {
            clickPositive(); // the in-app picker, the first choice; kept afterwards
        }
        idle();
        return (BookFilePickerFragment) activity.getFragmentManager().findFragmentByTag("BookFilePickerFragment");
    }

    /**
     * Ticks every row whose file name equals name. A name that is not listed ticks nothing.
     */
    private void tick(ListView files, String name) {
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((File) files.getAdapter().getItem(i)).getName().equals(name)) {
                // The row is built afresh with getView(i, null, files), and its checkbox is
                // clicked. This relies on the adapter binding the click to that item whichever
                // view shows it.
                files.getAdapter().getView(i, null, files).findViewById(R.id.cb_selected).performClick();
            }
        }
    }

    @Test
    public void inAppPickerAddsSeveralFilesAndAFoldersFilesAndReportsDuplicates() throws Exception {
        File books = new File(storage, "books");
        // The books folder gets a PDF, a comic one level down and a text file, and the loose PDF
        // sits at the storage root.
        ReaderFiles.pdf(new File(books, "a.pdf"), new int[]{100, 200});
        comic(new File(books, "sub/b.cbz"));
        file(books, "notes.txt", "not a book");
        ReaderFiles.pdf(new File(storage, "loose.pdf"), new int[]{300, 300}, new int[]{300, 300});
        MainActivityCommon activity = start(true);

        BookFilePickerFragment picker = openPicker(activity, true);
        ListView files = picker.getDialog().findViewById(R.id.lv_files);
        files.performItemClick(null, 1, 0); // into "books": folders and books only
        // Position 0 is the way back up, used by the next click, so the three entries are that
        // entry, "sub" and "a.pdf". The text file is not listed.
        assertEquals(3, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0); // back up
        // Ticking a folder imports the books inside it, including those in its subfolders: a.pdf
        // and sub/b.cbz, plus loose.pdf, make the 3 awaited below.
        tick(files, "books");
        tick(files, "loose.pdf");
        click(picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> db.getAllCollectionDocuments().size() == 3);
        waitFor(() -> names(list(activity)).size() == 3);

        // The picker choice was kept after the first time, so no choice dialog is answered now.
        picker = openPicker(activity, false);
        files = picker.getDialog().findViewById(R.id.lv_files);
        tick(files, "books");
        click(picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Both books in the folder are already stored, so the snackbar counts 2 and the stored
        // total stays at 3.
        waitFor(() -> texts(activity.findViewById(R.id.coordinator)).contains("Файлов, которые уже есть в коллекции: 2"));
        assertEquals(3, db.getAllCollectionDocuments().size());
    }

    @Test
    public void systemPickerAsksForAnUnknownExtensionAndOpensTheComic() throws Exception {
        // With these preferences no choice dialog appears, and option 1 leads to the system
        // picker. The plus button therefore starts a chooser for result with request code 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("file_manager_selected", true).putInt("selected_file_manager", 1).commit();
        MainActivityCommon activity = start(true);
        activity.findViewById(R.id.floating_plus).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        // The chooser carries the actual pick intent inside EXTRA_INTENT, and that intent lists
        // the three accepted MIME types.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"application/pdf", "application/x-cbz", "application/x-cbr"},
                pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        shadowOf(app).clearNextStartedActivities(); // the chooser and the silent subscription check
        // The ".bin" ending matches none of the known types, so the result makes the app ask which
        // type the file is.
        File odd = comic(new File(storage, "comic.bin"));
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(odd)));
        idle();
        // Choosing the CBZ/ZIP option stores the document with extension "cbz". The reader is then
        // started for it.
        dialog().findViewById(R.id.rb_extension_cbz_zip).performClick();
        clickPositive();
        waitFor(() -> db.getAllCollectionDocuments().size() == 1);
        Document doc = db.getAllCollectionDocuments().get(0);
        assertEquals("cbz", doc.getExtension());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader is told which stored document to show through the "DocumentId" extra.
        assertEquals(doc.getId(), reader.getLongExtra("DocumentId", -1));
    }

    /**
     * Answers the scan-offer dialog with its positive button and returns the intent of the service
     * it starts, after checking that the service is ScanDownloadsDirService. The caller must still
     * run that service itself.
     */
    private Intent acceptScanOffer(MainActivityCommon activity) {
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Найти документы?"));
        clickPositive();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScanDownloadsDirService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    @Test
    public void firstRunScanAddsTheDownloadsOnce() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ReaderFiles.pdf(new File(downloads, "x.pdf"), new int[]{100, 100});
        comic(new File(downloads, "y.cbz"));
        MainActivityCommon activity = start(false);
        Intent service = acceptScanOffer(activity);
        // A started service is not run on its own here, so it is built from the captured intent
        // and given one start command.
        Robolectric.buildService(ScanDownloadsDirService.class, service).create().startCommand(0, 1);
        waitFor(() -> names(list(activity)).size() == 2);
        waitFor(() -> texts(activity.findViewById(R.id.coordinator)).contains("Поиск документов завершён"));
        assertEquals(2, db.getAllCollectionDocuments().size());

        // A second start does not offer the scan again, because it has already run once.
        start(false);
        assertFalse(dialog() != null && dialog().isShowing()
                && texts(dialog().getWindow().getDecorView()).contains("Найти документы?"));
    }

    @Test
    public void scanOverTheSizeLimitAsksAndNoAddsWithoutCopies() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File big = new File(downloads, "big.cbz");
        // 100 × 1024 × 1024 = 104,857,600 bytes. setLength gives the file that size without any
        // content being written.
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(100L * 1024 * 1024);
        }
        // The shadow ActivityManager reports the scan service as running, for code that checks
        // running services while the scan is going on.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ScanDownloadsDirService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        MainActivityCommon activity = start(false);
        Robolectric.buildService(ScanDownloadsDirService.class, acceptScanOffer(activity)).create().startCommand(0, 1);
        waitFor(() -> texts(dialog().getWindow().getDecorView()).contains("Много файлов"));

        // Answering no to the size question turns off local copies, both in the preference and on
        // the switch. The big file is then stored under its original path rather than as a copy.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("save_local_copy_of_file", true));
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_save_local_copy)).isChecked());
        waitFor(() -> db.getAllCollectionDocuments().size() == 1);
        List<Document> docs = db.getAllCollectionDocuments();
        assertEquals(big.getAbsolutePath(), docs.get(0).getFilepath());
    }

    @Test
    public void cancelledScanStopsTheService() {
        ScanDownloadsDirService service = Robolectric.buildService(ScanDownloadsDirService.class).create().get();
        // A "cancel" event from the activity side makes the service record the status "canceled"
        // and stop itself.
        EventBus.getDefault().post(new ActivityToServiceEvent("cancel"));
        assertEquals("canceled", PreferenceManager.getDefaultSharedPreferences(app).getString("full_scan_status", ""));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // onDestroy is called directly so that the service's teardown runs before the test ends.
        service.onDestroy();
    }
}
