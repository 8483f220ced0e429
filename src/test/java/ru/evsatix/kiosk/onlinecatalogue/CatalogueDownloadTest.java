/*
 * Checks an online catalogue issue's popup menu end to end under Robolectric: the subscription
 * checks and dialogs before a download, the download through FileDownloader into the collection
 * database, and opening the result in MuPDFActivity. setUp starts CatalogueServer and AuthStandIn,
 * marks the KIOSK code unchecked, drops the cached repositories and hands FileDownloader its
 * service binder by hand; unpaid switches payment and the code check off again after the test.
 * openIssues and issueMenu walk the category, magazine and issue lists and pick a menu item, and
 * find locates visible text such as snackbar actions. Both scenarios run inside one test method in
 * a fixed order, the unchecked-subscription one first.
 */
package ru.evsatix.kiosk.onlinecatalogue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import ru.evsatix.kiosk.AuthStandIn;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.ServiceCodesHelper;
import ru.evsatix.kiosk.apv.MuPDFActivity;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.onlinecatalogue.categories.CategoriesRepository;
import ru.evsatix.kiosk.onlinecatalogue.issues.IssuesRepository;
import ru.evsatix.kiosk.onlinecatalogue.magazines.MagazinesRepository;
import ru.evsatix.kiosk.utils.DBHelper;
import standin.AuthServer;
import standin.CatalogueServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evsatix.kiosk.onlinecatalogue.OnlineCatalogueTest.open;
import static ru.evsatix.kiosk.onlinecatalogue.OnlineCatalogueTest.waitFor;

