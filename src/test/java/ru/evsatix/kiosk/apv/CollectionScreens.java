/*
 * Static helpers that the collection tests share. They provide a fresh DBHelper, sample files and
 * documents, and a MainActivityCommon started as the launcher. They read the list's items through
 * reflection, find and lay out rows, click dialog buttons and run the main looper. Several helpers
 * idle the main looper first or last, so work posted there has run before a view or dialog is
 * read; waitFor extends this to work finishing on other threads.
 */
package ru.evsatix.kiosk.apv;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.TestDb;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.fragments.MyCollectionFragment;
import ru.evsatix.kiosk.utils.CollectionItem;
import ru.evsatix.kiosk.utils.DBHelper;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the main screen: data, start, the collection's list, dialogs and waiting. */
public final class CollectionScreens {
    private CollectionScreens() {
    }

    /**
     * TestDb.reset drops DBHelper's cached instance, so getInstance here opens a new one.
     */
    public static DBHelper freshDb() throws Exception {
        TestDb.reset();
        return DBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    public static File file(File dir, String name, String content) throws IOException {
        // Missing parent directories are created, and an existing file of that name is overwritten
        // with content's UTF-8 bytes.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    public static Document addDoc(DBHelper db, File file, long folderId) {
        Document doc = new Document(file, Uri.fromFile(file), file.getName(), folderId);
        // The id returned by addDocument is stored on the object, so tests can look the document
        // up or compare it with intent extras.
        doc.setId(db.addDocument(doc));
        return doc;
    }

    /** Starts the launcher activity; with scanOffered the first-run scan offer counts as answered. */
    public static MainActivityCommon start(boolean scanOffered) {
        // get() returns the activity after setup; idle then runs what its start posted to the main
        // looper.
        MainActivityCommon activity = launch(scanOffered).get();
        idle();
        return activity;
    }

    public static ActivityController<MainActivityCommon> launch(boolean scanOffered) {
        // Writing full_scan_done into the activity's own preferences file makes the first-run scan
        // offer count as already answered.
        if (scanOffered) {
            RuntimeEnvironment.getApplication().getSharedPreferences("apv.MainActivityCommon", Context.MODE_PRIVATE)
                    .edit().putBoolean("full_scan_done", true).commit();
        }
        // Granted before the activity is set up, so its start already sees both storage
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, post-create, resume and visible; the
        // controller is returned so callers can drive the lifecycle further.
        return Robolectric.buildActivity(MainActivityCommon.class, launcher).setup();
    }

    public static MyCollectionFragment collection(MainActivityCommon activity) {
        // The collection fragment sits in content_frame and is found through the framework
        // fragment manager, not the support one.
        return (MyCollectionFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static RecyclerView list(MainActivityCommon activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** The names the list's adapter holds, in order. */
    @SuppressWarnings("unchecked")
    public static List<String> names(RecyclerView list) throws Exception {
        // mItems is private to FileListAdapterCommon, so it is read by reflection; the field also
        // reads correctly when the adapter is a subclass.
        Field f = Class.forName("ru.evsatix.kiosk.adapters.FileListAdapterCommon").getDeclaredField("mItems");
        f.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (CollectionItem item : (List<CollectionItem>) f.get(list.getAdapter())) {
            names.add(item.getName());
        }
        return names;
    }

    /** The row or tile showing the given name (the list is laid out first). */
    public static View row(RecyclerView list, String name) throws Exception {
        int position = names(list).indexOf(name);
        // Scrolling first brings the position into the laid-out range, so rows beyond the first
        // screen also get a view holder.
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void layout(View view) {
        idle();
        // The root, not only view, is measured and laid out at exactly 1080 by 1920, so every view
        // in the window gets a size.
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idles after the click so the button's handler, and anything it posts, has run before the
        // caller checks.
        idle();
    }

    public static void clickPositive() {
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Every text shown under the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is INVISIBLE or GONE is skipped together with its children, so hidden text
        // is not reported.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Texts are collected depth-first in child order, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (work on other threads), at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20000 ms from now. Each pass sleeps 20 ms so other threads can progress,
        // then idles the main looper to run what they posted.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
