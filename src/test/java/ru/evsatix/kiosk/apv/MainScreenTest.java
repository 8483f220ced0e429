/*
 * Drives the main screen against a freshly made database. It checks the navigation drawer and the
 * About screen's rating actions, the collection's grid and list modes, and the recently-read
 * panel. It also checks sorting and search, and the folder workflow of creating, opening, nesting,
 * moving into and deleting folders through the selection action mode. Documents and folders are
 * inserted straight into DBHelper before the activity starts, and the screen is read back through
 * row names, titles and view visibility. Several checks read private fields of
 * MyCollectionFragment by name, so those field names are part of what the tests depend on.
 */
package ru.evsatix.kiosk.apv;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.adapters.DialogMoveToFoldersAdapter;
import ru.evsatix.kiosk.apv.models.Document;
import ru.evsatix.kiosk.apv.models.Folder;
import ru.evsatix.kiosk.events.DocumentAddedEvent;
import ru.evsatix.kiosk.fragments.AboutAppFragment;
import ru.evsatix.kiosk.fragments.BookmarksAndNotesFragment;
import ru.evsatix.kiosk.fragments.MyCollectionFragment;
import ru.evsatix.kiosk.utils.DBHelper;
import ru.evsatix.kiosk.views.GridAutofitLayoutManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.evsatix.kiosk.apv.CollectionScreens.*;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Document files are made in the app's private files folder, not in external storage.
     */
    private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        db = freshDb();
    }

    /**
     * The fragment currently shown in the content frame, which is the screen the drawer last
     * switched to.
     */
    private Fragment screen(MainActivityCommon activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void startsOnTheCollectionAndTheDrawerSwitchesScreens() throws Exception {
        MainActivityCommon activity = start(true);
        assertTrue(screen(activity) instanceof MyCollectionFragment);
        // The action bar title follows the shown screen: the collection title here, then each
        // drawer target's own title.
        assertEquals("Моя коллекция", activity.getSupportActionBar().getTitle());

        activity.findViewById(R.id.nav_bookmarks_and_notes).performClick();
        idle();
        assertTrue(screen(activity) instanceof BookmarksAndNotesFragment);
        assertEquals("Закладки и заметки", activity.getSupportActionBar().getTitle());

        activity.findViewById(R.id.nav_about).performClick();
        idle();
        assertTrue(screen(activity) instanceof AboutAppFragment);
        assertTrue(texts(screen(activity).getView()).contains("Киоск"));
        // About: high ratings lead to the store page, low ones to a feedback mail
        screen(activity).getView().findViewById(R.id.rate5).performClick();
        // A top rating opens the store page for the app's package through a market URI.
        assertEquals("market://details?id=ru.evsatix.kiosk", shadowOf(app).getNextStartedActivity().getDataString());
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Registers one activity that accepts plain-text ACTION_SEND, so a low rating has a mail
        // app to address.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // the info file can't be written (a file holds its folder's place): the mail goes without it
        File cache = activity.getExternalCacheDir();
        cache.delete();
        cache.createNewFile();
        screen(activity).getView().findViewById(R.id.rate1).performClick();
        // The low rating starts a chooser, and the mail intent inside it has no EXTRA_STREAM
        // because the info file could not be written into the cache folder.
        Intent bare = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(bare.getParcelableExtra(Intent.EXTRA_STREAM));
        cache.delete();
        // Once the cache folder is back, the same rating builds a send intent aimed at the
        // registered app's package, and the support address is its first recipient.
        cache.mkdir();
        screen(activity).getView().findViewById(R.id.rate1).performClick();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.mail", send.getPackage());
        assertEquals("support@kiosk.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        activity.findViewById(R.id.nav_online_catalogue).performClick();
        // The online catalogue is a separate activity, started by class name, not a fragment
        // swapped into the content frame.
        assertEquals("ru.evsatix.kiosk.onlinecatalogue.OnlineCatalogueActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Back returns from the About screen to the collection.
        activity.onBackPressed();
        idle();
        assertTrue(screen(activity) instanceof MyCollectionFragment);
    }

    @Test
    public void listsTheOpenFolderAsGridOrListWithTheRecentlyReadOnTop() throws Exception {
        // Parent id -1 is the root. Alpha and the Comics folder sit at the root, and Inner.cbz
        // sits inside Comics.
        Document alpha = addDoc(db, file(dir, "Alpha.pdf", "a"), -1);
        Folder comics = new Folder("Comics", -1);
        comics.setId(db.addFolder(comics));
        addDoc(db, file(dir, "Inner.cbz", "c"), comics.getId());

        MainActivityCommon activity = start(true);
        // Only root entries are listed, so Inner is absent. Sets are compared because the order
        // depends on the sort.
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Comics")), new HashSet<>(names(list(activity))));
        assertTrue(list(activity).getLayoutManager() instanceof GridAutofitLayoutManager);
        // The recently-read panel stays hidden until "recently_read_doc_id" names a stored
        // document.
        assertEquals(View.GONE, activity.findViewById(R.id.recently_read_container).getVisibility());

        // The view-mode menu item switches the grid to a linear list.
        shadowOf(activity).clickMenuItem(R.id.action_view_mode);
        assertTrue(list(activity).getLayoutManager() instanceof LinearLayoutManager);
        assertFalse(list(activity).getLayoutManager() instanceof GridAutofitLayoutManager);

        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putLong("recently_read_doc_id", alpha.getId()).commit();
        activity = start(true);
        // Starting again keeps the list mode, and it now shows Alpha in the recently-read panel.
        assertFalse("list view kept", list(activity).getLayoutManager() instanceof GridAutofitLayoutManager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recently_read_container).getVisibility());
        assertTrue(texts(activity.findViewById(R.id.recently_read_container)).contains("Alpha"));
    }

    /**
     * Opens the sort chooser and clicks the option view held in the fragment field named by entry,
     * which is read by reflection.
     */
    private void sortBy(MyCollectionFragment collection, String entry) throws Exception {
        collection.getView().findViewById(R.id.choose_sorting_container).performClick();
        ((View) field(collection, entry)).performClick();
        idle();
    }

    @Test
    public void recreatingKeepsTheModeTheSortAndTheOpenFolder() throws Exception {
        Folder comics = new Folder("Comics", -1);
        comics.setId(db.addFolder(comics));
        addDoc(db, file(dir, "a.pdf", "1"), comics.getId());
        addDoc(db, file(dir, "b.pdf", "2"), comics.getId());
        // A controller is kept so the same activity can be recreated, as happens after a
        // configuration change.
        ActivityController<MainActivityCommon> controller = launch(true);
        MainActivityCommon activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_view_mode);
        sortBy(collection(activity), "mSortAlphDesc");
        row(list(activity), "Comics").performClick();
        idle();

        // After recreation the open folder, its title, the descending name order (b before a) and
        // the list mode are all restored.
        activity = controller.recreate().get();
        idle();
        assertEquals(comics.getId(), collection(activity).getCurrentFolderId());
        assertEquals("Comics", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("b", "a"), names(list(activity)));
        assertFalse(list(activity).getLayoutManager() instanceof GridAutofitLayoutManager);
    }

    @Test
    public void sortsByNameDateAndExtensionBothWaysAndKeepsTheChoice() throws Exception {
        addDoc(db, file(dir, "b.pdf", "1"), -1);
        // The pauses give each document a later added date, so by date b is oldest and a is
        // newest.
        Thread.sleep(5);
        addDoc(db, file(dir, "c.cbz", "2"), -1);
        Thread.sleep(5);
        addDoc(db, file(dir, "a.djvu", "3"), -1);
        MainActivityCommon activity = start(true);
        MyCollectionFragment collection = collection(activity);
        RecyclerView list = list(activity);
        // The default order puts the newest first: a, c, b.
        assertEquals(Arrays.asList("a", "c", "b"), names(list));
        sortBy(collection, "mSortAlphAsc");
        assertEquals(Arrays.asList("a", "b", "c"), names(list));
        sortBy(collection, "mSortAlphDesc");
        assertEquals(Arrays.asList("c", "b", "a"), names(list));
        sortBy(collection, "mSortDateAsc");
        // Oldest first gives b, c, a.
        assertEquals(Arrays.asList("b", "c", "a"), names(list));
        sortBy(collection, "mSortExtAsc");
        // By extension, cbz < djvu < pdf gives c, a, b, and descending reverses it to b, a, c.
        assertEquals(Arrays.asList("c", "a", "b"), names(list));
        sortBy(collection, "mSortExtDesc");
        assertEquals(Arrays.asList("b", "a", "c"), names(list));
        // The option currently chosen is hidden in the chooser.
        assertEquals(View.GONE, ((View) field(collection, "mSortExtDesc")).getVisibility());

        activity = start(true);
        assertEquals(Arrays.asList("b", "a", "c"), names(list(activity)));
        // A new start keeps the extension sort, and the chooser's label names the type order.
        assertTrue(texts(activity.findViewById(R.id.choose_sorting_container)).contains("По типу"));
    }

    @Test
    public void searchFindsByNameInEveryFolderAndShowsItsEmptyMessage() throws Exception {
        // "Moonlight" sits in the Stars folder, and "Sun" does not match.
        addDoc(db, file(dir, "Moon Atlas.pdf", "1"), -1);
        Folder folder = new Folder("Stars", -1);
        folder.setId(db.addFolder(folder));
        addDoc(db, file(dir, "Moonlight.cbz", "2"), folder.getId());
        addDoc(db, file(dir, "Sun.pdf", "3"), -1);
        MainActivityCommon activity = start(true);

        activity.findViewById(R.id.search_bar).performClick();
        SearchView search = activity.findViewById(R.id.search_container);
        // The lower-case query finds "Moon Atlas" at the root and "Moonlight" inside a folder, so
        // search ignores case and reaches every folder. The sort chooser is hidden while results
        // are shown.
        search.setQuery("moon", true);
        idle();
        assertEquals(new HashSet<>(Arrays.asList("Moon Atlas", "Moonlight")), new HashSet<>(names(list(activity))));
        assertEquals(View.GONE, activity.findViewById(R.id.choose_sorting_container).getVisibility());

        // With no match, the empty-result message replaces the list.
        search.setQuery("comet", true);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_search_result).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());
    }

    /**
     * A long click starts selection. The action mode is read from the fragment's private
     * mActionMode field.
     */
    private ActionMode select(MainActivityCommon activity, String name) throws Exception {
        row(list(activity), name).performLongClick();
        idle();
        return (ActionMode) field(collection(activity), "mActionMode");
    }

    /**
     * Uses the action mode's create-folder item, types the name into the dialog and confirms it.
     */
    private void createFolder(ActionMode mode, String name) {
        mode.getMenu().performIdentifierAction(R.id.create_folder, 0);
        ((EditText) dialog().findViewById(R.id.et_folder_name)).setText(name);
        clickPositive();
    }

    /**
     * The toolbar's navigation button is an ImageButton child, so every such child is clicked to
     * go up one level.
     */
    private void tapUpArrow(MainActivityCommon activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    @Test
    public void foldersAreCreatedOpenedLeftFilledAndDeleted() throws Exception {
        Document one = addDoc(db, file(dir, "One.pdf", "1"), -1);
        addDoc(db, file(dir, "Two.pdf", "2"), -1);
        MainActivityCommon activity = start(true);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        ActionMode mode = select(activity, "One");
        createFolder(mode, "Comics");
        assertTrue(names(list(activity)).contains("Comics"));
        // Comics is the only folder, so it is the first one returned.
        long comicsId = db.getAllFolders().get(0).getId();

        // move the selected document into the new folder
        mode.getMenu().performIdentifierAction(R.id.move_to, 0);
        RecyclerView folders = dialog().findViewById(R.id.rv_folders);
        // The dialog's list has to be laid out before it has view holders to click.
        layout(folders);
        folders.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_item_container).performClick();
        clickPositive();
        // Picking the folder and confirming moves the selected One into it.
        assertEquals(comicsId, db.getDocumentById(one.getId()).getParentFolderId());
        sortBy(collection(activity), "mSortAlphAsc");
        assertEquals(Arrays.asList("Comics", "Two"), names(list(activity)));
        mode = select(activity, "Two");
        mode.getMenu().performIdentifierAction(R.id.move_to, 0);
        folders = dialog().findViewById(R.id.rv_folders);
        layout(folders);
        // A folder's row in the move dialog shows its name and the number of items it holds, which
        // is 1 for Comics here.
        assertEquals(Arrays.asList("Comics", "1"), texts(folders.findViewHolderForAdapterPosition(0).itemView));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        mode.finish();

        // open it: the arrow replaces the drawer
        row(list(activity), "Comics").performClick();
        idle();
        assertEquals("Comics", activity.getSupportActionBar().getTitle());
        assertEquals(Collections.singletonList("One"), names(list(activity)));
        // Inside a folder the drawer is locked closed, because the up arrow takes its place.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // a document added to the root meanwhile is not listed in this folder
        EventBus.getDefault().post(new DocumentAddedEvent((Document) db.getCollectionDocumentsByParentFolderId(-1).get(0)));
        idle();
        assertEquals(Collections.singletonList("One"), names(list(activity)));

        // one level down folders can still be made, two levels down not
        mode = select(activity, "One");
        // One level below the root, creating a folder is still allowed.
        assertTrue(mode.getMenu().findItem(R.id.create_folder).isEnabled());
        createFolder(mode, "Inner");
        mode.finish();
        Folder inner = db.getFoldersByParentFolderId(comicsId).get(0);
        addDoc(db, file(dir, "Deep.pdf", "3"), inner.getId());
        row(list(activity), "Inner").performClick();
        idle();
        mode = select(activity, "Deep");
        // Two levels below the root it is disabled, so folders nest at most two deep.
        assertFalse(mode.getMenu().findItem(R.id.create_folder).isEnabled());
        mode.finish();

        tapUpArrow(activity);
        assertEquals("Comics", activity.getSupportActionBar().getTitle());
        tapUpArrow(activity);
        assertEquals("Моя коллекция", activity.getSupportActionBar().getTitle());
        // Back at the root the title and the unlocked drawer return.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        // deleting a folder moves what it held up a level
        mode = select(activity, "Comics");
        mode.getMenu().performIdentifierAction(R.id.remove, 0);
        clickPositive();
        assertNull(db.getFolderById(comicsId));
        // Removing Comics moves One and the Inner folder up to the root (-1), so the root then
        // lists One, Two and Inner.
        assertEquals(-1, db.getDocumentById(one.getId()).getParentFolderId());
        assertEquals(-1, db.getFolderById(inner.getId()).getParentFolderId());
        assertEquals(new HashSet<>(Arrays.asList("One", "Two", "Inner")), new HashSet<>(names(list(activity))));
    }

    @Test
    public void moveDialogListKeepsItsSelectionAndIndentsASubfolderOfAnAddedFolder() {
        // the subfolder comes before its parent, so tree order moves it
        DialogMoveToFoldersAdapter adapter = new DialogMoveToFoldersAdapter(app, new ArrayList<>(Arrays.asList(
                new Folder(2, "Inner", 1, 0, 0), new Folder(1, "Outer", -1, 0, 0))), 0);
        // The third constructor argument selects by position, so position 0 picks Inner, id 2.
        assertEquals(2, adapter.getSelectedItemId());
        adapter.addItem(0, new Folder(3, "New", -1, 0, 0));
        // Sub is inserted last at position 0, so it becomes the first row even though its parent
        // New was also added after construction.
        adapter.addItem(0, new Folder(4, "Sub", 3, 0, 0));
        RecyclerView rv = new RecyclerView(app);
        rv.setLayoutManager(new LinearLayoutManager(app));
        rv.setAdapter(adapter);
        layout(rv);
        // The first row shows its v_left_tab2 indent, and the selection is still tracked by id (2)
        // despite the positions having shifted.
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.v_left_tab2).getVisibility());
        assertEquals(2, adapter.getSelectedItemId());
    }
}
