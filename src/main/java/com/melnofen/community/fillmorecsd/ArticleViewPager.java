/*
 * Reads the mash's list of entry IDs from settings, looks up each one as an Article and keeps the
 * ones found, in list order, in articles. The pager's adapter turns each article into a page
 * showing its title, date, author and text. After the adapter is set, the pager jumps to the page
 * whose article ID matches the intent's entryID.
 */
package com.melnofen.community.fillmorecsd;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Article;

/**
 * Pages through a mash's stored entries, in the mash's order, starting at the entry asked for.
 * Extras: "entryID", "mashID" and "title".
 */
public class ArticleViewPager extends PLActivity {

    /**
     * Filled once in onCreate before the adapter is set, and never changed afterwards, so getCount
     * stays stable for the pager.
     */
    private final List<Article> articles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        // A missing mashID falls back to 1, which is the news. Mash 3, for example, reads the
        // setting "mash3_entries".
        String mashName = PLUtil.MashName(getIntent().getIntExtra("mashID", 1));
        for (Integer id : SettingsManager.getIntegerList(Setting.fromKey(mashName + "_entries"))) {
            Article article = DatabaseUtil.queryForId(Article.class, id);
            // IDs with no stored row are skipped, and so are IDs whose query fails, since
            // queryForId returns null in both cases. Pages therefore never point at a missing
            // article.
            if (article != null) {
                articles.add(article);
            }
        }

        ViewPager pager = new ViewPager(this);
        // The view is built in code, so it is given an ID here so that its state can be saved and
        // restored with the activity.
        pager.setId(R.id.pager);
        pager.setAdapter(new ArticlePagerAdapter());
        setContentView(pager);

        // When no article has this ID (0 if the extra is absent), the pager stays on the first
        // page.
        int entryID = getIntent().getIntExtra("entryID", 0);
        // The loop does not stop at a match, so if an ID appears twice the later position wins.
        // Passing false jumps to the page without a scroll animation.
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).getId() == entryID) {
                pager.setCurrentItem(i, false);
            }
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Article";
    }

    private class ArticlePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself serves as the key returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Article article = articles.get(position);
            View page = getLayoutInflater().inflate(R.layout.article_page, container, false);
            ((TextView) page.findViewById(R.id.article_title)).setText(article.getTitle());
            ((TextView) page.findViewById(R.id.article_date)).setText(DateUtil.formatDateTime(article.getPosted(), "d MMM yyyy h:mm a"));
            ((TextView) page.findViewById(R.id.article_author)).setText(article.getAuthor());
            ((TextView) page.findViewById(R.id.article_text)).setText(article.getText());
            // PagerAdapter leaves adding the page to the adapter, so without this line the page
            // would never appear.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so removing it undoes the
            // add.
            container.removeView((View) object);
        }
    }
}
