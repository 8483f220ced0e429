package ru.evsatix.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import ru.evsatix.kiosk.apv.MuPDFActivity;
import ru.evsatix.kiosk.apv.ReaderFiles;
import ru.evsatix.kiosk.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryPointForEbooxTest {
    private Context ctx;
    private Uri pdf;

    @Before
    public void setUp() throws Exception {
        ReaderFiles.reset();
        ctx = RuntimeEnvironment.getApplication();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        pdf = Uri.fromFile(ReaderFiles.pdf(new File(downloads, "eboox.pdf"), new int[]{595, 842}, new int[]{595, 842}));
    }

    /** Starts the entry point as the other app does and waits until it has started the reader. */
    private Intent open(Intent intent, EntryPointForEboox[] started) throws InterruptedException {
        EntryPointForEboox activity = Robolectric.buildActivity(EntryPointForEboox.class, intent).setup().get();
        ShadowActivity entry = shadowOf(activity);
        for (int i = 0; i < 1500 && entry.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertNotNull(entry.peekNextStartedActivityForResult());
        started[0] = activity;
        return entry.getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileUriIsAddedOnceAndTheIdExtraOpensIt() throws Exception {
        EntryPointForEboox[] started = new EntryPointForEboox[1];
        Intent reader = open(new Intent(Intent.ACTION_VIEW, pdf), started);
        assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
        long id = reader.getLongExtra("DocumentID", -1);
        open(new Intent(Intent.ACTION_VIEW, pdf), started);
        assertEquals(1, DBHelper.getInstance(ctx).getAllCollectionDocuments().size());

        reader = open(new Intent().putExtra("ru.beeline.kiosklite.id", (int) id), started);
        assertEquals(id, reader.getLongExtra("DocumentID", -1));
        MuPDFActivity opened = Robolectric.buildActivity(MuPDFActivity.class, reader).setup().get();
        opened.onBackPressed();
        ShadowActivity entry = shadowOf(started[0]);
        entry.receiveResult(reader, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        assertEquals(Activity.RESULT_OK, entry.getResultCode());
        assertEquals(id, entry.getResultIntent().getLongExtra("document_id", -1));
        assertEquals(2, entry.getResultIntent().getIntExtra("max_page_number", 0));

        entry.receiveResult(reader, Activity.RESULT_CANCELED, null);
        assertTrue(started[0].isFinishing());
    }
}
