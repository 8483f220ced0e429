package ru.evsatix.kiosk.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.PDFiumCore;
import ru.evsatix.kiosk.apv.ReaderFiles;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.TextNote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing from the subscribers' list of bookmarks and notes needs an active subscription. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksAndNotesOfFileAdapterTest {

    @Test
    public void shareIsRefusedWithoutSubscriptionAndAllowedWithIt() throws Exception {
        ReaderFiles.reset();
        Activity activity = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        File file = ReaderFiles.pdf(new File(activity.getCacheDir(), "s.pdf"), new int[]{100, 100});
        PDFiumCore core = new PDFiumCore(activity, Uri.fromFile(file), "");
        List<Object> items = new ArrayList<>();
        TextNote note = new TextNote(1, 1, 0, "quoted", "note", null);
        items.add(note);
        BookmarksAndNotesOfFileAdapter adapter = new BookmarksAndNotesOfFileAdapter(activity, core, core.getPageSize(0), items, new Document(file));

        adapter.share(note);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sub_active", true).commit();
        adapter.share(note);
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
