/*
 * Fills three text views once, in onCreate, from the launch intent, and turns the article body
 * from HTML into plain text.
 */
package ru.evsatix.kiosk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

/**
 * Shows one digest article: the extras "title", "issue" and "descr" (HTML) that DigestAdapter
 * puts in.
 */
public class ArticleContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_content);
        // A missing "descr" extra shows an empty body and never reaches Html.fromHtml; toString
        // drops the markup spans, and trim removes leading and trailing blank lines such as those
        // that paragraph tags produce.
        String descr = getIntent().getStringExtra("descr");
        ((TextView) findViewById(R.id.tv_article_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_article_issue)).setText(getIntent().getStringExtra("issue"));
        ((TextView) findViewById(R.id.tv_article_text)).setText(descr != null ? Html.fromHtml(descr).toString().trim() : "");
    }
}