/** An issue's menu: the subscription check, the download into the collection and opening it. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueDownloadTest {

    /**
     * Set by openIssues; issueMenu and the scenarios act on this activity.
     */
    OnlineCatalogueActivity a;
    /**
     * The DBHelper singleton, in which downloaded issues are looked up by issue id.
     */
    DBHelper db;

    @Before
    public void setUp() throws Exception {
        CatalogueServer.start();
        AuthStandIn.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // unsubscribed, as the stand-in answers its status check (checkstatus NONE)
        ServiceCodesHelper.getInstance().setCodeChecked("KIOSK", false);
        // The repositories are process-wide caches; dropping them makes each run load fresh lists
        // from CatalogueServer.
        CategoriesRepository.destroyInstance();
        MagazinesRepository.destroyInstance();
        IssuesRepository.destroyInstance();
        db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // Robolectric runs no bound services by itself: FileDownloader's gets its real binder
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the service, and the binder its onBind returns is kept.
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get()
                .onBind(new Intent());
        // Once registered on the application shadow, any bindService call for this component name
        // receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), binder);
    }

    @After
    public void unpaid() {
        AuthServer.setPaid(false);
        ServiceCodesHelper.getInstance().setCodeChecked("KIOSK", false);
    }

    /** Opens the issues of a magazine: rows of the category and magazine lists. */
    void openIssues(int category, int magazine, final int issues) throws Exception {
        a = open();
        final RecyclerView categories = a.findViewById(R.id.rv_categories);
        // The counts must match the loaded catalogue data: 3 categories, then 2 magazines.
        waitFor(() -> categories.getChildCount() == 3);
        categories.getChildAt(category).performClick();
        final RecyclerView magazines = a.findViewById(R.id.rv_magazines);
        waitFor(() -> magazines.getChildCount() == 2);
        magazines.getChildAt(magazine).performClick();
        final RecyclerView list = a.findViewById(R.id.rv_issues);
        // The issues list must be on screen as well as filled before its menus are used.
        waitFor(() -> list.getChildCount() == issues && list.isShown());
    }

    /** Picks an item of the first issue's menu: 0 add to library, 1 download. */
    void issueMenu(int item) throws Exception {
        RecyclerView issues = a.findViewById(R.id.rv_issues);
        issues.getChildAt(0).findViewById(R.id.iv_issue_menu).performClick();
        // Robolectric records the most recent popup window on the application shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        // Exactly two items: add to library and download.
        assertEquals(2, menu.getAdapter().getCount());
        // Clicks by position, with no view and an id of 0.
        menu.performItemClick(null, item, 0);
        // Runs the work the click posted to the main looper, such as showing a dialog.
        ShadowLooper.idleMainLooper();
    }

    // One test: FileDownloader's engine is process-wide and keeps the service of the first test.
    @Test
    public void downloads() throws Exception {
        // The order matters: this scenario needs the unchecked, unsubscribed start that setUp
        // leaves.
        uncheckedSubscriptionFollowsTheLastStatusCheckAndAddingNeedsAReply();
        downloadNeedsASubscriptionThenLandsInTheCollectionAndOpens();
    }

    void downloadNeedsASubscriptionThenLandsInTheCollectionAndOpens() throws Exception {
        AuthStandIn.signIn();
        openIssues(0, 0, 3);
        // Signed in but unsubscribed, a download asks for a subscription first.
        issueMenu(1); // download
        assertEquals(a.getString(R.string.online_catalogue__issues_list__subscription_needed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        AuthStandIn.subscribe(a); // the stand-in refuses: unpaid
        // 101 is the issue id looked up for the first issue row here; nothing has been stored.
        assertNull(db.getDocumentByIssueId(101));

        // With payment switched on, the same path subscribes and the download starts.
        AuthServer.setPaid(true);
        issueMenu(1);
        AuthStandIn.subscribe(a);
        // The download finishes off the main thread, so the test polls until the row exists with
        // completed status.
        waitFor(() -> db.getDocumentByIssueId(101) != null
                && db.getDocumentByIssueId(101).getOnlineCatalogueStatus() == Document.ONLINE_CATALOGUE_STATUS_COMPLETED);
        Document doc = db.getDocumentByIssueId(101);
        assertTrue(new File(doc.getFilepath()).length() > 0);
        assertEquals("Техника молодёжи", doc.getOnlineCatalogueMagazineName());
        // The document also shows up in the collection list, not only in the lookup by issue id.
        assertTrue(db.getAllCollectionDocuments().stream().anyMatch(d -> d.getId() == doc.getId()));

        // the snackbar's "open" opens it in the reader
        waitFor(() -> find(a.getWindow().getDecorView(), "Открыть") != null);
        find(a.getWindow().getDecorView(), "Открыть").performClick();
        // The reader is started for a result; its intent carries the document id under DocumentID
        // and the file URI as data.
        Intent reader = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(doc.getId(), reader.getLongExtra("DocumentID", 0));
        assertEquals(Uri.fromFile(new File(doc.getFilepath())), reader.getData());
        MuPDFActivity opened = Robolectric.buildActivity(MuPDFActivity.class, reader).setup().get();
        // Opening that intent shows page 1 of 3, so the downloaded file opens as a document.
        assertEquals("1 / 3", ((TextView) opened.findViewById(R.id.page_number)).getText().toString());

        // now in the library: adding it again says so, downloading it again does nothing
        issueMenu(0);
        // Adding an issue that is already in the collection shows the already-in-library text.
        waitFor(() -> find(a.getWindow().getDecorView(), a.getString(R.string.online_catalogue__issues_list__file_already_in_library)) != null);
        // Kept so that the download item can be shown to open no new dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        issueMenu(1);
        assertTrue(last == ShadowDialog.getLatestDialog() && !last.isShowing());
        // Still exactly one collection document for issue 101: no duplicate was stored.
        assertEquals(1, db.getAllCollectionDocuments().stream().filter(d -> d.getOnlineCatalogueIssueId() == 101).count());
    }

    void uncheckedSubscriptionFollowsTheLastStatusCheckAndAddingNeedsAReply() throws Exception {
        // Category 1, magazine 1, one issue row.
        openIssues(1, 1, 1); // its code TRAVEL was never checked
        issueMenu(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.online_catalogue__issues_list__subscription_unknown),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining starts no activity and stores nothing for issue 141.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertNull(db.getDocumentByIssueId(141));

        // the last status check said active; the server is down: nothing is added
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("sub_active", true).commit();
        // sub_active set to true in the default preferences stands for the last status check; the
        // server is then stopped.
        CatalogueServer.stop();
        issueMenu(0);
        // There is no condition to wait for when nothing should happen, so the test sleeps briefly
        // and then idles the looper once.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(find(a.getWindow().getDecorView(), a.getString(R.string.online_catalogue__issues_list__file_added_to_library)));
        assertNull(db.getDocumentByIssueId(141));
        // once it answers, the issue is added and, subscribed by that check, downloaded

        CatalogueServer.start();
        // The same add request, with the server answering again.
        issueMenu(0);
        waitFor(() -> db.getDocumentByIssueId(141) != null
                && db.getDocumentByIssueId(141).getOnlineCatalogueStatus() == Document.ONLINE_CATALOGUE_STATUS_COMPLETED);
        // named in the collection by the whole magazine and issue title
        assertEquals("Мир путешествий Весна 1/2026", db.getDocumentByIssueId(141).getName());
        // The subscription-unknown dialog from the start is still the latest and is closed, so the
        // add path showed no dialog.
        assertTrue(dialog == ShadowDialog.getLatestDialog() && !dialog.isShowing());
    }

    /**
     * Depth-first search from v for a shown TextView whose text equals text exactly; returns the
     * first match in child order, or null. Buttons match as well, since Button extends TextView.
     */
    static View find(View v, String text) {
        // isShown is true only when the view and every ancestor are visible, so hidden matches are
        // skipped.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
