package ru.evsatix.kiosk.comics;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.utils.FileHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {

    private DBHelper db;
    private File dir;

    @Before
    public void setUp() throws Exception {
        db = ComicFiles.freshDb();
        dir = new File(Environment.getExternalStorageDirectory(), "Download");
    }

    /** The intent MyCollectionFragment.openComicFile builds. */
    static Intent openIntent(Document doc) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class);
        intent.putExtra("DocumentId", doc.getId());
        intent.setData(doc.getUri());
        intent.setAction(Intent.ACTION_VIEW);
        return intent;
    }

    static ReaderFragment fragment(Activity activity) {
        return (ReaderFragment) ((ReaderActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame_reader);
    }

    static int shownWidth(Activity activity) {
        return ((PageView) activity.findViewById(R.id.page_view)).getPage().getWidth();
    }

    private static void seekTo(Activity activity, int page) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_hor_scr_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(page);
        listener.onProgressChanged(bar, page, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_hor_scr_preview_container).getVisibility());
        listener.onStopTrackingTouch(bar);
    }

    private static boolean volumeKey(Activity activity, int keyCode) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void cbzFromCollectionTurnsPagesReturnsPositionAndReopensThere() throws Exception {
        Document doc = FileHelper.addFileToCollection(RuntimeEnvironment.getApplication(),
                ComicFiles.cbz(new File(dir, "Comic.cbz"), 4), db, false);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, openIntent(doc)).setup();
        ReaderActivity activity = controller.get();
        assertEquals(ComicFiles.pageWidth(0), shownWidth(activity));
        assertEquals(4, activity.mParser.numPages());

        seekTo(activity, 3);
        assertEquals(ComicFiles.pageWidth(3), shownWidth(activity));
        assertTrue(volumeKey(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3, fragment(activity).getCurrentPage());
        volumeKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        volumeKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(ComicFiles.pageWidth(1), shownWidth(activity));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("vol_btn_scroll", false).commit();
        volumeKey(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, fragment(activity).getCurrentPage());

        activity = controller.recreate().get();
        assertEquals(ComicFiles.pageWidth(1), shownWidth(activity));
        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(doc.getId(), shadow.getResultIntent().getLongExtra("document_id", -1));
        assertEquals(2, shadow.getResultIntent().getIntExtra("current_page_number", -1));
        assertEquals(4, shadow.getResultIntent().getIntExtra("max_page_number", -1));
        controller.pause().stop().destroy();

        ReaderActivity again = Robolectric.buildActivity(ReaderActivity.class, openIntent(doc)).setup().get();
        assertEquals(ComicFiles.pageWidth(1), shownWidth(again));
    }

    @Test
    public void cbrOpensAndTurns() throws Exception {
        Document doc = FileHelper.addFileToCollection(RuntimeEnvironment.getApplication(),
                ComicFiles.cbr(new File(dir, "Comic.cbr"), 3), db, false);
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, openIntent(doc)).setup().get();
        assertEquals(3, activity.mParser.numPages());
        assertEquals(ComicFiles.pageWidth(0), shownWidth(activity));
        volumeKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(ComicFiles.pageWidth(1), shownWidth(activity));
    }

    @Test
    public void unreadableComicFinishesWithoutCrashing() throws Exception {
        File file = new File(dir, "broken.cbz");
        dir.mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        Document doc = FileHelper.addFileToCollection(RuntimeEnvironment.getApplication(), file, db, false);
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, openIntent(doc)).setup().get();
        assertTrue(activity.isFinishing());
        assertFalse(activity.mParser != null);
    }
}
