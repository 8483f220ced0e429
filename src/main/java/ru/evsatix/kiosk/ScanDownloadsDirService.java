/*
 * Scans the public Downloads directory for pdf, djvu, djv, cbz and cbr files and adds them to the
 * collection. It reports progress to the activity both as EventBus events and as a
 * "full_scan_status" preference. Each start command runs the scan on one background thread, which
 * hands the found documents to a second, copying thread through mFoundDocs, either at once or
 * after the activity answers. The isRunning flag, set in onCreate and cleared by a cancel or
 * onDestroy, is checked by both threads before they store results and between copied files.
 */
package ru.evsatix.kiosk;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.events.ActivityToServiceEvent;
import ru.evsatix.kiosk.events.DocumentAddedEvent;
import ru.evsatix.kiosk.events.ServiceToActivityEvent;
import ru.evsatix.kiosk.utils.Consts;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;
import ru.evsatix.kiosk.utils.Log;
import ru.evsatix.kiosk.utils.MD5;

public class ScanDownloadsDirService extends Service {
  private static final String TAG = "FULLSCAN SERVICE" ;
  private boolean isRunning = false;
  private SharedPreferences sharedPreferences;
  private DBHelper mDbHelper;
  private ArrayList<Document> mFoundDocs = new ArrayList<>();
  /**
   * When true, the scan thread sleeps 5 s after listing and again after hashing, and the copying
   * thread sleeps 10 s before reporting.
   */
  private boolean fakeLatencyEnabled = false;

