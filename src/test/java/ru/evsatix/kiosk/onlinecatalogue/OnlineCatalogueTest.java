/*
 * Exercises OnlineCatalogueActivity against CatalogueServer, which serves catalogue data loaded
 * from a JSON file. The tests cover browsing categories, magazines and issues, the back stack,
 * error and retry, search and the profile button. Before each test the server is started and the
 * cached repositories are dropped; after each test it is restarted and reloaded with the default
 * data file, because several tests stop it or load other data. Tests wait on visible state with
 * waitFor, which polls a condition while running the main looper, and screen adds a visible
 * container, a hidden progress bar and a row count. CatalogueDownloadTest also uses the static
 * open and waitFor.
 */
package ru.evsatix.kiosk.onlinecatalogue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.apv.CollectionScreens;
import ru.evsatix.kiosk.fragments.UserProfileDialog;
import ru.evsatix.kiosk.onlinecatalogue.categories.CategoriesRepository;
import ru.evsatix.kiosk.onlinecatalogue.issues.IssuesRepository;
import ru.evsatix.kiosk.onlinecatalogue.magazines.MagazinesRepository;
import ru.evsatix.kiosk.onlinecatalogue.search.SearchRepository;
import standin.CatalogueServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue screens against the stand-in server (stubs/catalogue/catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class OnlineCatalogueTest {

    /**
     * The activity under test, built by open() or from the intent the drawer started.
     */
    OnlineCatalogueActivity a;

    @Before
    public void fresh() throws Exception {
        CatalogueServer.start();
        // the repositories are process-wide caches: each test starts without them
        CategoriesRepository.destroyInstance();
        MagazinesRepository.destroyInstance();
        IssuesRepository.destroyInstance();
        SearchRepository.destroyInstance();
    }

    @After
    public void defaultData() throws Exception {
        // Started again because a test may have stopped it, then reloaded because tests swap in
        // other data files.
        CatalogueServer.start();
        CatalogueServer.load(new File("stubs/catalogue/catalogue.json"));
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 15-second wall-clock deadline; the condition is checked before each step, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each step advances the main looper's clock by 50 ms, running posted and delayed
            // work, then sleeps 5 ms of real time so background threads such as network calls can
            // progress.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** As the main screen's drawer starts it. */
    static OnlineCatalogueActivity open() {
        // Set by class name, as an intent from another screen would be.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "ru.evsatix.kiosk.onlinecatalogue.OnlineCatalogueActivity");
        return Robolectric.buildActivity(OnlineCatalogueActivity.class, intent).setup().get();
    }

    boolean shown(int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both give false, and the visibility of ancestors
        // is not checked.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    RecyclerView list(int id) {
        return a.findViewById(id);
    }

    /** Waits for the screen with this container and a list of n rows. */
    void screen(final int container, final int list, final int n) throws InterruptedException {
        // All three must hold at the same time; screen(categories container, categories list, 3)
        // waits until the categories show, loading is hidden and three rows are bound.
        waitFor(() -> shown(container) && !shown(R.id.ll_progress_bar_container) && list(list).getChildCount() == n);
    }

    @Test
    public void browsesCategoriesMagazinesIssuesAndBack() throws Exception {
        // from the main screen's drawer
        CollectionScreens.start(true).findViewById(R.id.nav_online_catalogue).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        a = Robolectric.buildActivity(OnlineCatalogueActivity.class, started).setup().get();
        // level 0 and the category without magazines stay out
        screen(R.id.ll_categories_container, R.id.rv_categories, 3);
        assertEquals("Рубрики", text(a.getWindow().getDecorView(), R.id.tv_title));
        // Rows keep the data file's order, with the hidden categories left out.
        assertEquals("Наука и техника", text(list(R.id.rv_categories).getChildAt(0), R.id.tv_category_title));

        list(R.id.rv_categories).getChildAt(0).performClick();
        // Opening a category titles the screen with it and lists its 2 magazines.
        screen(R.id.ll_magazines_container, R.id.rv_magazines, 2);
        View row = list(R.id.rv_magazines).getChildAt(0);
        assertEquals("Наука и техника", text(a.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("Техника молодёжи", text(row, R.id.tv_magazine_title));
        assertTrue(text(row, R.id.tv_magazine_description).startsWith("Журнал о науке и технике."));
        final ImageView logo = row.findViewById(R.id.iv_magazine_logo);
        // the logo comes from the storage host, through the proxy
        waitFor(() -> logo.getDrawable() != null && logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        row.performClick();
        screen(R.id.ll_issues_container, R.id.rv_issues, 3);
        // The count of Picasso dispatcher threads once the issues have loaded, compared again
        // after going back.
        long loaders = loaders();
        assertEquals("Техника молодёжи", text(a.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("№ 3, март 2026", text(list(R.id.rv_issues).getChildAt(0), R.id.tv_issue_title));
        final TextView description = a.findViewById(R.id.ll_issues_container).findViewById(R.id.tv_magazine_description);
        assertTrue(description.getText().toString().startsWith("Журнал о науке и технике."));
        assertFalse(description.getText().toString().contains("<"));
        // The description starts collapsed at two lines; one click expands it to 100 and another
        // collapses it, each awaited because the change need not be immediate.
        assertEquals(2, description.getMaxLines());
        description.performClick();
        waitFor(() -> description.getMaxLines() == 100);
        description.performClick();
        waitFor(() -> description.getMaxLines() == 2);

        // System back goes from issues to magazines.
        a.onBackPressed();
        screen(R.id.ll_magazines_container, R.id.rv_magazines, 2);
        // the new lists' adapters start no image loader of their own
        assertEquals(loaders, loaders());
        // The toolbar's back button goes up one level, like system back.
        a.findViewById(R.id.iv_back_button).performClick();
        screen(R.id.ll_categories_container, R.id.rv_categories, 3);
        // Back on the top level finishes the activity.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void serverDownShowsErrorAndRetryLoadsKeepingBack() throws Exception {
        // With the server down from the start, the error container is shown and the content is
        // hidden.
        CatalogueServer.stop();
        a = open();
        waitFor(() -> shown(R.id.ll_error_container));
        assertFalse(shown(R.id.ll_content));
        CatalogueServer.start();
        a.findViewById(R.id.btn_retry).performClick();
        screen(R.id.ll_categories_container, R.id.rv_categories, 3);
        assertFalse(shown(R.id.ll_error_container));

        // after an error and a retry, back goes to the screen before the failed one
        list(R.id.rv_categories).getChildAt(0).performClick();
        screen(R.id.ll_magazines_container, R.id.rv_magazines, 2);
        CatalogueServer.stop();
        // The issues request fails while the magazines are shown.
        list(R.id.rv_magazines).getChildAt(0).performClick();
        waitFor(() -> shown(R.id.ll_error_container));
        CatalogueServer.start();
        a.findViewById(R.id.btn_retry).performClick();
        screen(R.id.ll_issues_container, R.id.rv_issues, 3);
        // Back from issues lands on magazines, so the failed attempt added no step.
        a.onBackPressed();
        screen(R.id.ll_magazines_container, R.id.rv_magazines, 2);
        a.onBackPressed();
        screen(R.id.ll_categories_container, R.id.rv_categories, 3);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    static long loaders() {
        // Counts live threads named Picasso-Dispatcher across the JVM; a new Picasso instance
        // starts a dispatcher thread with this name, so a higher count means another instance.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void serverErrorStatusShowsErrorAndRetryLoads() throws Exception {
        File broken = File.createTempFile("catalogue", ".json");
        // A JSON object with no lists.
        Files.write(broken.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        CatalogueServer.load(broken); // the stand-in answers its lists with status 500
        a = open();
        waitFor(() -> shown(R.id.ll_error_container));
        CatalogueServer.load(new File("stubs/catalogue/catalogue.json"));
        a.findViewById(R.id.btn_retry).performClick();
        screen(R.id.ll_categories_container, R.id.rv_categories, 3);
        // After the retry succeeds, the broken data is loaded again so the next level's request
        // fails.
        CatalogueServer.load(broken);
        list(R.id.rv_categories).getChildAt(0).performClick();
        waitFor(() -> shown(R.id.ll_error_container));
    }

    @Test
    public void aSingleCategoryOpensItsMagazines() throws Exception {
        File data = File.createTempFile("catalogue", ".json");
        // One level-0 root, one level-1 category under it, one magazine listed in both, and no
        // issues.
        Files.write(data.toPath(), ("{\"categories\":[{\"id\":1,\"parent\":0,\"level\":0,\"title\":\"Все\"},"
                + "{\"id\":3,\"parent\":1,\"level\":1,\"title\":\"Путешествия\"}],"
                + "\"magazines\":[{\"id\":13,\"categories\":[1,3],\"title\":\"Вокруг света\",\"description\":\"\","
                + "\"logo\":\"logos/world.png\"}],\"issues\":[]}").getBytes(StandardCharsets.UTF_8));
        CatalogueServer.load(data);
        a = open();
        // With a single category to show, the activity skips the category list and opens its
        // magazines, titled by that category.
        screen(R.id.ll_magazines_container, R.id.rv_magazines, 1);
        assertEquals("Путешествия", text(a.getWindow().getDecorView(), R.id.tv_title));
        assertFalse(shown(R.id.tv_empty_list));
        // a magazine without issues shows the empty-list message, the search screen does not
        list(R.id.rv_magazines).getChildAt(0).performClick();
        waitFor(() -> shown(R.id.ll_issues_container) && !shown(R.id.ll_progress_bar_container));
        // A magazine with no issues shows the empty-list message on its issues screen.
        assertTrue(shown(R.id.tv_empty_list));
        a.findViewById(R.id.tv_catalogue_search).performClick();
        waitFor(() -> shown(R.id.ll_search_container));
        // The same message stays hidden on the search screen.
        assertFalse(shown(R.id.tv_empty_list));
    }

    @Test
    public void searchFindsMagazinesByTitle() throws Exception {
        a = open();
        screen(R.id.ll_categories_container, R.id.rv_categories, 3);
        a.findViewById(R.id.tv_catalogue_search).performClick();
        waitFor(() -> shown(R.id.ll_search_container));
        assertEquals("Поиск", text(a.getWindow().getDecorView(), R.id.tv_title));
        EditText query = a.findViewById(R.id.et_search);

        // Surrounding spaces and upper case still match: two titles contain the word.
        query.setText("  МИР ");
        screen(R.id.ll_search_container, R.id.rv_search_result, 2);
        assertEquals("Компьютерный мир", text(list(R.id.rv_search_result).getChildAt(0), R.id.tv_magazine_title));
        assertEquals("Мир путешествий", text(list(R.id.rv_search_result).getChildAt(1), R.id.tv_magazine_title));

        query.setText("газета");
        // No match shows the empty-result text and hides the list.
        waitFor(() -> shown(R.id.tv_search_empty_result));
        assertFalse(shown(R.id.rv_search_result));

        query.setText("вокруг");
        screen(R.id.ll_search_container, R.id.rv_search_result, 1);
        // Opening a search result goes to that magazine's issues.
        list(R.id.rv_search_result).getChildAt(0).performClick();
        screen(R.id.ll_issues_container, R.id.rv_issues, 1);
        // back to the search, with its query, then to the categories
        a.onBackPressed();
        waitFor(() -> shown(R.id.ll_search_container));
        // The query text is still there after the round trip.
        assertEquals("вокруг", query.getText().toString());
        a.onBackPressed();
        screen(R.id.ll_categories_container, R.id.rv_categories, 3);
    }

    @Test
    public void profileButtonOpensUserProfile() throws Exception {
        a = open();
        screen(R.id.ll_categories_container, R.id.rv_categories, 3);
        // The profile icon shows a UserProfileDialog through the catalogue fragment's child
        // fragment manager, under the tag "user profile".
        a.findViewById(R.id.iv_profile).performClick();
        // The fragment transaction is posted, so the looper is run before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        OnlineCatalogueFragment f = (OnlineCatalogueFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.fl_online_catalogue);
        DialogFragment dialog = (DialogFragment) f.getChildFragmentManager().findFragmentByTag("user profile");
        assertTrue(dialog instanceof UserProfileDialog);
        assertNotNull(dialog.getDialog());
        // The dialog must exist and be showing, not only be added.
        assertTrue(dialog.getDialog().isShowing());
    }
}
