/*
 * Robolectric tests of DigestAdapter. Its rows show each CatalogItem's title and issue line, and
 * tapping a row's image opens ArticleContentActivity with the item's id. Building the adapter
 * again on a new activity must not add image-loader threads; this is checked by counting live
 * threads named Picasso-Dispatcher before and after.
 */
package ru.evsatix.kiosk.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import ru.evsatix.kiosk.ArticleContentActivity;
import ru.evsatix.kiosk.R;
import ru.evsatix.kiosk.models.CatalogItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DigestAdapterTest {

    @Test
    public void showsItemsAndOpensTheArticle() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(host);
        rv.setLayoutManager(new LinearLayoutManager(host));
        // The assertions below read the CatalogItem arguments as id, title, HTML text, source,
        // issue number and date.
        DigestAdapter adapter = new DigestAdapter(host, new ArrayList<>(Arrays.asList(
                new CatalogItem("7", "Марс близко", "<p>Текст <b>статьи</b></p>", "Техника молодёжи", "3", "2026-03-01"))));
        rv.setAdapter(adapter);
        // addItems appends, so the list then holds two rows in the order given.
        adapter.addItems(new ArrayList<>(Arrays.asList(
                new CatalogItem("8", "Второй", "", "Вокруг света", "4", "2026-04-01"))));
        host.setContentView(rv);
        // UNSPECIFIED measure specs, then a fixed layout box, so both rows are bound as children.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);

        assertEquals(2, rv.getChildCount());
        assertEquals("Марс близко", ((TextView) rv.getChildAt(0).findViewById(R.id.catalog_item_title)).getText().toString());
        // The issue line is the source, "#" and the issue number, then the year-month-day date
        // rewritten as day.month.year.
        assertEquals("Техника молодёжи #3 01.03.2026",
                ((TextView) rv.getChildAt(0).findViewById(R.id.catalog_item_issue)).getText().toString());
        assertEquals("Второй", ((TextView) rv.getChildAt(1).findViewById(R.id.catalog_item_title)).getText().toString());

        rv.getChildAt(0).findViewById(R.id.catalog_item_img).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ArticleContentActivity.class.getName(), intent.getComponent().getClassName());
        // The article screen built from this intent shows the same title and issue line, and the
        // HTML text stripped of its tags.
        assertEquals("7", intent.getStringExtra("id"));

        ArticleContentActivity article = Robolectric.buildActivity(ArticleContentActivity.class, intent).setup().get();
        assertEquals("Марс близко", ((TextView) article.findViewById(R.id.tv_article_title)).getText().toString());
        assertEquals("Техника молодёжи #3 01.03.2026", ((TextView) article.findViewById(R.id.tv_article_issue)).getText().toString());
        assertEquals("Текст статьи", ((TextView) article.findViewById(R.id.tv_article_text)).getText().toString());
    }

    @Test
    public void listsBuiltAgainShareOneImageLoader() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new DigestAdapter(host, new ArrayList<CatalogItem>());
        // Counted after the first adapter exists, so the count already includes any dispatcher it
        // started; an equal count after the second shows it started none.
        long loaders = loaderThreads();
        // the activity made again, e.g. on rotation
        new DigestAdapter(Robolectric.buildActivity(Activity.class).setup().get(), new ArrayList<CatalogItem>());
        assertEquals(loaders, loaderThreads());
    }

    private static long loaderThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }
}