  public ScanDownloadsDirService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.d(TAG, "Service onBind");
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "Service onStartCommand");
    doFullScan();
    // START_NOT_STICKY means the system does not recreate the service after killing it, so an
    // interrupted scan is not resumed.
    return START_NOT_STICKY;
  }

  private void doFullScan() {
    Thread fullScanThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "fullScanThread started");
        sharedPreferences.edit().putString("full_scan_status", "dir_scanning").apply();
        EventBus.getDefault().post(new ServiceToActivityEvent("dir_scanning"));
        Log.d(TAG, "dir_scanning event sent");

        mDbHelper.getAllCollectionDocuments();

        ArrayList<File> foundFiles = new ArrayList<>();
        ArrayList<Document> newDocs = new ArrayList<>();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A missing Downloads directory, or a listFiles call that returns null, leaves foundFiles
        // empty, so the scan goes on with no documents and a total size of 0.
        if(dir.exists()){
          FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
              Log.d(TAG, "accept = " + file.getName());
              // Only all-lowercase or all-uppercase extensions match: "book.pdf" and "BOOK.PDF"
              // pass, but "book.Pdf" does not; only entries directly in Downloads are listed.
              return file.getName().endsWith(".pdf") || file.getName().endsWith(".PDF") ||
                  file.getName().endsWith(".djvu") || file.getName().endsWith(".DJVU") ||
                  file.getName().endsWith(".djv") || file.getName().endsWith(".DJV") ||
                  file.getName().endsWith(".cbz") || file.getName().endsWith(".CBZ") ||
                  file.getName().endsWith(".cbr") || file.getName().endsWith(".CBR");
            }
          };
          File[] files = dir.listFiles(fileFilter);
          if(files != null) {
            for(int i = 0; i < files.length; i++) {
              foundFiles.add(files[i]);
            }
          }
        }

        if(fakeLatencyEnabled) {
          try {
            Log.d(TAG, "Sleep for 5 sec...");
            Thread.sleep(5000);
            Log.d(TAG, "Continue...");
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        for(File f : foundFiles) {
          String md5 = MD5.calculateMD5(f);
          // A file whose MD5 comes back null is left out of the found documents; the hash itself
          // is not kept.
          if(md5 != null) {
            File collectionDir = new File(Consts.COLLECTION_PATH);
            // mkdir creates only the last level, so the parent of COLLECTION_PATH must already
            // exist.
            if(!collectionDir.exists()) {
              collectionDir.mkdir();
            }
            Document doc = new Document(f);
            newDocs.add(doc);
          }
        }
        if(fakeLatencyEnabled) {
          try {
            Log.d(TAG, "Sleep for 5 sec...");
            Thread.sleep(5000);
            Log.d(TAG, "Continue...");
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        long totalSize = 0;
        for(Document d : newDocs) {
          totalSize += d.getFile().length();
        }

        // Results are published only if the service was not canceled or destroyed during the scan;
        // otherwise mFoundDocs keeps its earlier content.
        if(isRunning) {
          mFoundDocs = newDocs;
        }

        if(isRunning) {
          // 100 * 1024 * 1024 is 104,857,600 bytes: documents totalling 60 MB are copied at once
          // with local copies, while 150 MB in total moves the scan to "waiting_for_response"
          // until the activity sends answer_true or answer_false.
          if (totalSize < 100 * 1024 *1024) {
            fullScanCopyFiles(true);
          } else {
            EventBus.getDefault().post(new ServiceToActivityEvent("waiting_for_response"));
            Log.d(TAG, "waiting_for_response event sent");
            sharedPreferences.edit().putString("full_scan_status", "waiting_for_response").apply();
          }
        }
      }
    });
    fullScanThread.start();
  }

  private void fullScanCopyFiles(final boolean saveLocalCopy) {
    Thread copyingThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "files copying started");
        // commit() writes the status synchronously on this worker thread, unlike the apply() calls
        // elsewhere.
        sharedPreferences.edit().putString("full_scan_status", "copying_files").commit();
        EventBus.getDefault().post(new ServiceToActivityEvent("copying_files"));
        Log.d(TAG, "copying_files event sent");

        ArrayList<Document> newDocs = new ArrayList<>();
        Iterator<Document> it = mFoundDocs.iterator();
        // isRunning is checked before each file, so a cancel takes effect only after the file in
        // progress is added; files that addFileToCollection returns null for are not announced.
        while (isRunning && it.hasNext()) {
          Document doc = it.next();
          File f = doc.getFile();
          Document newDoc = FileHelper.addFileToCollection(ScanDownloadsDirService.this, f, mDbHelper, saveLocalCopy);
          if (newDoc != null) {
            newDocs.add(newDoc);
          }
        }

        if(fakeLatencyEnabled) {
          try {
            Log.d(TAG, "Sleep for 10 sec...");
            Thread.sleep(10000);
            Log.d(TAG, "Continue...");
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        // A cancel stops the copying between files; the documents already added are still
        // announced, but "finished" is neither posted nor stored over "canceled".
        boolean canceled = !isRunning;
        if(!canceled) {
          EventBus.getDefault().post(new ServiceToActivityEvent("finished"));
          Log.d(TAG, "finished event sent");
        }
        for(Document doc : newDocs) {
          EventBus.getDefault().post(new DocumentAddedEvent(doc));
        }
        if(!canceled) {
          sharedPreferences.edit().putString("full_scan_status", "finished").commit();
        }
        // The service stops itself here and on a cancel. A scan that is waiting leaves it
        // running.
        stopSelf();
      }
    });
    copyingThread.start();
  }

  /**
   * The status is stored before isRunning is cleared, and the copying thread then skips writing
   * "finished" over it.
   */
  private void cancelScan() {
    sharedPreferences.edit().putString("full_scan_status", "canceled").apply();
    isRunning = false;
    stopSelf();
  }

  @Override
  public void onCreate() {
    Log.i(TAG, "Service onCreate");
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    mDbHelper = DBHelper.getInstance(this.getApplicationContext());
    isRunning = true;
    // Registration lets onActivityToServiceEvent receive the activity's answers; onDestroy
    // unregisters it.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    isRunning = false;
    Log.i(TAG, "Service onDestroy");
    EventBus.getDefault().unregister(this);
  }

  @Subscribe
  public void onActivityToServiceEvent(ActivityToServiceEvent event) {
    String eventMsg = event.event;
    // answer_true copies while keeping local copies and answer_false copies without them; both
    // clear full_scan_waiting first, and each starts a new copying thread over whatever mFoundDocs
    // holds at that moment.
    if(eventMsg.equals("answer_true")) {
      Log.d(TAG, "answer_true event received");
      sharedPreferences.edit().putBoolean("full_scan_waiting", false).apply();
      fullScanCopyFiles(true);
    } else if(eventMsg.equals("answer_false")) {
      Log.d(TAG, "answer_false event received");
      sharedPreferences.edit().putBoolean("full_scan_waiting", false).apply();
      fullScanCopyFiles(false);
    } else if(eventMsg.equals("cancel")) {
      Log.d(TAG, "cancel event received");
      cancelScan();
    }
  }
}
